/*
 * Shows a paged feed of wants with like, rewant and comment controls on each row. Rows are bound
 * in bindViewData, and the adapter itself listens for clicks and like toggles. A like toggle
 * starts LikeWantAsyncTask and redraws the list on success. Rewant opens WantListsFragment and,
 * once a list is picked, starts RewantAsyncTask. Comment opens CommentFragment and redraws the
 * list when it closes. Fragments are shown through the MainScreenActivity given at construction.
 */
package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.Want.Status;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.CommentFragment;
import com.b2.livewants.ui.CommentFragment.OnFragmentCloseListner;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.WantListsFragment;
import com.b2.livewants.ui.WantListsFragment.SelectWantListListener;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.loader.LikeWantAsyncTask;
import com.b2.livewants.ui.loader.RewantAsyncTask;
import com.b2.livewants.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class WantAdapter extends AbstractPagedAdapter<Want> implements
		OnClickListener, OnCheckedChangeListener {

	private ImageLoader mImageLoader;
	private MainScreenActivity mActivity;
	/**
	 * Read only when a row's holder is first created, so it must be set before rows are bound for
	 * comment buttons to stay without a listener.
	 */
	private boolean mSimulationMode = false;  

	public WantAdapter(Context ctx, MainScreenActivity activity,
			AbstractListServerQuery<Want> query) {
		super(ctx, query, R.layout.want_feed_item);

		mActivity = activity;
		mImageLoader = ImageLoader.getInstance(ctx);
	}

	public void setSimulationModeOn() {
		mSimulationMode = true;
	}
	
	/**
	 * Checks the wants only: the loading row is the one position that is not enabled.
	 */
	public void checkForInvalidWants() {
		// Wants are collected first and removed afterwards, so positions do not shift during the
		// scan.
		List<Want> invalid = new ArrayList<Want>();
		for (int i = 0; isEnabled(i); i++) {
			Want w = getItem(i);
			if (!w.showInUi()) {
				invalid.add(w);
			}
		}
		
		if (invalid.size() > 0) {
			remove(invalid);
		}
	}
	
	@Override
	protected View bindViewData(View v, Want w) {
		WantsViewHolder h = (WantsViewHolder) v.getTag();
		if (h == null) {
			h = new WantsViewHolder();
			v.setTag(h);
			h.nameView = (TextView) v.findViewById(R.id.name);
			h.textView = (TextView) v.findViewById(R.id.text);
			h.listView = (TextView) v.findViewById(R.id.list);
			h.completedView = (TextView) v.findViewById(R.id.completed_text);
			h.timeView = (TextView) v.findViewById(R.id.timestamp);

			h.imageView = (ImageView) v.findViewById(R.id.image);
			h.portraitView = (ImageView) v.findViewById(R.id.portrait);

			h.statusView = (ImageView) v.findViewById(R.id.status);
			h.likeButton = (CompoundButton) v.findViewById(R.id.likes_image);
			h.rewantButton = v.findViewById(R.id.rewant_image);
			h.commentButton = v.findViewById(R.id.comments_image);
			
			h.commentCountView = (TextView) v.findViewById(R.id.comments_count);
			h.likeCountView = (TextView) v.findViewById(R.id.likes_count);

			h.rewantButton.setOnClickListener(this);
			// In simulation mode the comment button gets no click listener.
			if (!mSimulationMode) h.commentButton.setOnClickListener(this);
		}

		// Clears a recycled row's old picture, so a want with no image shows none.
		h.imageView.setImageDrawable(null);
		h.portraitView.setImageResource(R.drawable.ic_contact_picture);
		if (w.getImage() != null) mImageLoader.loadImageIfValidUrl(h.imageView, w.getImage().getImageUrl());

		mImageLoader.loadImageIfValidUrl(h.portraitView, w.getUser().getPictureUrl());
		

		h.nameView.setText(w.getUser().getName());
		h.textView.setText(w.getText());
		h.listView.setText(w.getWantList().getName());
		CharSequence result = DateUtils.getRelativeTimeSpanString(w
				.getTimestamp().getTime());
		h.timeView.setText(result);
		
		UiHelper.setWantStatusColor(getContext().getResources(), w, h.statusView);

		// Completed wants show both the completed label and the status icon; all other statuses
		// hide both.
		if (w.getStatus() == Status.COMPLETED) {
			h.completedView.setVisibility(View.VISIBLE);
			h.statusView.setVisibility(View.VISIBLE);
		} else {
			h.completedView.setVisibility(View.GONE);
			h.statusView.setVisibility(View.GONE);
		}

		h.commentCountView.setText(String.valueOf(w.getCommentsCount()));
		h.likeCountView.setText(String.valueOf(w.getLikesCount()));

		// The listener is detached while the checked state is set. Otherwise binding a recycled
		// row would fire onCheckedChanged and send a like or unlike for this want.
		h.likeButton.setOnCheckedChangeListener(null);
		h.likeButton.setChecked(w.isLike());
		h.likeButton.setOnCheckedChangeListener(this);
		
		// The tags let the shared listeners find which want each control belongs to.
		h.likeButton.setTag(w);
		h.rewantButton.setTag(w);
		h.commentButton.setTag(w);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comments_image:
			commentWant((Want) v.getTag());
			break;
		case R.id.rewant_image:
			rewantWant((Want) v.getTag());
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.likes_image) {
			likeWant((Want)buttonView.getTag(), isChecked);
		}
	}
	
	protected void likeWant(Want w, boolean like) {
		// The anonymous subclass adds a list redraw after a successful like or unlike.
		LikeWantAsyncTask task = new LikeWantAsyncTask(getContext(), w, like) {
			@Override
			protected void onNoExceptionPostExecute() {
				super.onNoExceptionPostExecute();
				notifyDataSetChanged();	
			}
		};
		task.execute();	
	}
	
	/**
	 * w is final because the list-selection listener captures it.
	 */
	protected void rewantWant(final Want w) {
		WantListsFragment fr = new WantListsFragment();
		fr.setSelectWantListListener(new SelectWantListListener() {
			@Override
			public void onWantListSelected(WantList wl) {
				RewantAsyncTask rat = new RewantAsyncTask(getContext(), w, wl);
				rat.execute();
			}
		});
		mActivity.showFragment(fr);
	}
	
	protected void commentWant(Want w) {
		CommentFragment fr = CommentFragment.create(w);
		mActivity.showFragment(fr);
		// On close the list is redrawn, so rows are bound again with current data.
		fr.setOnFragmentCloseListener(new OnFragmentCloseListner() {
			@Override
			public void onClose() {
				notifyDataSetChanged();
			}
		});
	}

	private class WantsViewHolder {
		public TextView nameView;
		public TextView textView;
		public TextView listView;
		public TextView completedView;
		public TextView timeView;
		public ImageView imageView;
		public ImageView statusView;
		public ImageView portraitView;
		public CompoundButton likeButton;
		public View rewantButton;
		public View commentButton;
		public TextView commentCountView;
		public TextView likeCountView;
	}

}
