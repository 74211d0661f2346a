/*
 * Lets the user pick one of their own want lists or create a new one. A loader task fetches the
 * lists from LiveWantsServer, appends a sentinel "Create new List" item and sets the adapter.
 * Choosing the sentinel opens CreateListDialog, which reloads the lists once a list is created.
 * Choosing any other item closes this screen and passes the list to the listener set with
 * setSelectWantListListener.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.dialogs.CreateListDialog;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class WantListsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	public interface SelectWantListListener {

		public void onWantListSelected(WantList wl);
	}

	private ArrayAdapter<WantList> mListAdapter;

	private ListView mListView;
	private WantList mCreateNewListItem;
	private SelectWantListListener mListener;

	public void setSelectWantListListener(SelectWantListListener l) {
		mListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View wlView = inflater.inflate(R.layout.wants_list_activity, null);

		// The sentinel is matched by identity in onItemClick, so a server list with the same name
		// is not mistaken for it.
		mCreateNewListItem = new WantList();
		mCreateNewListItem.setName("Create new List");

		mListView = (ListView) wlView.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		new WantListLoaderAsyncTask(this.getContext()).execute();

		return wlView;
	}

	private void newList() {

		final Context ctx = this.getContext();

		CreateListDialog dialog = new CreateListDialog(ctx,
				new CreateListDialog.CreateListListener() {

					@Override
					public void onListCreated(WantList l) {
						new WantListLoaderAsyncTask(ctx).execute();
					}

				});

		dialog.show();

	}

	private class WantListLoaderAsyncTask extends DataLoaderAsyncTask {

		public WantListLoaderAsyncTask(Context ctx) {
			super(ctx, "Loading Want Lists", "Please wait...");
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			// The server result is copied into a new ArrayList before the sentinel is appended, so
			// the add works on a list this task owns.
			List<WantList> l = new ArrayList<WantList>(LiveWantsServer
					.getInstance(this.getContext()).getMyWantLists());
			l.add(mCreateNewListItem);
			mListAdapter = new ArrayAdapter<WantList>(this.getContext(),
					android.R.layout.simple_list_item_1, l);
		}

		@Override
		protected void onNoExceptionPostExecute() {
			// The adapter is attached only here, when loading raised no exception.
			mListView.setAdapter(mListAdapter);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		WantList wl = mListAdapter.getItem(position);
		if (wl == mCreateNewListItem) {
			newList();
		} else {
			// This screen is popped before the listener runs, so whatever the listener does
			// happens with the picker already closed.
			this.getParentActivity().popTopFragment();
			mListener.onWantListSelected(wl);
		}
	}
}
