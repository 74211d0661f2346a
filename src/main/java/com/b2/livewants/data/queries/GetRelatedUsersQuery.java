/*
 * Builds a request for the users on one side of a follow relation of a given user, either the ones
 * that user follows or the user's followers. The boolean picks a URL template once, at
 * construction. prepareRequest then fills that template with the chosen user's URL.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.domain.User;

import org.apache.http.client.methods.HttpUriRequest;

public class GetRelatedUsersQuery extends AbstractGetUserQuery {

	private static final String ACTION_URL_FOLLOWING = "%s/following";
	private static final String ACTION_URL_FOLLOWERS = "%s/followers";

	private final User mUser;

	/**
	 * Holds one of the two templates above; its single %s is replaced by the user URL.
	 */
	private String mUrl;

	/**
	 * Uses the user returned by getUser() as the subject.
	 */
	public GetRelatedUsersQuery(Context ctx, boolean following) {
		super(ctx);
		setUrl(following);
		mUser = getUser();
	}

	public GetRelatedUsersQuery(Context ctx, boolean following, User user) {
		super(ctx);
		setUrl(following);
		mUser = user;
	}

	private void setUrl(boolean following) {
		mUrl = following ? ACTION_URL_FOLLOWING : ACTION_URL_FOLLOWERS;
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {

		// For a user URL u this yields "u/following" or "u/followers".
		return getRequest(String.format(mUrl, mUser.getUrl()));
	}
}
