/*
 * Lists the user's private message threads from a paged server query that loads all pages in one
 * pass, and shows an empty view when none come back. Tapping a row opens the detail screen for
 * that message. The adapter is held in a field: it is created, and loading is started, only on the
 * first onCreateView. Each loaded page calls checkList to switch between the list and the empty
 * view. Rows show the sender's picture and name, the title, a message count, and a tinted
 * background for unread threads.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetPrivateMessageQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.ui.adapter.AbstractPagedAdapter;
import com.b2.livewants.ui.loader.ImageLoader;
import com.flurry.android.FlurryAgent;

public class MessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private MessageListAdapter mAdapter;
	private View mEmptyView;

	@Override
	public void onResume() {
		super.onResume();
		hideActionBarButtons();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base class may return a view it already holds. Only when it returns null is the
		// layout inflated and handed to setView.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(v == null) {
			v = inflater.inflate(R.layout.messages_screen, container, false);
			setView(v);
		}

		mListView = (ListView) v.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mEmptyView = v.findViewById(android.R.id.empty);

		hideActionBarButtons();

		// The adapter is built once, so later view builds do not start a second load.
		// loadAllAtOnce is called before load.
		if (mAdapter == null) {
			mAdapter = new MessageListAdapter(getContext());
			mListView.setAdapter(mAdapter);
			mAdapter.loadAllAtOnce();
			mAdapter.load();
		}		

		return v;
	}

	/**
	 * The list is shown only when an adapter exists and holds at least one item; otherwise the
	 * empty view is shown. It runs after every loaded page.
	 */
	private void checkList() {
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The clicked position indexes straight into the adapter's items.
		MessageDetailFragment fr = MessageDetailFragment.create(mAdapter
				.getItem(position));
		super.getParentActivity().showFragment(fr);
	}

	private class MessageListAdapter extends
	AbstractPagedAdapter<PrivateMessage> {
		private ImageLoader loader;

		public MessageListAdapter(Context context) {
			// Messages come from GetPrivateMessageQuery, and the loading title and text are shown
			// once while pages load.
			super(context, new GetPrivateMessageQuery(context),
					R.layout.message_list_item, "Loading messages",
					"Please wait...", AbstractPagedAdapter.ProgressConfig.ONCE);

			loader = ImageLoader.getInstance(context);
		}

		@Override
		protected void onStartLoadingPage() {
		}

		@Override
		protected void onPageLoaded(
				AbstractListServerQuery<PrivateMessage> query,
				PagedResult<PrivateMessage> res) {
			checkList();
		}

		@Override
		protected View bindViewData(View v, PrivateMessage item) {
			// The holder is cached in the row's tag, so findViewById runs only the first time a
			// row view is bound.
			MessageItemHolder holder = (MessageItemHolder) v.getTag();
			if (holder == null) {
				holder = new MessageItemHolder();
				v.setTag(holder);

				holder.portraitView = (ImageView) v.findViewById(R.id.portrait);
				holder.fromView = (TextView) v.findViewById(R.id.from);
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.countView = (TextView) v.findViewById(R.id.count);
			}

			// Reset to the placeholder, so a recycled row keeps no earlier sender's picture.
			holder.portraitView.setImageResource(R.drawable.ic_contact_picture);
			loader.loadImageIfValidUrl(holder.portraitView, item.getSender()
					.getPictureUrl());
			holder.fromView.setText(item.getSender().getName());
			holder.titleView.setText(item.getTitle());

			// A count of 1 gives "1 Message", 3 gives "3 Messages", and 0 gives "0 Message".
			int msgCount = item.getThreadMessageCount();
			String countString = String.format("%1$s Message%2$s", msgCount,
					msgCount > 1 ? "s" : "");
			holder.countView.setText(countString);

			// Unread threads get a translucent red tint. Other rows are explicitly reset to
			// transparent, because a recycled row may still carry the tint.
			if (item.isThreadUnread()) {
				v.setBackgroundColor(0x33FF0000);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return v;
		}

		private class MessageItemHolder {
			ImageView portraitView;
			TextView fromView;
			TextView titleView;
			TextView countView;
		}
	}
}
