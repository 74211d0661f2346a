/*
 * Builds the paged GET request for one of three discover lists: popular wants, wants near the
 * device's current location, or wants in one category. Parsing and paging come from GetWantsQuery.
 */
package com.b2.livewants.data.queries;

import android.content.Context;
import android.location.Location;

import com.b2.livewants.data.LocationService;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.User;

import org.apache.http.client.methods.HttpUriRequest;

public class DiscoverWantsQuery extends GetWantsQuery {

	public enum DiscoverType {
		POPULAR, AROUND_ME, CATEGORY
	}

	private static final String ACTION_DISCOVER_WANTS_URL = "api/v1/wants/discover";
	private static final String ACTION_DISCOVER_CAT_WANTS_URL = ACTION_DISCOVER_WANTS_URL + "?categoryId=%s";

	private final DiscoverType mType;
	private final Category mCategory;

	public DiscoverWantsQuery(Context ctx, DiscoverType type, User mUser) {
		this(ctx, type, null, mUser);
	}

	/**
	 * The category is read only for CATEGORY, where it must not be null; the other types accept
	 * null.
	 */
	public DiscoverWantsQuery(Context ctx, DiscoverType type, Category cat, User mUser) {
		super(ctx);
		mType = type;
		mCategory = cat;
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {
		HttpUriRequest request = null;

		switch (mType) {
			case POPULAR:
				request = getRequest(ACTION_DISCOVER_WANTS_URL);
				break;
			case AROUND_ME:
				Location loc = LocationService.getInstance(getContext()).getLocation();
				// Searches within DEFAULT_SEARCH_DISTANCE of the current latitude and longitude,
				// with null as the query string's first argument.
				request = getRequest(getWantsQueryString(null, loc.getLatitude(), loc.getLongitude(), DEFAULT_SEARCH_DISTANCE));
				break;
			case CATEGORY:
				// For example, category id 7 gives "api/v1/wants/discover?categoryId=7", so paging
				// then appends "&pageNr=1" rather than "?pageNr=1".
				request = getRequest(String.format(ACTION_DISCOVER_CAT_WANTS_URL, mCategory.getId()));
				break;
		}
		return request;
	}
}
