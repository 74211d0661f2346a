/*
 * Requests the wants a given user has liked by appending "/likes" to that user's URL; result
 * handling is left to GetWantsQuery and its subclasses.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.domain.User;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class GetLikedWantsQuery extends GetWantsQuery {

	private static final String ACTION_URL = "%s/likes";

	private User mUser;

	public GetLikedWantsQuery(Context ctx, User user) {
		super(ctx);
		mUser = user;
	}

	@Override
	protected HttpUriRequest prepareRequest() {
		String action = String.format(ACTION_URL, mUser.getUrl());
		return getRequest(action);
	}

}
