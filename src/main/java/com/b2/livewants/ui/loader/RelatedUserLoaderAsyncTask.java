/*
 * Loads either the followers of a user or the users they follow under a loading dialog, and hands
 * the list to a subclass's onUsersLoaded.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;

import java.util.List;

public abstract class RelatedUserLoaderAsyncTask extends DataLoaderAsyncTask {

	private User mUser;
	private User.RelationType mType;
	private List<User> mUsers;

	public RelatedUserLoaderAsyncTask(Context ctx, User u, User.RelationType type) {
		super(ctx, "Loading Users", "Please wait...");
		mUser = u;
		mType = type;
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		// Any type other than FOLLOWERS loads the users this user follows.
		if (mType == User.RelationType.FOLLOWERS) {
			mUsers = LiveWantsServer.getInstance(getContext()).getFollowers(mUser);
		} else {
			mUsers = LiveWantsServer.getInstance(getContext()).getFollowingUsesrs(mUser);
		}
	}

	@Override
	protected void onNoExceptionPostExecute() {
		// Called only on success, on the UI thread.
		onUsersLoaded(mUsers);
	}
	
	public abstract void onUsersLoaded(List<User> users);

}
