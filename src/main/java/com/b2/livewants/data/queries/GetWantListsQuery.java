/*
 * Loads every want list that belongs to one user. loadRequirements runs first and fetches the
 * category map from LiveWantsServer. The per-object parse then uses that map to build each
 * WantList, with mUser as the owner. When the user is the one returned by getUser(), the parsed
 * lists are also stored in DataCache, so later readers of the cache see the latest lists.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.JsonParser;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.WantList;

import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetWantListsQuery extends AbstractListServerQuery<WantList> {

	private static final String ACTION_URL = "%s/lists";

	/**
	 * Null until loadRequirements has run; the per-object parse depends on it.
	 */
	private HashMap<String, Category> mCategories;

	private User mUser;

	public GetWantListsQuery(Context ctx, User user) {
		this(ctx, user, null);
	}

	/**
	 * The listener may be null, which is what the two-argument constructor passes.
	 */
	public GetWantListsQuery(Context ctx, User user, OnResultListener<WantList> l) {
		super(ctx, l);
		mUser = user;
		// We need to load all items
		setResultsPerPage(Integer.MAX_VALUE);
	}

	@Override
	protected void loadRequirements() throws NoConnectionException, DataFormatException, ServerStatusException {
		LiveWantsServer server = LiveWantsServer.getInstance(getContext());
		mCategories = server.getCategoriesMap();
	}

	@Override
	protected HttpUriRequest prepareRequest() {
		String action = String.format(ACTION_URL, mUser.getUrl());

		return getRequest(action);
	}

	@Override
	protected void validateResult(JSONObject json) throws ServerStatusException, DataFormatException {
		checkReturnStatus(json);
	}

	@Override
	protected List<WantList> parseResult(JSONArray json) throws DataFormatException {
		List<WantList> lists = super.parseResult(json);
		// User.equals compares ids, so mUser's id must be set before this runs, or the comparison
		// throws.
		if (mUser.equals(getUser())) {
			DataCache cache = DataCache.getInstance();
			// Replaces the cached lists only for the user from getUser(); lists of other users are
			// returned but not cached.
			cache.setUserLists(lists);
		}
		return lists;
	}

	/**
	 * Turns one JSON object into a WantList, resolving its categories through mCategories and
	 * attaching mUser as the owner.
	 */
	protected WantList parseResult(JSONObject json) throws DataFormatException {
		return JsonParser.getWantlistFromJson(json, mCategories, mUser);
	}
}
