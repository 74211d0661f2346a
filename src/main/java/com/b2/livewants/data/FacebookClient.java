package com.b2.livewants.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.domain.FacebookFriend;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.loader.SaveUserAsyncTask;
import com.b2.livewants.utils.Helper;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {

	// Log tag
	private static final String TAG = FacebookClient.class.getSimpleName();


	// Facebook read permissions
	private static final List<String> READ_PERMISSIONS = new ArrayList<String>() {

		private static final long serialVersionUID = 1L;

		{
			add("email");
		}
	};

	// Facebook post permissions
	private static final List<String> POST_PERMISSIONS = new ArrayList<String>() {

		private static final long serialVersionUID = 1L;

		{
			add("publish_actions");
			add("photo_upload");
		}
	};

	/**
	 * Facebook authorize request constant
	 */
	public static final int FB_AUTHORIZE_REQUEST = 7791;

	// instance caching
	private static FacebookClient sInstance;
	private Context mCtx;

	/**
	 * Creates the facebook client
	 * 
	 * @param ctx
	 */
	private FacebookClient(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Returns facebook client instance
	 * 
	 * @param ctx
	 * @return
	 */
	public static FacebookClient getInstance(Context ctx) {
		synchronized (FacebookClient.class) {
			if (sInstance == null) {
				sInstance = new FacebookClient(ctx.getApplicationContext());
			}
		}
		return sInstance;
	}

	/**
	 * Returns the current Facebook auth token
	 * 
	 * @return
	 */
	public String getToken() {
		return Session.getActiveSession().getAccessToken();
	}

	/**
	 * Checks whether the current user is authorized at Facebook or not
	 * 
	 * @return
	 */
	public boolean isAuthorized() {
		Session session = Session.getActiveSession();
		return (session != null && session.isOpened());
	}

	/**
	 * Authorizes the user at Facebook
	 * 
	 * @param fragment
	 * @param listener
	 */
	public void authorize(Fragment fragment, int requestCode,
			final OnAuthorizeListener listener) {
		final Session session = Session.getActiveSession();
		// Throws NullPointerException when no active Session is set; the caller must make sure one
		// exists before authorizing.
		if (session.isOpened()) {
			// An open session that lacks "email" asks only for the missing read permission; the
			// listener is not called on this path, so success has to be picked up from the
			// permission request's own result.
			if (!session.getPermissions().containsAll(READ_PERMISSIONS)) {

				NewPermissionsRequest newPermReq = new NewPermissionsRequest(
						fragment, READ_PERMISSIONS);
				session.requestNewReadPermissions(newPermReq);

			} else {
				listener.onAuthorizeSuccess();
			}
		} else {

			StatusCallback sc = new StatusCallback() {

				public void call(Session session, SessionState state,
						Exception exception) {
					if (exception == null) {

						Log.e(TAG, "authorize ... Facebook status changed to "
								+ state);
						if (session.isOpened()) {
							listener.onAuthorizeSuccess();
							// Removing the callback after the first opened state keeps later state
							// changes of the same session from reporting success again.
							Session.getActiveSession().removeCallback(this);
						}

					} else if (exception instanceof FacebookOperationCanceledException) {

						// A closed or failed Session cannot be reopened, so a fresh one replaces
						// it and the next authorize call can start over.
						Session.setActiveSession(new Session(mCtx));
						listener.onAuthorizeCancelled();
						Session.getActiveSession().removeCallback(this);

					} else {

						Log.e(TAG, "authorize ... Facebook status changed to "
								+ state, exception);
						Session.setActiveSession(new Session(mCtx));
						listener.onAuthorizeFacebookError(exception);
						Session.getActiveSession().removeCallback(this);

					}
				}
			};

			OpenRequest openReq = new OpenRequest(fragment);
			openReq.setCallback(sc);
			openReq.setPermissions(READ_PERMISSIONS);
			openReq.setRequestCode(requestCode);
			// The result comes back through the host's onActivityResult with this request code and
			// must be passed on to authorizeCallback, otherwise the status callback never fires.
			session.openForRead(openReq);

		}
	}

	/**
	 * Authorize the user at facebook
	 * 
	 * @param fragment
	 * @param listener
	 */
	public void authorize(Fragment fragment, int requestCode,
			final OnSimpleAuthorizeListener listener) {

		// Adapts the full listener to the simple one: errors and cancellation are only logged, and
		// the caller hears nothing on those paths.
		authorize(fragment, requestCode, new OnAuthorizeListener() {

			@Override
			public void onAuthorizeSuccess() {
				listener.onAuthorizeSuccess();
				// Runs only after authorization succeeds, so the me request is made with an opened
				// session.
				loadUserInfo(new User(), new OnUserLoadedListener() {

					@Override
					public void onUserLoaded(User fbUser) {
						listener.onUserLoaded(fbUser);
					}

					@Override
					public void onUserLoadFacebookError(Exception exp) {
						Log.e(TAG, "User load FB error", exp);
					}

					@Override
					public void onUserLoadError(Exception exp) {
						Log.e(TAG, "User load error", exp);
					}

				});
			}

			@Override
			public void onAuthorizeFacebookError(Exception exp) {
				Log.e(TAG, "Authorize FB error", exp);
			}

			@Override
			public void onAuthorizeError(Throwable thr) {
				Log.e(TAG, "Authorize error", thr);
			}

			@Override
			public void onAuthorizeCancelled() {
				Log.w(TAG, "FB authorize cancelled");
			}
		});
	}

	/**
	 * Callback for authorizing at facebook
	 * 
	 * @param act
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void authorizeCallback(Activity act, int requestCode,
			int resultCode, Intent data) {
		// Must be called from the host activity's onActivityResult so the login started in
		// authorize can complete.
		Session.getActiveSession().onActivityResult(act, requestCode,
				resultCode, data);
	}

	/**
	 * Checks if the user is logged in at Facebook
	 * 
	 * @param fragment
	 * @param listener
	 * @return
	 */
	public boolean checkFacebookLogin(final Fragment fragment,
			final OnCheckFacebookLoginListener listener) {
		// True only when a session is already opened; false means a login flow was started and its
		// outcome arrives through the listener.
		boolean result;

		if (isAuthorized()) {
			result = true;
		} else {
			final Activity act = fragment.getActivity();

			authorize(fragment,
					FacebookClient.FB_AUTHORIZE_REQUEST,
					new OnSimpleAuthorizeListener() {

						@Override
						public void onUserLoaded(final User user) {
							final User me = DataStore.getInstance(mCtx)
									.getUser();

							// The stored user is updated and saved only when its Facebook id is
							// missing or differs; a matching id leaves it as it is and calls no
							// listener from here.
							if (me.getFbUid() == null
									|| !me.getFbUid().equals(user.getFbUid())) {

								me.setFbUid(user.getFbUid());

								// A picture the user already has is kept; the Facebook one only
								// fills an empty value.
								if (me.getPictureUrl() == null
										|| me.getPictureUrl().length() == 0) {
									me.setPictureUrl(getFacebookPicture(me));
								}

								SaveUserAsyncTask saveUserAsyncTask = new SaveUserAsyncTask(
										act, me, null, null);
								saveUserAsyncTask
										.setOnUserSavedListener(new SaveUserAsyncTask.OnUserSavedListener() {

											@Override
											public void onUserSaved() {
												// The local copy is written only after the save
												// succeeds, so a failed save leaves the stored user
												// as it was.
												DataStore.getInstance(mCtx)
														.saveUser(me);
											}

											@Override
											public void onUserSaveError(
													Exception exp) {
												// rollback
												me.setFbUid(null);
												// Drops the Facebook session as well, so a later
												// check starts a new login.
												logout();
												Toast.makeText(act,
														exp.getMessage(),
														Toast.LENGTH_SHORT)
														.show();
												listener.onAuthorizeFailed();
											}

											@Override
											public void onCancel() {
												listener.onAuthorizeFailed();
											}

										});
								saveUserAsyncTask.execute();
							}
						}

						@Override
						public void onAuthorizeSuccess() {
							listener.onAuthorizeSuccess();
						}
					});

			result = false;
		}
		return result;
	}

	/**
	 * Logout the current user
	 */
	public void logout() {
		// Clears the cached token so the next login cannot silently reuse it.
		Session.getActiveSession().closeAndClearTokenInformation();
		// Installs a fresh Session because a closed one cannot be opened again.
		Session.setActiveSession(new Session(mCtx));
	}

	/**
	 * Loads the user info from facebook asynchronously
	 * 
	 * @param user
	 * @param listener
	 */
	public void loadUserInfo(final User user,
			final OnUserLoadedListener listener) {
		Session session = Session.getActiveSession();

		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {

					public void onCompleted(GraphUser fbUser, Response response) {
						// When the request fails, fbUser is null and no listener method is called
						// at all; callers waiting on onUserLoaded get no signal.
						if (user != null && fbUser != null) {
							user.setFbUid(fbUser.getId());
							user.setName(fbUser.getName());
							user.setEmail((String) fbUser.getProperty("email"));
							// Must come after setFbUid, because the picture url is built from that
							// id.
							user.setPictureUrl(getFacebookPicture(user));

							// additional params
							JSONObject json = fbUser.getInnerJSONObject();

							// hometown (= location)
							try {
								// Facebook's "location" object is stored as the user's hometown; a
								// missing field is skipped without error.
								if (json.has("location")) {
									user.setHometown(json.getJSONObject(
											"location").getString("name"));
								}
							} catch (JSONException e) {
								Log.e(TAG, "loadUserInfo() ... location", e);
							}

							// gender
							try {
								// getString throws when "gender" is absent, so a missing gender
								// only logs and leaves the user's gender unset.
								String gender = json.getString("gender");
								if (gender != null && gender.length() > 0) {
									// Capitalizes only the first letter, e.g. "female" becomes
									// "Female".
									gender = gender.substring(0, 1)
											.toUpperCase(Locale.getDefault())
											+ gender.substring(1);
									user.setGender(gender);
								}
							} catch (JSONException e) {
								Log.e(TAG, "loadUserInfo() ... gender", e);
							}

							listener.onUserLoaded(user);
						}
					}
				});
	}

	/**
	 * Returns the user's facebook profile photo url
	 * 
	 * @param user
	 * @return
	 */
	public String getFacebookPicture(User user) {
		String url = null;
		// Returns null for a missing or empty id rather than building a url without an id.
		if (user.getFbUid() != null && user.getFbUid().length() > 0) {
			url = String.format(mCtx.getString(R.string.facebook_picture_url), user.getFbUid());
		}
		return url;
	}

	/**
	 * Checks if the user has granted writing permissions and if not ask for
	 * them
	 * 
	 * @param act
	 * @return
	 */
	public boolean checkPostPermissions(Activity act) {
		boolean result;
		// When permissions are missing, false is returned straight away and the publish permission
		// request runs asynchronously; the caller has to retry once it is granted.
		if (Session.getActiveSession().getPermissions()
				.containsAll(POST_PERMISSIONS)) {
			result = true;
		} else {
			result = false;
			Session.NewPermissionsRequest newPermReq = new Session.NewPermissionsRequest(
					act, POST_PERMISSIONS);
			Session.getActiveSession().requestNewPublishPermissions(newPermReq);
		}
		return result;
	}

	/**
	 * Post a want to facebook wall
	 * 
	 * @param want
	 * @param img
	 * @throws Exception
	 */
	public void postToWall(Want want, File img) throws Exception {

		// image
		Bitmap bitmap = Helper.getBitmapFromPath(img.getAbsolutePath(), mCtx);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 75 keeps the upload small; the bytes are taken before recycle, because
		// the bitmap is unusable after it.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		byte[] data = baos.toByteArray();
		bitmap.recycle();

		// text
		StringBuilder b = new StringBuilder(want.getText());
		// Tagged names follow the text, e.g. "Coffee" with users A and B becomes "Coffee with @A
		// @B".
		for (int i = 0; i < want.getTaggedUsers().size(); i++) {
			if (i == 0) {
				b.append(" with");
			}
			b.append(" @");
			b.append(want.getTaggedUsers().get(i).getName());
		}

		String link = want.getLink();
		if (link != null && link.length() > 0) {
			b.append(" ");
			b.append(link);
		}

		// upload
		Bundle postParams = new Bundle();
		postParams.putString("name", b.toString());
		postParams.putByteArray("source", data);

		Request request = new Request(Session.getActiveSession(), "me/photos",
				postParams, HttpMethod.POST);
		// Blocks until the upload finishes, so this must not run on the main thread.
		Response response = request.executeAndWait();
		FacebookRequestError err = response.getError();
		if (err != null) {
			// Error handling is left to Helper.handleException; this method itself does not throw
			// for a failed request.
			Helper.handleException(err.getException(), TAG, err.toString());
		}
	}

	/**
	 * Requests the Facebook friends via FQL and returns them as list
	 * 
	 * @param inAppOnly
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<FacebookFriend> getFacebookFriends(boolean inAppOnly)
			throws MalformedURLException, IOException, JSONException {

		String fqlQuery;
		if (inAppOnly) {
			fqlQuery = "SELECT uid, name, pic_square, is_app_user FROM user WHERE is_app_user and uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		} else {
			fqlQuery = "SELECT uid, name, pic_square, is_app_user FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		}

		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Session session = Session.getActiveSession();
		Request request = new Request(session, "/fql", params, HttpMethod.GET);
		// Blocking call; the caller must run it off the main thread.
		Response response = Request.executeAndWait(request);

		List<FacebookFriend> friends = new ArrayList<FacebookFriend>();

		// parse the response value
		GraphObject go = response.getGraphObject();
		if (go != null) {
			// Assumes "data" is present whenever a graph object comes back; any field missing from
			// a row throws JSONException and discards the whole list.
			JSONArray farr = (JSONArray) go.getProperty("data");
			for (int i = 0; i < farr.length(); i++) {
				JSONObject fobj = farr.getJSONObject(i);
				FacebookFriend ff = new FacebookFriend();
				ff.setFbUid(fobj.getString("uid"));
				ff.setName(fobj.getString("name"));
				ff.setImageUrl(fobj.getString("pic_square"));
				ff.setLiveWantsUser(fobj.getBoolean("is_app_user"));
				friends.add(ff);
			}
		} else {

			// log
			Log.e(TAG, "Could not get FB friends. FB returned no valid data.");
			// The toast is posted to the main looper because this method runs on a background
			// thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(mCtx, R.string.unknown_error_message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		// An empty list is returned both when there are no friends and when the request failed.
		return friends;
	}

	/**
	 * Post to a Facebook users wall
	 * 
	 * @param fbUserId
	 * @param message
	 * @throws Exception
	 */
	public void postToFriendsWall(String fbUserId, String message)
			throws Exception {

		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("link", "http://www.livewants.com/");
		parameters.putString("name", "liveWants");

		Request request = new Request(Session.getActiveSession(), String.format(
				"%s/feed",
				fbUserId),
				parameters, HttpMethod.POST);
		Response response = request.executeAndWait();
		FacebookRequestError err = response.getError();
		if (err != null) {
			// Detects this case by matching Facebook's error text, so a change in that wording
			// makes it fall through to the generic exception.
			if (err.getErrorMessage().contains(
					"The target user has not authorized this action")) {
				throw new ServerStatusException(
						HttpStatus.SC_UNAUTHORIZED,
						"Posting to this users wall is not allowed.");
			} else {
				throw new Exception(err.toString(), err.getException());
			}
		}
	}

	/**
	 * Listener for authorizing at Facebook
	 * 
	 */
	public interface OnCheckFacebookLoginListener {

		/**
		 * Called if everything was fine
		 */
		public void onAuthorizeSuccess();

		/**
		 * Called if user login failed
		 */
		public void onAuthorizeFailed();
	}

	/**
	 * Listener for authorizing at Facebook
	 * 
	 */
	public interface OnAuthorizeListener {

		/**
		 * Called if everything was fine
		 */
		public void onAuthorizeSuccess();

		/**
		 * Is called if something in authorization progress went wrong
		 * 
		 * @param exp
		 */
		public void onAuthorizeFacebookError(Exception exp);

		/**
		 * Is called if the authorization failed
		 * 
		 * @param thr
		 *            exception of this authorize action
		 */
		public void onAuthorizeError(Throwable thr);

		/**
		 * Is called if the user canceled the facebook authorization request
		 */
		public void onAuthorizeCancelled();
	}

	/**
	 * Simple listener for authorizing at Facebook
	 * 
	 */
	public interface OnSimpleAuthorizeListener {

		/**
		 * Called if authorization was successful
		 */
		public void onAuthorizeSuccess();

		/**
		 * Called if user could be loaded
		 * 
		 * @param user
		 *            loaded Facebook user information
		 */
		public void onUserLoaded(User user);

	}

	/**
	 * Listener for facebook user load
	 * 
	 */
	public interface OnUserLoadedListener {

		/**
		 * Is called when user details where loaded successfully
		 * 
		 * @param user
		 *            Loaded user information
		 */
		public void onUserLoaded(User user);

		/**
		 * Is called when user details where loaded unsuccessfully (something
		 * went wrong at FB)
		 * 
		 * @param exp
		 *            exception that caused this action failing
		 */
		public void onUserLoadFacebookError(Exception exp);

		/**
		 * Is called when a general error failed (io errors, etc...)
		 * 
		 * @param exp
		 *            exception that caused this action failing
		 */
		public void onUserLoadError(Exception exp);

	}
}
