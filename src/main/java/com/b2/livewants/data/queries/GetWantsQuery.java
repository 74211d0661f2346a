/*
 * Fetches wants from the wants endpoint, optionally narrowed by free text and by a point and
 * radius, and turns each returned JSON object into a Want. loadRequirements first loads the
 * category map into mCategories. The per-object parse needs that map to resolve each want's
 * categories. Subclasses keep the loading, validation and parsing and override prepareRequest to
 * request a different path.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.JsonParser;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Want;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class GetWantsQuery extends AbstractListServerQuery<Want> {

	private static final String ACTION_GET_WANTS_URL = "api/v1/wants";

	/**
	 * Radius sent as the distance parameter when setDistance is never called.
	 */
	protected static final int DEFAULT_SEARCH_DISTANCE = 100;

	private HashMap<String, Category> mCategories;

	private String mFullTextSerach;

	/**
	 * A latitude of 0.0 means no location: getWantsQueryString then sends no coordinates and no
	 * distance.
	 */
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private int mDistance = DEFAULT_SEARCH_DISTANCE;

	public GetWantsQuery(Context ctx) {
		super(ctx);
	}

	/**
	 * The distance stays at DEFAULT_SEARCH_DISTANCE unless setDistance is called before the
	 * request is prepared.
	 */
	public GetWantsQuery(Context ctx, String fullTextSearch, double latidute, double longitude) {
		super(ctx);
		mFullTextSerach = fullTextSearch;
		mLatitude = latidute;
		mLongitude = longitude;
	}

	/**
	 * Takes effect only if called before prepareRequest builds the query string.
	 */
	public void setDistance(int distance) {
		mDistance = distance;
	}

	@Override
	protected void loadRequirements() throws NoConnectionException, DataFormatException, ServerStatusException {
		LiveWantsServer server = LiveWantsServer.getInstance(getContext());
		mCategories = server.getCategoriesMap();
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {
		return getRequest(getWantsQueryString(mFullTextSerach, mLatitude, mLongitude, mDistance));
	}

	@Override
	protected void validateResult(JSONObject json) throws ServerStatusException, DataFormatException {
		checkReturnStatus(json);
	}

	protected Want parseResult(JSONObject json) throws DataFormatException {
		return JsonParser.getWantFromJson(json, mCategories);
	}

	/**
	 * The int distance arrives as a float, so 100 is written as "100.0". Example: text "bike",
	 * latitude 48.2, longitude 16.3 and distance 100 give "api/v1/wants?query=<encoded
	 * text>&latitude=48.2&longitude=16.3&distance=100.0". With text only, the string ends in "&".
	 * With neither text nor location, the bare path is returned.
	 */
	protected String getWantsQueryString(String fullTextQuery, double latitude, double longitude, float distance) {

		StringBuffer paras = new StringBuffer("?");

		// A null or empty search text adds nothing.
		if (fullTextQuery != null && fullTextQuery.length() > 0) {
			paras.append("query=");
			paras.append(urlEncode(fullTextQuery));
			paras.append("&");
		}

		// Only latitude is tested, so a latitude of exactly 0.0 omits all three location
		// parameters, whatever longitude holds.
		if (latitude != 0.0) {
			paras.append("latitude=");
			paras.append(latitude);
			paras.append("&");
			paras.append("longitude=");
			paras.append(longitude);
			paras.append("&");
			paras.append("distance=");
			paras.append(distance);
		}

		// A length of 1 means only the initial "?" was written.
		return (paras.length() > 1) ? ACTION_GET_WANTS_URL + paras.toString() : ACTION_GET_WANTS_URL;
	}
}
