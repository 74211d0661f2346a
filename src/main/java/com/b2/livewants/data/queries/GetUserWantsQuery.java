/*
 * Lists the wants of one given user. It reuses GetWantsQuery's category loading and per-object
 * parsing, but replaces the request path with the user's own wants path. Because of that, the
 * search text, location and distance fields inherited from GetWantsQuery never reach the request.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.data.ServerStatusException;
import com.b2.livewants.domain.User;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class GetUserWantsQuery extends GetWantsQuery {

	private static final String ACTION_GET_USER_WANTS_URL = "%s/wants";

	private User mUser;

	public GetUserWantsQuery(Context ctx, User user) {
		super(ctx);
		mUser = user;
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {
		// For a user URL u the action is "u/wants", with no query string.
		String action = String.format(ACTION_GET_USER_WANTS_URL, mUser.getUrl());
		return getRequest(action);
	}

	@Override
	protected void validateResult(JSONObject json) throws ServerStatusException, DataFormatException {
		checkReturnStatus(json);
	}
}
