/*
 * Shows one user's profile: a header with portrait, name and @username, follow/unfollow and
 * message controls for other users, and a child area that swaps between an info view and, for the
 * signed-in user, an edit view. onCreate finds the user in DataCache by id or Facebook id. If the
 * Facebook id is not cached, LoadFacebookUserAsyncTask asks the server and then runs setUser and
 * setUserData itself. Follow state comes from the user object for new-server users, or from the
 * fetched mFollowing list otherwise. Follow toggles run in background tasks that update that list
 * when it exists and then redraw the buttons.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.loader.SaveUserAsyncTask;
import com.b2.livewants.ui.util.ImagePicker;
import com.b2.livewants.utils.Helper;

import java.util.List;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener, ImagePicker.OnImagePickedListener, KeyboardView
{
    public static final String ARGUMENT_USER_ID = "user_id";
	public static final String ARGUMENT_USER_FB_ID = "user_fb_id";

	private static final String TAG = UserProfileFragment.class.getSimpleName();

	private UserProfileInfoFragment mUserInfoFragment;
	private UserProfileEditFragment mUserEditFragment;
	private User mUser;
	private boolean mIsMe = false;

	private View mRootView;
	private ImageView mProfileImage;
	private TextView mNameView;
	private TextView mUsernameView;
	private Button mFollowButton;
	private Button mUnFollowButton;

	private ImagePicker mImagePicker;

	/**
	 * Only the id goes into the arguments; onCreate looks the user up again in DataCache, so the
	 * user must already be cached there.
	 */
	public static UserProfileFragment create(User u)
	{
		Bundle args = new Bundle();
		args.putString(ARGUMENT_USER_ID, u.getId());
		return create(args);
	}

	public static UserProfileFragment create(String fbUid)
	{
		Bundle args = new Bundle();
		args.putString(ARGUMENT_USER_FB_ID, fbUid);

		return create(args);
	}

	/**
	 * All factories end here. onCreate throws if the bundle holds neither the id key nor the
	 * Facebook id key.
	 */
	public static UserProfileFragment create(Bundle args)
	{
		UserProfileFragment fr = new UserProfileFragment();
		fr.setArguments(args);
		return fr;

	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments. onSaveInstanceState writes the user id once the user
        // is known, so a restored fragment then takes the id branch even if it was opened by
        // Facebook id.
        Bundle args = savedInstanceState;
        if(args == null)
        {
            Log.d(TAG, "Using arguments for parameters");
            args = getArguments();
        }
        else
            Log.d(TAG, "Using savededInstanceState for parameters");

        if (args.containsKey(ARGUMENT_USER_ID))
        {
	        String uid = args.getString(ARGUMENT_USER_ID);
	        setUser(DataCache.getInstance().getUser(uid));
        }
        else if (args.containsKey(ARGUMENT_USER_FB_ID))
        {
	        String fbUid = args.getString(ARGUMENT_USER_FB_ID);
	        User u = DataCache.getInstance().getFbUser(fbUid);
	        if (u != null)
	        {
		        setUser(u);
	        }
	        else
	        {
		        // Until this task finishes, mUser stays null. That is why onCreateView skips
		        // setUserData and onSaveInstanceState saves the arguments instead.
		        new LoadFacebookUserAsyncTask(getContext(), fbUid).execute();
	        }
        }
        else
        {
            throw new RuntimeException("No arguments given");
        }

    }

	/**
	 * mIsMe compares against the signed-in user from DataStore. It decides between the edit action
	 * button (own profile) and the message and follow controls (anyone else).
	 */
	private void setUser(User u)
	{
		mUser = u;

		User me = DataStore.getInstance(getContext()).getUser();
		mIsMe = me.equals(mUser);
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
	    // Only the id is saved. The user object itself is looked up again from DataCache on
	    // restore; while the Facebook lookup still runs, the arguments are saved instead.
	    if (mUser == null)
		    outState.putAll(getArguments());
	    else
		    outState.putString(ARGUMENT_USER_ID, mUser.getId());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.user_profile_screen, container, false);
		setView(mRootView);

		mProfileImage = (ImageView) mRootView.findViewById(R.id.portrait);
		mNameView = (TextView) mRootView.findViewById(R.id.name);
		mUsernameView = (TextView) mRootView.findViewById(R.id.username);
		mFollowButton = (Button) mRootView.findViewById(R.id.follow);
		mUnFollowButton = (Button) mRootView.findViewById(R.id.unfollow);

		// While the Facebook lookup is still running, the header stays empty here and the lookup
		// task fills it in later.
		if (mUser != null)
			setUserData(mUser);

		return mRootView;
	}

	/**
	 * Fills the header, wires the message and follow controls for other users, then installs the
	 * info child fragment; every step reads mUser, so setUser must have run first.
	 */
	private void setUserData(User u)
	{
		setUserInfo();

		if (!mIsMe)
		{
			View mv = mRootView.findViewById(R.id.message);
			mv.setOnClickListener(this);
			mv.setVisibility(View.VISIBLE);
			mFollowButton.setOnClickListener(this);
			mUnFollowButton.setOnClickListener(this);

			// users on the old server need the following list before the button state is known
			if ( (!mUser.usesNewServer()) && (mFollowing == null))
			{
				new FollowingLoaderAsyncTask(getContext()).execute();
			} else
			{
				// New-server users carry their follow state, and an already loaded mFollowing
				// answers it for old-server users, so no fetch is needed in either case.
				setFollowButton();
			}
		}

		setInfoFragment();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		hideActionBarButtons();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go to the image picker first. Only results it does not consume, or every result
		// while no picker exists yet, reach the superclass.
		if (mImagePicker == null || (!mImagePicker.onActivityResult(requestCode, resultCode, data)))
			super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener mEditClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setEditFragment();
		}
	};

	/**
	 * Passed to the edit fragment. After a save or a cancel, both swap back to the info view and
	 * re-read the header from DataCache. After an error, the edit view stays and the message is
	 * toasted.
	 */
	private SaveUserAsyncTask.OnUserSavedListener mInSaveListener = new SaveUserAsyncTask.OnUserSavedListener()
	{
		@Override
		public void onUserSaved()
		{
			setInfoFragment();
			setUserInfo();
		}

		@Override
		public void onUserSaveError(Exception e)
		{
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel()
		{
			setInfoFragment();
			setUserInfo();
		}
	};

	private void setUserInfo()
	{
		// mUser is replaced by the cached instance for the same id, so a change saved to the cache
		// shows in the header.
		mUser = DataCache.getInstance().getUser(mUser.getId());

		ImageLoader.getInstance(getContext()).loadImageIfValidUrl(mProfileImage, mUser.getPictureUrl());
		mNameView.setText(mUser.getName());
		// A username foo is shown as "@foo".
		mUsernameView.setText("@" + mUser.getUsername());
	}

	/**
	 * A fresh info fragment is built on each call. The edit fragment's keyboard is closed, and the
	 * portrait stops reacting to taps, so the picture can only be changed in edit mode.
	 */
	private void setInfoFragment()
	{
		if (mIsMe)
		{
			ImageView ab = getActionButton();
			ab.setImageResource(R.drawable.ic_action_edit);
			ab.setVisibility(View.VISIBLE);
			ab.setOnClickListener(mEditClickListener);
		}

		closeKeyboard();
		mUserInfoFragment = UserProfileInfoFragment.create(mUser);
		setFragment(mUserInfoFragment);
		mProfileImage.setOnClickListener(null);
	}

	/**
	 * Has an effect only on the own profile. It hides the edit button, installs the edit fragment
	 * with the save listener, and makes the portrait open the image picker.
	 */
	private void setEditFragment()
	{
		if (mIsMe)
		{
			ImageView ab = getActionButton();
			ab.setVisibility(View.INVISIBLE);
			ab.setImageDrawable(null);

			mUserEditFragment = new UserProfileEditFragment();
			mUserEditFragment.setSaveListener(mInSaveListener);
			setFragment(mUserEditFragment);
			mProfileImage.setOnClickListener(this);
		}
	}

	@Override
	public void closeKeyboard()
	{
		if (mUserEditFragment != null)
			mUserEditFragment.closeKeyboard();
	}

	private void setFragment(Fragment fr)
	{
		// Replaces whichever child, info or edit, currently sits in the container.
		getFragmentManager().beginTransaction().replace(R.id.user_profile_fragment, fr).commit();
	}

	/**
	 * Users the signed-in user follows, fetched only for old-server profiles. It stays null until
	 * FollowingLoaderAsyncTask completes; contains and remove match through User.equals.
	 */
	private List<User> mFollowing;

	/**
	 * Exactly one of the two buttons is visible: when following, unfollow shows and follow hides,
	 * and the reverse otherwise.
	 */
	private void setFollowButton()
	{
		boolean follow;
		if (mUser.usesNewServer())
			follow = mUser.isFollowing();
		else
			follow = mFollowing.contains(mUser);

		if (follow)
		{
			mUnFollowButton.setVisibility(View.VISIBLE);
			mFollowButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			mUnFollowButton.setVisibility(View.INVISIBLE);
			mFollowButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.portrait:
				// Created on the first portrait tap and reused afterwards; the portrait is only
				// clickable in edit mode.
				if (mImagePicker == null)
					mImagePicker = new ImagePicker(this, this, true);

				mImagePicker.startImageSourcePicker();
				break;
			case R.id.message:
			{
				MessageSendFragment fr = MessageSendFragment.create(mUser);
				getParentActivity().showFragment(fr);
			}
			break;
			case R.id.follow:
			case R.id.unfollow:
				// Both buttons toggle. The current state is read the same way as in
				// setFollowButton and its negation is sent, so a user who is currently followed
				// gets follow=false, which unfollows.
				boolean follow;
				if (mUser.usesNewServer())
					follow = mUser.isFollowing();
				else
					follow = mFollowing.contains(mUser);

				new FollowUserAsyncTask(getContext(), mUser, !follow).execute();
				break;
		}

	}

	@Override
	public void onFileImagePicked(final String path)
	{
		// The bitmap is decoded on the calling thread; only the view updates are posted to the UI
		// thread. The edit fragment receives the path so the save can use it.
		final Bitmap bmp = Helper.getBitmapFromPath(path, getContext());
		getParentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mUserEditFragment.setProfileImagePath(path);
				mProfileImage.setImageBitmap(bmp);
			}
		});
	}

	@Override
	public void onUrlImagePicked(String baseUrl, String imageUrl)
	{
		// The edit fragment receives the URL, and ImageLoader puts the preview into the portrait.
		mUserEditFragment.setProfileImageUrl(imageUrl);
		ImageLoader.getInstance(getContext()).loadImage(mProfileImage, imageUrl);
	}

	private class FollowingLoaderAsyncTask extends DataLoaderAsyncTask
	{
		private LiveWantsServer server;

		public FollowingLoaderAsyncTask(Context ctx)
		{
			super(ctx);
			server = LiveWantsServer.getInstance(ctx);
		}

		@Override
		protected void doInSaveBackground() throws Exception
		{
			// Fills the shared list; onNoExceptionPostExecute then computes the button state from
			// it.
			mFollowing = server.getFollowingUsers();
		}

		@Override
		protected void onNoExceptionPostExecute()
		{
			setFollowButton();
		}
	}

	private class FollowUserAsyncTask extends DataLoaderAsyncTask
	{
		private User user;
		private boolean follow;
		private LiveWantsServer server;

		public FollowUserAsyncTask(Context ctx, User user, boolean follow)
		{
			super(ctx, "Set following status", "Please wait...");
			this.follow = follow;
			this.user = user;

			server = LiveWantsServer.getInstance(ctx);
		}

		@Override
		protected void doInSaveBackground() throws Exception
		{
			// The local list is kept in step with the server call, so setFollowButton shows the
			// new state without fetching the list again.
			if (follow)
			{
				server.followUser(user);
				if (mFollowing != null)
					mFollowing.add(user);
			}
			else
			{
				server.unfollowUser(user);
				if (mFollowing != null)
					mFollowing.remove(user);
			}
		}

		@Override
		protected void onNoExceptionPostExecute()
		{
			setFollowButton();
		}
	}

	private class LoadFacebookUserAsyncTask extends DataLoaderAsyncTask
	{
		private LiveWantsServer mServer;
		private String mFbUid;
		private User mFbUser;

		public LoadFacebookUserAsyncTask(Context ctx, String fbUid)
		{
			super(ctx, "Loading user", "Please wait");
			mServer = LiveWantsServer.getInstance(ctx);
			mFbUid = fbUid;
		}

		@Override
		protected void doInSaveBackground() throws Exception
		{
			mFbUser = mServer.findFbUser(mFbUid);
		}

		@Override
		protected void onNoExceptionPostExecute()
		{
			// Runs the same two steps that onCreate and onCreateView would have run if the user
			// had been cached, now that the view exists.
			setUser(mFbUser);
			setUserData(mFbUser);
		}

		@Override
		protected void onExceptionPostExecute(Exception exp)
		{
			// If the lookup fails, this profile screen is taken off the stack.
			getParentActivity().popTopFragment();
		}
	}
}
