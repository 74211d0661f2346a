/*
 * Shows one want in full and lets the user act on it. The want id comes from the arguments or
 * saved state and is looked up in DataCache; a cached want is shown at once, and the details are
 * then fetched with WantDetailsLoaderAsyncTask when they are not loaded yet. setWantData is the
 * single path that fills the views; it runs after a cache hit, after a server load and after the
 * edit dialog closes, and it replaces mWant each time. Taps are sent through onClick by view id to
 * the profile, link, list, rewant and comment screens. The like toggle runs LikeWantAsyncTask and
 * then refreshes the like count.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LocationService;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.dialogs.EditWantDialog;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.loader.IncrementViewCountAsyncTask;
import com.b2.livewants.ui.loader.LikeWantAsyncTask;
import com.b2.livewants.ui.loader.RewantAsyncTask;
import com.b2.livewants.ui.loader.WantDetailsLoaderAsyncTask;
import com.b2.livewants.ui.util.InstructionHelper;
import com.b2.livewants.ui.util.UiHelper;

import java.io.IOException;
import java.util.List;

/**
 * Acts as the click listener for every clickable view it wires, and as the checked-change listener
 * for the like toggle only.
 */
public class WantDetailFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = WantDetailFragment.class.getSimpleName();

	/**
	 * The same key is used for the arguments and for the saved state, so onCreate can read the id
	 * from either bundle without knowing which one it got.
	 */
	public static final String ARGUMENT_WANT_ID = "arg_want_id";

	private Want mWant;

	private ImageLoader mImageLoader;

	private LayoutInflater mInflater;

	private ImageView mCompletionStatus;
	private TextView mCompletionText;
	private CompoundButton mLikeButton;
	private TextView mLikeCountText;
	private TextView mCommentCountText;
	private TextView mLinkText;

	private String mWantId;

	/**
	 * Reset in onCreateView and set by the first setWantData, so the view-count task runs at most
	 * once for each created view.
	 */
	private boolean mViewCounted;

	/**
	 * Only the id travels in the arguments, and onCreate reads the want back from DataCache; if it
	 * is not cached there, onCreateView fetches it from the server.
	 */
	public static WantDetailFragment createForWant(Want w) {

		WantDetailFragment fr = new WantDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_WANT_ID, w.getId());
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments; both hold the id under ARGUMENT_WANT_ID, and
		// onSaveInstanceState writes it there.
		Bundle args = savedInstanceState;
		if (args == null) {
			Log.d(TAG, "Using arguments for parameters");
			args = getArguments();
		} else
			Log.d(TAG, "Using savededInstanceState for parameters");

		mWantId = args.getString(ARGUMENT_WANT_ID);
		// May be null when the cache does not hold this id; onCreateView handles that case.
		mWant = DataCache.getInstance().getWant(mWantId);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the id from mWant lets a recreated fragment resolve the same want again through
		// onCreate.
		outState.putString(ARGUMENT_WANT_ID, mWant.getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		mImageLoader = ImageLoader.getInstance(getContext());

		View v = inflater.inflate(R.layout.want_detail_screen, null);
		this.setView(v);

		View rewantButton = v.findViewById(R.id.rewant);
		rewantButton.setOnClickListener(this);

		View commentButton = v.findViewById(R.id.comment);
		commentButton.setOnClickListener(this);

		mCompletionText = (TextView) v.findViewById(R.id.completion_text);

		mCompletionStatus = (ImageView) v.findViewById(R.id.completion_status);

		mLikeButton = (CompoundButton) v.findViewById(R.id.like);

		mCommentCountText = (TextView) v.findViewById(R.id.comments);

		mLikeCountText = (TextView) v.findViewById(R.id.likes);

		mLinkText = (TextView) v.findViewById(R.id.link);

		// Runs before the server load with whatever the cache had. With nothing cached only the id
		// is known, so the load below starts from a want that holds just that.
		mViewCounted = false;
		if (mWant != null) {
			setWantData(mWant);
		} else {
			mWant = new Want();
			mWant.setUrl(mWantId);
		}

		// if the want has not been loaded completely, query the server.
		if (mWant == null || !mWant.hasDetailsLoaded()) {

			this.showActionProgress();

			// On success the fragment renders the loaded want and removes the action-bar progress
			// shown just above.
			WantDetailsLoaderAsyncTask loader = new WantDetailsLoaderAsyncTask(
					this.getContext(), mWant,
					new WantDetailsLoaderAsyncTask.OnWantDetailsLoadedListener() {

						@Override
						public void onWantDetailsLoaded(Want w) {
							WantDetailFragment.this.setWantData(w);
							WantDetailFragment.this.hideActionProgress();
						}

						@Override
						public void onWantDeleted() {

							// Flags the want object this fragment already holds, then shows a
							// toast and leaves the screen.
							WantDetailFragment.this.mWant.setDeleted(true);

							Toast.makeText(WantDetailFragment.this.getContext(),
									R.string.want_deleted_error_message,
									Toast.LENGTH_SHORT).show();

							WantDetailFragment.this.popTopFragment();
						}
					});

			// Progress is shown in the action bar by this fragment, so the task's own loading
			// dialog and error display are switched off.
			loader.doNotShowLoadingDialog();
			loader.doNotShowErrors();
			loader.execute();
		}

		return v;
	}

	/**
	 * Returns early when the fragment is detached, because loader and dialog callbacks can arrive
	 * after the screen has closed, and getView or getResources would then fail.
	 */
	private void setWantData(Want w) {

		if (!this.isAdded()) {
			Log.w(TAG,
					"Fragment is not added to an activity. It's probably already closed.");
			return;
		}

		mWant = w;

		User u = DataStore
				.getInstance(WantDetailFragment.this.getParentActivity())
				.getUser();

		// Only when the signed-in user from DataStore equals the want's owner does the screen show
		// the edit action button and check the instructions.
		if (u.equals(mWant.getUser())) {
			InstructionHelper.getInstance(getContext())
					.checkWantDetailInstructions();
			ImageView ab = this.getActionButton();
			ab.setVisibility(View.VISIBLE);
			ab.setImageResource(R.drawable.ic_action_edit);
			ab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editWant();
				}
			});
		}

		// The listener is removed while the checked state is set, so a refresh does not fire
		// onCheckedChanged and send a like or unlike request.
		mLikeButton.setOnCheckedChangeListener(null);
		mLikeButton.setChecked(mWant.isLike());
		mLikeButton.setOnCheckedChangeListener(this);

		View v = this.getView();

		if (mWant.getImage() != null) {
			ImageView image = (ImageView) v.findViewById(R.id.image);
			mImageLoader.loadImageIfValidUrl(image,
					mWant.getImage().getImageUrl());
		}

		ImageView portrait = (ImageView) v.findViewById(R.id.portrait);
		// The tag carries the user to onClick's portrait case. Comment portraits share the id
		// R.id.portrait, so the same case opens their profiles too.
		portrait.setTag(mWant.getUser());
		portrait.setOnClickListener(this);

		mImageLoader.loadImageIfValidUrl(portrait, mWant.getUser()
				.getPictureUrl());

		v.findViewById(R.id.want_list_container).setOnClickListener(this);

		TextView listNameView = (TextView) v.findViewById(R.id.list_name);
		listNameView.setText(mWant.getWantList().getName());

		User rewantedFrom = mWant.getRewantFromUser();

		if (rewantedFrom != null) {
			View rewantedFromContainer = v
					.findViewById(R.id.rewanted_from_container);
			// load user details
			rewantedFromContainer.setVisibility(View.VISIBLE);
			rewantedFromContainer.setOnClickListener(this);

			TextView rewantedFromUsername = (TextView) v
					.findViewById(R.id.rewanted_from_name);
			rewantedFromUsername.setText(rewantedFrom.getName());

			mImageLoader.loadImageIfValidUrl(
					(ImageView) v.findViewById(R.id.rewanted_from_image),
					rewantedFrom.getPictureUrl());
		}

		ImageView listImageView = (ImageView) v.findViewById(R.id.list_image);
		if (mWant.getWantList().getImage() != null) {
			mImageLoader.loadImageIfValidUrl(listImageView, mWant
					.getWantList().getImage().getImageUrl());
		}

		List<User> taggedUsers = mWant.getTaggedUsers();
		// Groups stay hidden when the list is null or empty. Tagged and liked lists can become
		// empty by an edit or an unlike, so a later refresh hides those groups again.
		if (taggedUsers != null && taggedUsers.size() > 0) {
			v.findViewById(R.id.tagged_with_group).setVisibility(View.VISIBLE);
			LinearLayout tuLayout = (LinearLayout) v.findViewById(R.id.tagged_with);
			setUsers(tuLayout, taggedUsers);
		} else
			v.findViewById(R.id.tagged_with_group).setVisibility(View.GONE);

		List<User> likeUsers = mWant.getLikedBy();
		if (likeUsers != null && likeUsers.size() > 0) {
			v.findViewById(R.id.liked_by_group).setVisibility(View.VISIBLE);
			LinearLayout tuLayout = (LinearLayout) v.findViewById(R.id.liked_by);
			setUsers(tuLayout, likeUsers);
		} else
			v.findViewById(R.id.liked_by_group).setVisibility(View.GONE);

		List<User> rewantUsers = mWant.getRewantedBy();
		if (rewantUsers != null && rewantUsers.size() > 0) {
			v.findViewById(R.id.rewanted_by_group).setVisibility(
					View.VISIBLE);
			LinearLayout tuLayout = (LinearLayout) v.findViewById(R.id.rewanted_by);
			setUsers(tuLayout, rewantUsers);
		}

		UiHelper.setWantStatusColor(getResources(), mWant, mCompletionStatus);
		if (mWant.getStatus() == Want.Status.COMPLETED)
			mCompletionText.setVisibility(View.VISIBLE);
		else
			mCompletionText.setVisibility(View.GONE);
		// Concatenating with "" passes a string; passing the int on its own to setText would be
		// read as a resource id.
		mCommentCountText.setText("" + mWant.getCommentsCount());
		mLikeCountText.setText("" + mWant.getLikesCount());
		((TextView) v.findViewById(R.id.rewants))
				.setText("" + mWant.getRewantsCount());
		((TextView) v.findViewById(R.id.name)).setText(mWant.getUser()
				.getName());

		String uName = mWant.getUser().getUsername();
		// For example, the username user1 is shown as @user1.
		uName = "@" + uName;

		((TextView) v.findViewById(R.id.username)).setText(uName);
		((TextView) v.findViewById(R.id.text)).setText(mWant.getText());
		
		mLinkText.setText(mWant.getLink());
		// An empty link leaves the text without a click listener, so tapping it does not open
		// WantLinkFragment.
		if(mWant.getLink().length() > 0) {
			mLinkText.setOnClickListener(this);
		}

		// When getCity throws IOException, the location text keeps whatever it held before.
		try {
			((TextView) v.findViewById(R.id.location))
					.setText(LocationService.getInstance(getContext())
							.getCity(mWant.getLatitude(), mWant.getLongitude()));
		} catch (IOException e) {
			Log.e(TAG, "Could not get city for location", e);
		}
		// setComments rebuilds the comment rows, so refreshes do not repeat them.
		this.setComments(v, mInflater);

		// One view is counted per shown screen; refreshes after loading and editing do not count.
		if (!mViewCounted) {
			mViewCounted = true;
			new IncrementViewCountAsyncTask(getContext(), mWant).execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		this.hideActionBarButtons();
	}

	/**
	 * Clears the layout, then adds one portrait per user. All portraits share one
	 * portrait_small-sized LayoutParams and one listener that reads the user from the view's tag.
	 */
	private void setUsers(LinearLayout layout, List<User> users) {
		ImageLoader loader = ImageLoader.getInstance(this.getContext());
		layout.removeAllViews();

		// the portraits are constructed from code, one per user
		LinearLayout.LayoutParams params;

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				User u = (User) v.getTag();
				UserProfileFragment fr = UserProfileFragment.create(u);

				WantDetailFragment.this.getParentActivity().showFragment(fr);
			}
		};

		// getDimension returns pixels as a float, and the cast drops the fraction.
		int wh = (int) getResources().getDimension(R.dimen.portrait_small);
		params = new LinearLayout.LayoutParams(wh, wh);

		for (User u : users) {
			ImageView iv = new ImageView(this.getContext());
			iv.setLayoutParams(params);
			iv.setPadding(5, 5, 5, 5);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setTag(u);
			iv.setOnClickListener(listener);

			layout.addView(iv);

			// The contact placeholder is set before the load starts, so a slow or failed picture
			// still shows an image.
			iv.setImageResource(R.drawable.ic_contact_picture);
			loader.loadImage(iv, u.getPictureUrl());
		}

	}

	/**
	 * A null or empty list returns before the layout is touched, so comments_layout keeps its
	 * current rows and visibility.
	 */
	private void setComments(View wdView, LayoutInflater inflater) {
		List<Comment> l = mWant.getComments();
		if (l == null || l.size() <= 0) {
			return;
		}
		LinearLayout lay = (LinearLayout) wdView
				.findViewById(R.id.comments_layout);
		lay.removeAllViews();
		lay.setVisibility(View.VISIBLE);
		for (int i = 0; i < l.size(); i++) {

			Comment c = l.get(i);

			// Dividers go between rows only: three comments give comment, divider, comment,
			// divider, comment.
			if (i > 0) {
				View div = inflater.inflate(R.layout.horizontal_divider, null);
				lay.addView(div);
			}

			View v = inflater.inflate(R.layout.comment_list_item, null);

			ImageView pv = (ImageView) v.findViewById(R.id.portrait);
			mImageLoader.loadImageIfValidUrl(pv, c.getUser().getPictureUrl());

			((TextView) v.findViewById(R.id.name)).setText(c.getUser()
					.toString());
			((TextView) v.findViewById(R.id.text)).setText(c.getText());

			CharSequence result = DateUtils.getRelativeTimeSpanString(c.getTimestamp().getTime());
			((TextView) v.findViewById(R.id.date)).setText(result);

			pv.setTag(c.getUser());
			// Handled by onClick's portrait case, which opens the commenter's profile from the
			// tag.
			pv.setOnClickListener(this);

			lay.addView(v);
		}
	}

	/**
	 * The dialog works on mWant itself; closing it in any way re-renders from mWant, and
	 * mViewCounted stops that refresh from counting another view.
	 */
	private void editWant() {

		EditWantDialog d = new EditWantDialog(getContext(), mWant,
				new EditWantDialog.EditWantListener() {

					@Override
					public void onWantDeleted() {
						WantDetailFragment.this.popTopFragment();
					}

				});

		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				WantDetailFragment.this.setWantData(mWant);
			}
		});

		d.show();
	}

	/**
	 * Opens the list picker; picking a list sends RewantAsyncTask for this want and that list,
	 * using the context captured before the picker was shown.
	 */
	private void rewant() {

		WantListsFragment fr = new WantListsFragment();
		final Context ctx = this.getContext();

		fr.setSelectWantListListener(new WantListsFragment.SelectWantListListener() {

			@Override
			public void onWantListSelected(WantList wl) {

				new RewantAsyncTask(ctx, mWant, wl).execute();

			}
		});

		this.getParentActivity().showFragment(fr);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.portrait:
			User u = (User) v.getTag();
			UserProfileFragment upf = UserProfileFragment.create(u);
			this.getParentActivity().showFragment(upf);
			break;
		case R.id.link:
			WantLinkFragment linkFragment = WantLinkFragment.create(mWant);
			this.getParentActivity().showFragment(linkFragment);
			break;
		case R.id.want_list_container:
			WantListFragment listFragment = WantListFragment.createFromList(mWant
					.getWantList());
			this.getParentActivity().showFragment(listFragment);
			break;
		case R.id.rewanted_from_container:
			UserProfileFragment rewantedFromFragment = UserProfileFragment
					.create(mWant.getRewantFromUser());
			this.getParentActivity().showFragment(rewantedFromFragment);
			break;
		case R.id.rewant:
			rewant();
			break;
		case R.id.comment:
			CommentFragment cfr = CommentFragment.create(mWant);
			this.getParentActivity().showFragment(cfr);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.like:

			// The count shown is read from mWant once the task has finished.
			new LikeWantAsyncTask(getContext(), mWant, isChecked) {

				@Override
				protected void onPostExecute(Void result) {

					super.onPostExecute(result);
					mLikeCountText.setText("" + mWant.getLikesCount());
				}

			}.execute();
			break;

		default:
			break;
		}

	}

}
