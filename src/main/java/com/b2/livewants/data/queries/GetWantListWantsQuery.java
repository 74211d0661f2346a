/*
 * Fetches the wants inside one want list by its id. Parsing, category loading and validation are
 * all inherited from GetWantsQuery.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

public class GetWantListWantsQuery extends GetWantsQuery {

	private static final String ACTION_URL = "api/v1/lists/%s/wants";

	private final String mWantListId;

	public GetWantListWantsQuery(Context ctx, String listId) {
		super(ctx);
		mWantListId = listId;
	}

	@Override
	protected HttpUriRequest prepareRequest() {

		// With list id L this gives "api/v1/lists/L/wants"; no search or location parameters are
		// added.
		String action = String.format(ACTION_URL, mWantListId);

		return getRequest(action);
	}
}
