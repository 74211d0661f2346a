/*
 * Shows the wants of a single want list as a paged ListView. createFromList stores the list id,
 * name and owner id; onCreateView reads the id and name, sets the title, and builds a WantAdapter
 * over GetWantListWantsQuery whose hooks show or hide the action-bar progress while pages load.
 * Tapping a row opens that want's detail screen. Tapping the header while the fragment is resumed
 * scrolls back to the top.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetWantListWantsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.adapter.WantAdapter;

public class WantListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private static final String TAG = WantListFragment.class.getSimpleName();
	private WantAdapter mAdapter;
	private ListView mListView;

	public static final String ARGUMENT_LIST_ID = "argument_list_id",
			ARGUMENT_LIST_NAME = "argument_list_name",
			ARGUMENT_USER_ID = "argument_user_id";

	public static WantListFragment createFromList(WantList wl) {

		Bundle args = new Bundle();
		args.putString(ARGUMENT_USER_ID, wl.getUser().getId());
		args.putString(ARGUMENT_LIST_ID, wl.getId());
		args.putString(ARGUMENT_LIST_NAME, wl.getName());

		WantListFragment fr = new WantListFragment();
		fr.setArguments(args);
		return fr;
	}

	/**
	 * Jumps the list to its first row when the header is tapped.
	 */
	private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mListView.setSelection(0);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.simple_list_view, container, false);

		Bundle args = getArguments();

		String listId = args.getString(ARGUMENT_LIST_ID);
		// Without a list id there is nothing to query, so the screen closes itself and returns the
		// empty inflated view.
		if (listId == null) {
			Log.e(TAG, "No Wantlist id specified");
			this.popTopFragment();
			return v;
		}

		String name = args.getString(ARGUMENT_LIST_NAME);
		// A missing name becomes an empty title rather than null.
		if (name == null) {
			name = "";
		}

		setActionTitle(name);

		mAdapter = new WantAdapter(getContext(), this.getParentActivity(),
				new GetWantListWantsQuery(this.getContext(), listId)) {
			// Every hook ends the progress shown when a page starts loading, on success and on
			// error alike.
			@Override
			protected void onStartLoadingPage() {
				WantListFragment.this.showActionProgress();
			}

			@Override
			protected void onPageLoaded(AbstractListServerQuery<Want> query,
					PagedResult<Want> res) {
				WantListFragment.this.hideActionProgress();
			}

			@Override
			public void onError(Exception e) {
				WantListFragment.this.hideActionProgress();
			};
		};
		mListView = (ListView) v.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mListView.setAdapter(mAdapter);

		mAdapter.load();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header listener is registered only while the fragment is resumed and is cleared in
		// onPause, so a paused list does not react to header taps.
		this.setHeaderClickListener(mHeaderClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.setHeaderClickListener(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Want w = mAdapter.getItem(position);
		WantDetailFragment fr = WantDetailFragment.createForWant(w);
		this.getParentActivity().showFragment(fr);
	}

}
