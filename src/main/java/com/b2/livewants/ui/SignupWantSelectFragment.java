/*
 * Sign-up step where the user checks wants in a grid loaded from the server's sign-up list, then
 * saves them. SignupWantsLoaderAsyncTask fetches the list and builds SignupWantsAdapter, which
 * tracks checks in a boolean array parallel to the list and re-evaluates the "Next" button after
 * each tap. Next starts RewantAsyncTask, which rewants every checked item into the user's first
 * want list, marks the tutorial finished and moves on to friend selection. Action-bar styling is
 * swapped in onResume and restored in onPause.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SignupWantSelectFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Null until the loader task finishes; setNextButon treats null as nothing checked.
	 */
	private SignupWantsAdapter mAdapter;
	private GridView mGridView;

	@Override
	public void onResume() {
		super.onResume();
		View v = getParentActivity().getTextActionButton();
		if (v != null) {
			v.setBackgroundResource(R.drawable.first_signin_button_background);
		}
		getParentActivity().hideActionBackImage();
	}

	@Override
	public void onPause() {
		super.onPause();
		View v = getParentActivity().getTextActionButton();
		if (v != null) {
			v.setBackgroundResource(R.drawable.action_bar_button_background);
		}
		getParentActivity().showActionBackImage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionTitle(R.string.signup_want_select_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.signup_want_select_screen,
				container, false);

		mGridView = (GridView) v.findViewById(R.id.gridview);

		// Runs before the adapter exists, so Next starts disabled until a tile is checked.
		setNextButon();

		new SignupWantsLoaderAsyncTask(getContext()).execute(new Void[0]);

		return v;
	}

	private void setNextButon() {
		TextView b = getParentActivity().getTextActionButton();
		if (b != null) {
			b.setVisibility(View.VISIBLE);
			b.setText("Next");
			b.setOnClickListener(this);

			getParentActivity().getActionDivider()
					.setVisibility(View.VISIBLE);

			// Enabled only while at least one tile is checked; onItemClick calls this again after
			// every toggle.
			if (mAdapter != null && mAdapter.hasCheckedItems()) {
				b.setEnabled(true);
			} else {
				b.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_text) {

			List<Want> l = mAdapter.getCheckedWants();

			new RewantAsyncTask(getContext(), l).execute(new Void[0]);

		}
	}

	private class RewantAsyncTask extends DataLoaderAsyncTask {

		private List<Want> wants;

		public RewantAsyncTask(Context ctx, List<Want> l) {
			super(ctx, "Saving Wants", "Please wait...");
			wants = l;
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			LiveWantsServer s = LiveWantsServer.getInstance(getContext());

			List<WantList> lists = s.getMyWantLists();
			// The first list returned is used as the default list; a null or empty result fails
			// the task with a message. Wants are rewanted one by one, so if one call throws, the
			// earlier calls have already been made.
			if (lists != null && lists.size() > 0) {
				WantList dl = lists.get(0);
				for (Want w : wants) {
					s.rewant(w, dl);
				}
			} else {
				throw new Exception(
						"Could not get the default Want list from the server.");
			}

		}

		@Override
		protected void onNoExceptionPostExecute() {
			// The tutorial flag is set only after every checked want was rewanted without an
			// exception.
			DataStore ds = DataStore.getInstance(getContext());
			User u = ds.getUser();
			u.setHasFinishedTutorial(true);
			ds.saveUser(u);

			SignupFriendSelectFragment fr = new SignupFriendSelectFragment();
			getParentActivity().showFragment(fr, true);
		}

	}

	private class SignupWantsLoaderAsyncTask extends DataLoaderAsyncTask {

		private List<Want> wants;

		public SignupWantsLoaderAsyncTask(Context ctx) {
			// Empty title; only the message is shown while the list loads.
			super(ctx, "", "Starting your journey now...");
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			wants = LiveWantsServer.getInstance(getContext())
					.getSignupWants();
		}

		@Override
		protected void onNoExceptionPostExecute() {
			mAdapter = new SignupWantsAdapter(getContext(), wants,
					mGridView);
			mGridView.setAdapter(mAdapter);
		}

	}

	private class SignupWantsAdapter extends ArrayAdapter<Want> implements
			android.widget.AdapterView.OnItemClickListener {

		private ImageLoader loader;
		private boolean[] checked;

		private class ViewHolder {
			public TextView textView;
			public ImageView imageView;
			public View checkedView;
		}

		public SignupWantsAdapter(Context context, List<Want> objects,
				GridView gridView) {
			super(context, R.layout.signup_want_select_tile, R.id.text, objects);
			loader = ImageLoader.getInstance(context);
			// One flag per want, indexed by grid position; the loop only restates Java's default
			// of false.
			checked = new boolean[objects.size()];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = false;
			}
			// The adapter handles grid taps itself, so check state and the Next button stay in
			// step.
			gridView.setOnItemClickListener(this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates the tile; the holder caches the child lookups in the
			// view's tag so recycled tiles skip findViewById.
			View v = super.getView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				v.setTag(holder);
				holder.textView = (TextView) v.findViewById(R.id.text);
				holder.imageView = (ImageView) v.findViewById(R.id.image);
				holder.checkedView = v.findViewById(R.id.checked);
			}

			Want w = this.getItem(position);

			// Cleared first so a recycled tile doesn't keep showing the previous want's picture
			// while the new one loads or when this want has none.
			holder.imageView.setImageDrawable(null);
			if (w.getImage() != null) {
				loader.loadImageIfValidUrl(holder.imageView, w.getImage()
						.getImageUrl());
			}

			holder.textView.setText(w.getText());
			holder.checkedView.setVisibility(checked[position] ? View.VISIBLE
					: View.GONE);

			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Toggles, redraws and re-evaluates Next; tapping position 2 twice leaves it unchecked
			// and disables Next again if nothing else is checked.
			checked[position] = !checked[position];
			this.notifyDataSetChanged();
			setNextButon();

		}

		/**
		 * Returns true at the first checked flag; an empty array returns false.
		 */
		public boolean hasCheckedItems() {
			for (boolean b : checked) {
				if (b) {
					return b;
				}
			}
			return false;
		}

		/**
		 * Result follows grid order: flags {false, true, true} give the items at positions 1 and
		 * 2.
		 */
		public List<Want> getCheckedWants() {
			List<Want> l = new ArrayList<Want>();

			for (int i = 0; i < checked.length; i++) {
				if (checked[i]) {
					l.add(this.getItem(i));
				}
			}

			return l;
		}

	}
}
