/*
 * Collects sign-up details on one screen, validates them and sends them to the server in a
 * background task. Facebook authorization pre-fills empty fields and keeps a token, whose presence
 * switches registration to the Facebook variant. The image picker supplies either a local file or
 * a URL for the profile picture, and resetImage clears all picture fields whenever a new source
 * arrives, so only the latest choice is uploaded. The hosting activity must implement
 * UserDataParent, which receives the terms screen and the completion callback.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.util.ImagePicker;
import com.b2.livewants.ui.util.InstructionHelper;
import com.b2.livewants.utils.Helper;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class RegisterFragment extends FacebookAuthorizeFragment implements
		View.OnClickListener, ImagePicker.OnImagePickedListener {

	/**
	 * Contract for the hosting activity, enforced by the cast in onAttach; userUserDataDone is
	 * called only after registration succeeded and the user was saved locally.
	 */
	public static interface UserDataParent {
		void userUserDataDone();

		void showTermsFragment(Fragment f);
	}

	private EditText mNameText, mEmailText, mHometownText, mPasswordText,
			mUsernameText;
	private ImagePicker mImagePicker;
	/**
	 * Stays null unless Facebook authorization completed; RegisterAsyncTask uses it to choose
	 * between register and registerFbUser.
	 */
	private String mFbToken;
	private Handler mHandler;
	private ImageView mPictureView;
	/**
	 * The picture has two possible sources: a picked file (bitmap plus file) or a picked URL,
	 * which is turned into a cached file only just before upload.
	 */
	private Bitmap mProfileImage;
	private File mProfileImageFile;
	private TextView mErrorText;
	private UserDataParent mParent;
	private User mUser;
	private DataStore mDataStore;
	private String mProfileImageUrl;
	private SharedPreferences prefs;
	private TextView mTermsText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View userDataView = inflater.inflate(R.layout.register_screen, null);

		mDataStore = DataStore.getInstance(getActivity());
		mHandler = new Handler();

		userDataView.findViewById(R.id.signup).setOnClickListener(this);
		userDataView.findViewById(R.id.fb).setOnClickListener(this);
		mPictureView = (ImageView) userDataView.findViewById(R.id.picture);
		mPictureView.setOnClickListener(this);
		mUsernameText = (EditText) userDataView.findViewById(R.id.username);
		mNameText = (EditText) userDataView.findViewById(R.id.name);
		mEmailText = (EditText) userDataView.findViewById(R.id.email);
		mHometownText = (EditText) userDataView.findViewById(R.id.hometown);
		mPasswordText = (EditText) userDataView.findViewById(R.id.password);
		mErrorText = (TextView) userDataView.findViewById(R.id.error);

		mTermsText = (TextView) userDataView.findViewById(R.id.terms_signup);
		// The suffix only looks like a link through HTML underline and color; the click is handled
		// by the TextView's own listener set below, not by a span.
		String termsHtml = getResources().getString(R.string.signup_tos)
				+ " <u><font color=\"#0000FF\">Terms and Service</font></u>";
		mTermsText.setText(
				Html.fromHtml(termsHtml),
				TextView.BufferType.SPANNABLE);

		mTermsText.setOnClickListener(this);

		CheckBox cb = (CheckBox) userDataView.findViewById(R.id.show_password);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int i;
				// Checked sets TYPE_CLASS_TEXT with no variation, so the password
				// shows as plain text; unchecked restores text plus the password variation, which
				// masks it again.
				if (buttonView.isChecked()) {
					i = InputType.TYPE_CLASS_TEXT;
				} else {
					i = InputType.TYPE_CLASS_TEXT;
					i |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				}
				mPasswordText.setInputType(i);

			}
		});

		return userDataView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A failed cast is rethrown with the activity's class name, so a host lacking the
			// interface fails at attach time rather than on the first callback.
			mParent = (UserDataParent) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getSimpleName()
					+ " must implement UserDataParent");
		}
	}

	/**
	 * Lazily creates the one User shared by the Facebook pre-fill and form validation, so
	 * Facebook-only fields such as fbUid survive into the object sent on sign-up.
	 */
	private User getUser() {
		if (mUser == null) {
			mUser = new User();
		}
		return mUser;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fb:
			FlurryAgent.logEvent("signup_facebookInfoClick");
			authorizeFacebook();
			break;
		case R.id.picture:
			getPicture();
			break;

		case R.id.terms_signup:
			TermsFragment f = new TermsFragment();
			mParent.showTermsFragment(f);
			break;
		case R.id.signup:
			FlurryAgent.logEvent("signup_click");
			signup();
			break;
		}

	}

	/**
	 * loadUser runs before getPassword, so a bad username is reported before a short password; any
	 * validation message is shown in mErrorText and the task is not started.
	 */
	private void signup() {
		try {
			User user = loadUser();
			String pw = getPassword();

			new RegisterAsyncTask(getActivity(), user, pw, mFbToken)
					.execute(new Void[0]);

		} catch (Exception exp) {
			mErrorText.setText(exp.getMessage());
			mErrorText.setVisibility(View.VISIBLE);
		}
	}

	private void getPicture() {
		mImagePicker = new ImagePicker(this, this, false);
		mImagePicker.startImageSourcePicker();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are not forwarded at all; OK results go to the picker first and reach the
		// superclass only if no picker exists or it declines the request code.
		if (resultCode == Activity.RESULT_OK) {
			if (mImagePicker == null
					|| !mImagePicker.onActivityResult(requestCode, resultCode,
							data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onFacebookAuthorized(final User u, String fbToken) {
		mFbToken = fbToken;
		User user = getUser();

		user.setEmail(u.getEmail());
		user.setName(u.getName());
		user.setHometown(u.getHometown());
		user.setFbUid(u.getFbUid());
		user.setPictureUrl(u.getPictureUrl());
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Clearing drops any earlier picked file or URL; the Facebook picture URL is kept
				// only on the User and shown, so mProfileImageUrl stays null and no file is
				// uploaded unless the user picks again.
				resetImage();

				User user = getUser();
				// Only empty fields are filled, so text the user already typed takes precedence
				// over Facebook data.
				if (mNameText.length() == 0) {
					mNameText.setText(user.getName());
				}
				if (mEmailText.length() == 0) {
					mEmailText.setText(user.getEmail());
				}
				if (mHometownText.length() == 0) {
					mHometownText.setText(user.getHometown());
				}
				ImageLoader.getInstance(activity).loadImage(mPictureView,
						user.getPictureUrl());
			}
		});
	}

	/**
	 * The view is switched to the placeholder before the old bitmap is recycled, so it never draws
	 * recycled pixels.
	 */
	private void resetImage() {
		mPictureView.setImageResource(R.drawable.ic_contact_picture);
		if (mProfileImage != null) {
			mProfileImage.recycle();
		}
		mProfileImage = null;
		mProfileImageFile = null;
		mProfileImageUrl = null;
	}

	private class RegisterAsyncTask extends DataLoaderAsyncTask {
		private User user;
		private String password;
		private String fbToken;

		public RegisterAsyncTask(Context ctx, User u, String pw, String fbToken) {
			super(ctx, "Registering", "Please wait...");
			user = u;
			password = pw;
			this.fbToken = fbToken;
		}

		private void checkImageFile() {

			// A URL pick is resolved here, off the UI thread, to a cached file because the server
			// calls take a File; a file pick has already set mProfileImageFile and is left as is.
			if (mProfileImageFile == null && mProfileImageUrl != null) {
				mProfileImageFile = Helper.getImageFileFromCache(getContext(),
						mProfileImageUrl);
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (this.hasException()) {
				mErrorText.setText(this.getException().getMessage());
				mErrorText.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected void doInSaveBackground() throws Exception {

			checkImageFile();

			LiveWantsServer server = LiveWantsServer.getInstance(getContext());
			if (fbToken == null) {
				// The user returned by the server replaces the local one, and that returned object
				// is what gets saved.
				user = server.register(user, password, mProfileImageFile);
			} else {
				user = server.registerFbUser(user, password, fbToken,
						mProfileImageFile);
			}
			// New accounts are stored with the tutorial flag cleared; SignupWantSelectFragment
			// sets it back to true once the chosen wants are saved.
			user.setHasFinishedTutorial(false);
			mDataStore.saveUser(user);
			InstructionHelper.getInstance(getContext()).setNewRegistered();

		}

		@Override
		protected void onNoExceptionPostExecute() {

			prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = prefs.edit();
			// Written only on the success path, before the parent is told registration is done.
			editor.putBoolean("NEW_SIGNUP", true);
			editor.commit();

			mParent.userUserDataDone();

		}
	}

	/**
	 * Checks in order: username against the format from resources, non-empty name, then Android's
	 * EMAIL_ADDRESS pattern; the first failure throws with its message. Hometown is optional and,
	 * unlike the others, not trimmed.
	 */
	private User loadUser() throws Exception {
		String username = mUsernameText.getText().toString().trim();
		String name = mNameText.getText().toString().trim();
		String email = mEmailText.getText().toString().trim();
		if (!username.matches(getString(R.string.username_format))) {
			throw new Exception(getString(R.string.username_format_error));
		} else if (name.length() == 0) {
			throw new Exception("Name is a mandatory field.");
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			throw new Exception(getString(R.string.email_format_error));
		}

		User u = getUser();
		u.setUsername(username);
		u.setName(name);
		u.setEmail(email);
		u.setHometown(mHometownText.getText().toString());

		return u;
	}

	private String getPassword() throws Exception {
		// Surrounding spaces don't count: with a minimum of 6, "  abc12  " trims to "abc12",
		// length 5, and throws "Password has to be at least 6 characters long."
		int minLen = getResources().getInteger(R.integer.min_password_length);
		String pw = mPasswordText.getText().toString().trim();
		if (pw.length() < minLen) {
			throw new Exception(
					String.format(
							"Password has to be at least %s characters long.",
							minLen));
		}
		return pw;
	}

	@Override
	public void onFileImagePicked(final String path) {
		if (path != null) {
			// Posted through mHandler, created in onCreateView on the main thread, so the bitmap
			// decode and view update run there.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					resetImage();
					mProfileImageFile = new File(path);
					mProfileImage = Helper.getBitmapFromPath(path,
							getActivity());

					mPictureView.setImageBitmap(mProfileImage);
				}
			});
		}
	}

	@Override
	public void onUrlImagePicked(String baseUrl, String imageUrl) {
		// Only the URL is kept here; the file itself is fetched from cache when the registration
		// task runs.
		resetImage();
		mProfileImageUrl = imageUrl;
		ImageLoader.getInstance(getActivity()).loadImage(mPictureView,
				imageUrl);
		mImagePicker = null;
	}
}
