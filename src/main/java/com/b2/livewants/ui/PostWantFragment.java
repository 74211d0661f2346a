/*
 * Screen for composing and publishing a want: a picture, text, target list, optional link, tagged
 * friends, location, completion date and an optional Facebook post. onCreateView fills the form
 * from the fragment arguments and starts a background load that picks a default list; clicks and
 * toggles then edit fragment fields. The action button starts SaveWantAsyncTask, which validates
 * those fields on the UI thread, uploads in the background and then notifies the host activity.
 * Picker results come back through onActivityResult or the listener callbacks.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.b2.livewants.R;
import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.LocationService;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.dialogs.FriendPickerDialog;
import com.b2.livewants.ui.dialogs.UrlInputDialog;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.util.ImagePicker;
import com.b2.livewants.ui.util.InstructionHelper;
import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.AppSettings;
import com.b2.livewants.utils.Helper;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PostWantFragment extends BaseFragment implements View.OnClickListener,
		ImagePicker.OnImagePickedListener, WantListsFragment.SelectWantListListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Argument keys read in onCreateView. For the image, a file takes precedence over a URL, which
	 * takes precedence over a content URI; EXTRA_WANT_TEXT is applied after EXTRA_TEXT, so it wins
	 * when both are given.
	 */
	public static final String EXTRA_IMAGE_FILE = "image_file";
	public static final String EXTRA_IMAGE_URI = "image_uri";
	public static final String EXTRA_IMAGE_URL = "image_url";
	public static final String EXTRA_BASE_URL = "base_url";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_WANT_TEXT = "want_text";
	public static final String EXTRA_CLOSE_AFTER_PUBLISH = "close_after_publish";
	
	private static final String TAG = PostWantFragment.class.getSimpleName();

	private ImagePicker mImagePicker;

	/**
	 * The host activity, cast in onAttach; told after every successful save.
	 */
	private OnSuccessfulPostListener mPostListener;
	private EditText mWantText;
	private EditText mListText;
	private ImageView mRotateRight;
	/**
	 * Target list for the save; set either by the background loader (first list) or by the list
	 * picker. The save is refused while it is null.
	 */
	private WantList mSelectedWantList;
	private TextView mFriendsText;
	private CheckableButton mTagButton;
	private ImageView mImageView;
	private CheckableButton mLinkButton;
	private TextView mLinkText;
	private ToggleButton mLocationButton;
	private TextView mLocationText;
	private ToggleButton mFbButton;
	private TextView mCompleteByText;
	/**
	 * Current link; null or empty means no link. It is also prefilled from EXTRA_BASE_URL or a
	 * URL-picked image's page.
	 */
	private String mLink;
	/**
	 * Remote image address; used only when mImageFile is null, in which case the save task
	 * downloads it.
	 */
	private String mImageUrl;
	/**
	 * Replaced wholesale by each friend-picker result and passed back to the picker as the initial
	 * selection.
	 */
	private List<User> mTaggedFriends = new ArrayList<User>();
	/**
	 * Local image to upload. Rotating writes a new temp JPEG here, so it then takes priority over
	 * mImageUrl.
	 */
	private File mImageFile;
	private Date mCompleteBy;
	private LiveWantsServer mServer;
	private FacebookClient mFbClient;
	/**
	 * Null unless location is on and a fix was obtained; decides whether the want carries
	 * coordinates.
	 */
	private Location mLocation;

	/**
	 * When true, a successful post finishes the whole activity instead of popping just this
	 * fragment.
	 */
	private boolean mCloseAfterPublish = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast at attach time so the later onSuccessfulPost call cannot hit an unimplemented
		// host.
		try {
			mPostListener = (OnSuccessfulPostListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSuccessfulPostListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mServer = LiveWantsServer.getInstance(getContext());
		mFbClient = FacebookClient.getInstance(getContext());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-shows the chosen list name whenever the fragment resumes, since the name field is
		// only written at selection time otherwise.
		if (mSelectedWantList != null) {
			mListText.setText(mSelectedWantList.getName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View postView = super.onCreateView(inflater, container,
				savedInstanceState);
		// All setup runs only when the base class returned no view; a non-null view is returned
		// unchanged.
		if (postView == null) {
			postView = inflater.inflate(R.layout.post_want_screen, null);

			mListText = (EditText) postView.findViewById(R.id.list_name);
			mWantText = (EditText) postView.findViewById(R.id.text);
			mFriendsText = (TextView) postView.findViewById(R.id.friends);
			mImageView = (ImageView) postView.findViewById(R.id.image);
			mLinkText = (TextView) postView.findViewById(R.id.link);
			mLocationText = (TextView) postView.findViewById(R.id.location);
			mTagButton = (CheckableButton) postView
					.findViewById(R.id.tag_friends);
			mLocationButton = (ToggleButton) postView
					.findViewById(R.id.add_location);
			mLinkButton = (CheckableButton) postView.findViewById(R.id.add_link);
			mFbButton = (ToggleButton) postView.findViewById(R.id.facebook);
			mCompleteByText = (TextView) postView.findViewById(R.id.complete_by);
			
			// Runs before the toggle listeners are attached below, so setting the initial checked
			// state shows no toast and does not re-enter onCheckedChanged.
			setLocation(AppSettings.getInstance(getContext()).useLocation());

			mListText.setOnClickListener(this);
			mImageView.setOnClickListener(this);
			mLinkText.setOnClickListener(this);
			mTagButton.setOnClickListener(this);
			mLocationButton.setOnCheckedChangeListener(this);
			mLinkButton.setOnClickListener(this);
			mFbButton.setOnCheckedChangeListener(this);
			mCompleteByText.setOnClickListener(this);
			postView.findViewById(R.id.set_complete_by).setOnClickListener(this);

			mRotateRight = (ImageView) postView
					.findViewById(R.id.rotate_right_button);
			mRotateRight.setOnClickListener(this);
			
			// set default complete by date to today
			mCompleteBy = new Date();
			showCompleteByDate();

			// Loads the user's lists off the UI thread and preselects the first one.
			new WantListLoaderAsyncTask(getContext(), mListText).execute();

			// if params exist, use them
			Bundle data = getArguments();
			if (data.containsKey(EXTRA_IMAGE_FILE)) {
				String imageFile = data.getString(EXTRA_IMAGE_FILE);
				loadImageFromPath(imageFile);
			} else if (data.containsKey(EXTRA_IMAGE_URL)) { // image url
				String imageUrl = data.getString(EXTRA_IMAGE_URL);
				loadImageFromUrl(imageUrl);
			} else if (data.containsKey(EXTRA_IMAGE_URI)) {
				Uri uri = data.getParcelable(EXTRA_IMAGE_URI);
				loadImageFromUri(uri);
			}

			mCloseAfterPublish = data.getBoolean(EXTRA_CLOSE_AFTER_PUBLISH, false);
			mWantText.setText(data.getString(EXTRA_TEXT));
			
			String baseUrl = data.getString(EXTRA_BASE_URL);
			if (baseUrl != null) {
				mLink = baseUrl;
				mLinkText.setText(baseUrl);
			}
			
			String text = data.getString(EXTRA_WANT_TEXT);
			if (text != null) {
				mWantText.setText(text);
			}
			
			setView(postView);
		}

		return postView;
	}

	@Override
	public void onStart() {
		super.onStart();

		showActionDivider();

		TextView actionButton = getTextActionButton();
		actionButton.setText("Want");
		actionButton.setOnClickListener(this);
		actionButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();

		hideActionBarButtons();
		
		UiHelper.closeKeyboard(getContext(), mWantText);
	}

	/**
	 * Save pipeline: onPreExecute validates on the UI thread and captures the text and Facebook
	 * flag; the background step builds and uploads the Want; the post step closes the screen.
	 */
	private class SaveWantAsyncTask extends DataLoaderAsyncTask {

		private String text;
		private boolean postToFacebook;
		private File imgf;

		public SaveWantAsyncTask(Context ctx) {
			super(ctx, "Saving Want", "Please wait...");
		}

		@Override
		protected void onPreExecute() {
			text = mWantText.getText().toString();
			boolean hasImage = mImageFile != null || mImageUrl != null;
			// Facebook posting needs both the toggle on and an authorized client at the moment the
			// task starts.
			postToFacebook = mFbButton.isChecked() && mFbClient.isAuthorized();

			// Checks run in order (text length, image, list) and the first failure shows its toast
			// and cancels; super.onPreExecute is reached only when all pass.
			if (text.length() < getResources().getInteger(R.integer.min_want_text_length)) {
				Toast.makeText(getContext(), "Almost there! Want text required",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else if (!hasImage) {
				Toast.makeText(getContext(), "No image set", Toast.LENGTH_SHORT)
						.show();
				cancel(true);
			} else if (mSelectedWantList == null) {
				Toast.makeText(getContext(), "No List selected",
						Toast.LENGTH_SHORT).show();
				cancel(true);
			} else {
				super.onPreExecute();
			}
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			Want want = new Want();
			want.setText(text);
			want.setWantList(mSelectedWantList);
			want.setFinishBy(mCompleteBy);
			want.setTaggedUsers(mTaggedFriends);
			want.setLink(mLink);
			boolean hasLocation = mLocation != null;
			want.setHasLocation(hasLocation);
			if (hasLocation) {
				want.setLatitude(mLocation.getLatitude());
				want.setLongitude(mLocation.getLongitude());
			}

			// load image
			imgf = mImageFile;
			// A URL image is downloaded bounded by the upload maximum width and height, written to
			// a temp JPEG, and the in-memory bitmap recycled once the file exists.
			if (imgf == null && mImageUrl != null) {
				Resources res = getResources();
				int maxWidth = res.getInteger(R.integer.image_max_width_to_upload);
				int maxHeight = res.getInteger(R.integer.image_max_height_to_upload);
				Bitmap bmp = Helper.getBitmapFromUrl(mImageUrl, maxWidth, maxHeight);
				imgf = saveBitmapToFile(bmp);
				bmp.recycle();
			}

			// The want returned by the server, not the local one, is what gets posted to Facebook,
			// together with the same image file.
			want = mServer.saveOrCreateWant(want, imgf);

			if (postToFacebook) {
				// post to facebook
				mFbClient.postToWall(want, imgf);
			}
		}

		@Override
		protected void onNoExceptionPostExecute() {
			FlurryAgent.logEvent("want_post");
			mPostListener.onSuccessfulPost(true);
			
			// The success toast is shown only when staying in the app; with close-after-publish
			// the activity just finishes.
			if (!mCloseAfterPublish) {
				getParentActivity().popTopFragment();
				InstructionHelper.getInstance(getContext()).checkSuccessfullPostToast();
			} else {
				getParentActivity().finish();
			}
		}

	}

	/**
	 * Returns true when the Facebook toggle is off so publishing is never blocked by Facebook;
	 * otherwise the client's permission check decides.
	 */
	private boolean checkFacebookPermissions() {
		if (mFbButton.isChecked()) {
			return mFbClient.checkPostPermissions(getParentActivity());
		} else {
			return true; // do not check
		}
	}

	/**
	 * Sets only mImageFile; mImageUrl is left as is, which is why the picker callbacks clear both
	 * fields first.
	 */
	private void loadImageFromPath(String path) {
		Bitmap bitmap = Helper.getBitmapFromPath(path, getContext());
		showBitmapImage(bitmap);
		
		mImageFile = new File(path);
	}

	/**
	 * The bitmap may arrive from the save task's background thread, so the view update is posted
	 * to the UI thread in that case.
	 */
	private void showBitmapImage(final Bitmap bmp) {
		if (UiHelper.runsOnMainThread()) {
			mImageView.setImageBitmap(bmp);
		} else {
			getParentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mImageView.setImageBitmap(bmp);
				}
			});
		}
	}

	/**
	 * The view is filled asynchronously by the loader; only the URL is kept, and the upload
	 * downloads it again at save time.
	 */
	private void loadImageFromUrl(String url) {
		ImageLoader.getInstance(getContext()).loadImage(this.mImageView, url);

		mImageUrl = url;
	}

	private void loadImageFromUri(Uri uri) {
		String fileName = Helper.getImageFileFromUri(getContext(), uri);
		loadImageFromPath(fileName);
	}

	/**
	 * Created lazily and reused, so the result handled in onActivityResult reaches the same picker
	 * that started the request.
	 */
	private ImagePicker getImagePicker() {
		if (mImagePicker == null) {
			mImagePicker = new ImagePicker(this, this, true);
		}

		return mImagePicker;
	}
	
	/**
	 * The city label and toggle state follow whether a city name was found. If the fix succeeds
	 * but city lookup throws IOException, mLocation stays set while the toggle is unchecked.
	 */
	private void setLocation(boolean useLocation) {
		String city = null;
		if (useLocation) {
			LocationService locationService = LocationService.getInstance(getContext());
			
			try {
				mLocation = locationService.getLocation();
				city = locationService.getCity();
			} catch (NoLocationException e) { // location could not be loaded
				Log.e(TAG, "Could not get location", e);
			} catch (IOException e) { // city could not be loaded
				Log.e(TAG, "Could not get city for location", e);
			}
		} else {
			mLocation = null;
		}
		
		mLocationText.setText(city);
		// Changing the checked state here from inside onCheckedChanged fires that listener again
		// with the new state, e.g. a failed lookup turns the toggle off and clears the location.
		mLocationButton.setChecked(city != null);
	}
	
	/**
	 * Enters or removes the link.
	 * @param skipTest If true, the user can remove an existing link by clicking on the button. If set to false, the input dialog
	 * will be shown which allows the user to enter a new link or remove the existing link.
	 */
	private void addLink(boolean skipTest) {
		if (skipTest && mLink != null && mLink.length() > 0) {
			mLink = null;
			mLinkText.setText(R.string.post_want_add_link_hint);
			mLinkButton.setChecked(false);
		} else {
			new UrlInputDialog(getContext(), new UrlInputDialog.UrlInputListener() {
				
				@Override
				public void onUrlSelected(String url) {
					mLink = url;
	        		mLinkText.setText(url);
	        		// The button shows as checked only for a non-empty URL; an empty result leaves
	        		// the link cleared.
	        		mLinkButton.setChecked(url != null && url.length() > 0);
				}
			}).show();
		}
	}

	private void tagFriends() {
		// open popup to select friends
		final Activity activity = getParentActivity();
		new FriendPickerDialog(activity, new FriendPickerDialog.FriendPickerListener() {

			@Override
			public void onFriendsPicked(final List<User> selected) {
				mTaggedFriends = selected;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String text = null;
						// Label examples: one friend gives "With <name>"; two give "With <name>
						// and 1 other"; four give "With <name> and 3 others". An empty selection
						// sets null text.
						if (mTaggedFriends.size() == 1) {
							text = "With " + mTaggedFriends.get(0).getName();
						} else if (mTaggedFriends.size() > 1) {
							text = String.format("With %1$s and %2$s other%3$s",
									mTaggedFriends.get(0).getName(),
									mTaggedFriends.size() - 1,
									mTaggedFriends.size() == 2 ? "" : "s");
						}

						mFriendsText.setText(text);

						mTagButton.setChecked(mTaggedFriends.size() > 0);
					}
				});
			}
		}, mTaggedFriends).show();
	}

	@Override
	public void onWantListSelected(WantList wantList) {
		mSelectedWantList = wantList;
		mListText.setText(mSelectedWantList.getName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; anything else, including a cancelled Facebook login,
		// is dropped without reaching the picker or the base class.
		if (resultCode == Activity.RESULT_OK) {
			// Facebook authorization results go to the client first; the image picker gets the
			// rest, and unclaimed codes fall through to the base class.
			if (requestCode == FacebookClient.FB_AUTHORIZE_REQUEST) {
				mFbClient.authorizeCallback(getParentActivity(), requestCode,
						resultCode, data);
			} else if (!getImagePicker().onActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private void getCompleteByDate() {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Calendar.getInstance keeps the current time of day; only the date fields change.
				// monthOfYear is zero-based, e.g. March 5 arrives as (year, 2, 5).
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				mCompleteBy = cal.getTime();
				showCompleteByDate();
			}
		};
		UiHelper.showDatePicker(getContext(), mCompleteBy, listener, "Complete by");
	}
	
	private void showCompleteByDate() {
		final Activity activity = getParentActivity();
		// Re-posts itself to the UI thread when called from elsewhere, so the text view is always
		// updated on the main thread.
		if (!UiHelper.runsOnMainThread()) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showCompleteByDate();
				}
			});
		} else {
			mCompleteByText.setText(Helper.getReadableDate(mCompleteBy));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_text:
			// Publishing starts the save task only if Facebook post permissions pass or the
			// Facebook toggle is off.
			if (checkFacebookPermissions()) {
				new SaveWantAsyncTask(getContext()).execute();
			}
			break;

		case R.id.image:
			getImagePicker().startImageSourcePicker();
			break;

		case R.id.link:
			addLink(false);
			break;

		case R.id.list_name:
			WantListsFragment wlf = new WantListsFragment();
			wlf.setSelectWantListListener(this);
			getParentActivity().showFragment(wlf);
			break;

		case R.id.complete_by:
			getCompleteByDate();
			break;
			
		case R.id.tag_friends:
			tagFriends();
			break;

		// The button variant passes true, so a tap with an existing link clears it instead of
		// opening the dialog.
		case R.id.add_link:
			addLink(true);
			break;

		case R.id.set_complete_by:
			getCompleteByDate();
			break;
		
		case R.id.rotate_right_button:
			rotateImage();
			break;
		}
	}

	@Override
	public void onFileImagePicked(String path) {
		// Clearing both sources first ensures the new path is the only image the save task sees.
		mImageFile = null;
		mImageUrl = null;

		loadImageFromPath(path);
	}

	@Override
	public void onUrlImagePicked(String baseUrl, String imageUrl) {
		// The URL image leaves mImageFile null so the save task downloads from mImageUrl; the
		// image's page URL becomes the link.
		mImageFile = null;
		mImageUrl = null;

		loadImageFromUrl(imageUrl);
		mLink = baseUrl;
		mLinkText.setText(baseUrl);
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 into a new temp file and returns it. On any
	 * failure it logs, toasts and returns null; the stream is closed in every case.
	 */
	private File saveBitmapToFile(Bitmap bmp) {
		FileOutputStream out = null;
		
		try {
			File f = Helper.createTempJpegFile(getContext());
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			
			return f;
		} catch (Exception e) {
			Helper.handleException(e, TAG,
					"Could not save bitmap to file");
			// The save task calls this off the UI thread, so the toast is shown on it.
			getParentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getContext(), "Could not save image",
							Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {}
			}
		}
		
		return null;
	}
	
	/**
	 * Takes the bitmap currently shown, so it assumes the image view holds a BitmapDrawable.
	 */
	private void rotateImage() {
		Bitmap bitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Create new matrix for transformation
		Matrix matrix = new Matrix();

		// Rotate the bitmap
		matrix.postRotate(90);

		// Create new bitmap
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		
		// save bitmap
		mImageFile = saveBitmapToFile(bitmap);

		// show new bitmap
		showBitmapImage(bitmap);
	}
	
	/**
	 * Implemented by the host activity; the save task always passes true, telling it to reload.
	 */
	public interface OnSuccessfulPostListener {
		public void onSuccessfulPost(boolean reload);
	}

	/**
	 * Loads the user's lists in the background and selects the first one returned; an empty result
	 * leaves the selection unchanged.
	 */
	private class WantListLoaderAsyncTask extends
			DataLoaderAsyncTask {

		private EditText listText;

		public WantListLoaderAsyncTask(Context ctx, EditText listText) {
			super(ctx);

			this.listText = listText;
			
			// Checking the post-screen instructions happens when the task is constructed, i.e.
			// once per onCreateView setup.
			InstructionHelper.getInstance(getContext()).checkPostScreenInstructions();
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			List<WantList> wantLists = mServer.getMyWantLists();
			Log.i(TAG, "Got " + wantLists.size() + " want lists");
			if (wantLists.size() > 0) {
				mSelectedWantList = wantLists.get(0);
			}
		}

		@Override
		protected void onNoExceptionPostExecute() {
			if (mSelectedWantList != null) {
				listText.setText(mSelectedWantList.getName());
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Starts at -1 so a toggle with any other id shows no toast.
		int resId = -1;
		switch (buttonView.getId()) {
		case R.id.add_location:
			resId = buttonView.isChecked() ? R.string.post_want_location_on : R.string.post_want_location_off;
			setLocation(mLocationButton.isChecked());
			break;
			
		case R.id.facebook:
			FacebookClient.OnCheckFacebookLoginListener listener = new FacebookClient.OnCheckFacebookLoginListener() {
				
				@Override
				public void onAuthorizeSuccess() {
					setFbButtonCheckedWithoutListener(true);
				}
				
				@Override
				public void onAuthorizeFailed() {
					setFbButtonCheckedWithoutListener(false);
				}
			};
			
			resId = buttonView.isChecked() ? R.string.post_want_facebook_on : R.string.post_want_facebook_off;
			// On turn-on the client first checks login; if that check returns false the toggle is
			// reverted at once, and the listener can later set it from the authorization outcome.
			if (isChecked && mFbClient.checkFacebookLogin(this, listener)) {
				// Logged in but without post permissions also reverts the toggle.
				if (!checkFacebookPermissions()) { // no post permissions
					setFbButtonCheckedWithoutListener(false);
				}
			} else if (isChecked) { // no authorization
				setFbButtonCheckedWithoutListener(false);
			}
			break;
		}
		
		if (resId > 0) {
			Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Detaching the listener while setting the state keeps the change from re-entering
	 * onCheckedChanged, so it does not trigger another login check or toast.
	 */
	private void setFbButtonCheckedWithoutListener(boolean checked) {
		mFbButton.setOnCheckedChangeListener(null);
		mFbButton.setChecked(checked);
		mFbButton.setOnCheckedChangeListener(this);
	}

}
