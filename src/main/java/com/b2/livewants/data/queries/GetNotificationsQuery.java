/*
 * Loads notifications page by page from a fixed endpoint. Before each page request it fetches the
 * category map on the background thread, and each notification object is parsed against that map
 * so it can be linked to its category.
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
import com.b2.livewants.domain.Notification;

import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class GetNotificationsQuery extends AbstractListServerQuery<Notification> {

	private static final String ACTION_URL = "api/v1/notifications";
	private HashMap<String, Category> mCategories;

	public GetNotificationsQuery(Context ctx) {
		super(ctx);
	}

	@Override
	protected void loadRequirements() throws NoConnectionException, DataFormatException, ServerStatusException {
		// Called again for every page, because the list base class runs loadRequirements on each
		// execute(). A failure here ends that page before any notification request is sent.
		mCategories = LiveWantsServer.getInstance(getContext()).getCategoriesMap();
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {
		return getRequest(ACTION_URL);
	}

	@Override
	protected Notification parseResult(JSONObject json) throws DataFormatException {
		return JsonParser.getNotification(json, mCategories);
	}
}
