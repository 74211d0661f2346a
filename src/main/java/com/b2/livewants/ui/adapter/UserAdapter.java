/*
 * Shows a paged list of users with a follow/unfollow button on each row. Querying and paging come
 * from AbstractPagedAdapter; this class only binds rows and handles the button. A click starts
 * FollowUserAsyncTask, which adds the user to mBusyUsers and disables the button until the server
 * call ends, and rows bound in the meantime read mBusyUsers so recycled views keep the right
 * enabled state. When the task finishes it restyles the button only if that button still shows the
 * same user; otherwise it asks for a full rebind.
 */
package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class UserAdapter extends AbstractPagedAdapter<User>
		implements OnClickListener {

	private ImageLoader mImageLoader;
	/**
	 * Holds users with a follow request in flight. Membership is tested with List.contains, so it
	 * relies on User.equals.
	 */
	private List<User> mBusyUsers = new ArrayList<User>();

	public UserAdapter(Context ctx, AbstractListServerQuery<User> query) {
		super(ctx, query, R.layout.find_friend_list_item);
		mImageLoader = ImageLoader.getInstance(ctx);
	}

	@Override
	protected View bindViewData(View v, User w) {
		ViewHolder h = (ViewHolder) v.getTag();
		if (h == null) {
			h = new ViewHolder();
			v.setTag(h);
			h.portraitView = (ImageView) v.findViewById(R.id.portrait);
			h.nameView = (TextView) v.findViewById(R.id.name);
			h.buttonView = (Button) v.findViewById(R.id.button);

			h.buttonView.setOnClickListener(this);
		}

		// The tag tells onClick which user the button belongs to, and it is replaced on every
		// rebind.
		h.buttonView.setTag(w);

		h.portraitView.setImageResource(R.drawable.ic_contact_picture);
		mImageLoader.loadImage(h.portraitView, w.getPictureUrl());

		h.nameView.setText(w.getName());
		styleFollowButton(h.buttonView, w);
		// A recycled button may have been disabled for the previous user's request.
		h.buttonView.setEnabled(!mBusyUsers.contains(w));

		return v;
	}
	
	/**
	 * Not following gives a white "Follow" on the highlighted background. Following gives a black
	 * "Unfollow" on the light background.
	 */
	private void styleFollowButton(Button b, User u) {
		if (!u.isFollowing()) {
			b.setText("Follow");
			b.setBackgroundResource(R.drawable.button_highlighted_background);
			b.setTextColor(Color.WHITE);
		} else {
			b.setText("Unfollow");
			b.setBackgroundResource(R.drawable.button_light_background);
			b.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void onClick(View v) {
		// A null tag means the button was never bound, so no request is sent.
		User u = (User) v.getTag();
		if (u != null) {
			FollowUserAsyncTask task = new FollowUserAsyncTask(getContext(), u, (Button) v);
			task.execute();
		}
	}

	private class ViewHolder {
		public ImageView portraitView;
		public TextView nameView;
		public Button buttonView;
	}

	private class FollowUserAsyncTask extends DataLoaderAsyncTask {

		private User user;
		private Button button;

		public FollowUserAsyncTask(Context ctx, User u, Button button) {
			super(ctx);
			this.user = u;
			this.button = button;
			// This runs on the calling UI thread before the click handler returns, so a second tap
			// cannot start a second request for the same button.
			mBusyUsers.add(u);
			button.setEnabled(false);
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			// The call is chosen from the user's current state: following leads to unfollow,
			// otherwise follow. The restyle after success reads isFollowing() again.
			if (user.isFollowing()) {
				LiveWantsServer.getInstance(getContext()).unfollowUser(user);
			} else {
				LiveWantsServer.getInstance(getContext()).followUser(user);
			}
		}

		@Override
		protected void onNoExceptionPostExecute() {
			mBusyUsers.remove(user);
			// A button that shows another user by now is left to bindViewData().
			if (button.getTag() != user) {
				notifyDataSetChanged();
				return;
			}
			button.setEnabled(true);
			styleFollowButton(button, user);
		}

		@Override
		protected void onExceptionPostExecute(Exception exp) {
			super.onExceptionPostExecute(exp);
			mBusyUsers.remove(user);
			if (button.getTag() == user) {
				button.setEnabled(true);
			} else {
				notifyDataSetChanged();
			}
			Toast.makeText(getContext(), "Could not follow this user.\nPlease try again.",
					Toast.LENGTH_SHORT).show();
		}
	}

}
