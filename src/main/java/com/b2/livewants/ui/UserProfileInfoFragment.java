/*
 * Builds the tabbed body of a profile: About (bio plus follower and following counts), Lists,
 * Wants and Likes. Each tab is a view built in advance and handed to the TabHost through
 * createTabContent. The user comes from DataCache by the id in the arguments or the saved state;
 * if it is not cached, the fragment pops itself. Tab views and adapters are built once per
 * fragment instance and reused whenever the view is recreated, so the data is not loaded again.
 * Tapping an item opens a want or list detail, and tapping a count opens a user list.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetLikedWantsQuery;
import com.b2.livewants.data.queries.GetUserWantsQuery;
import com.b2.livewants.data.queries.GetWantListsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.adapter.AbstractPagedAdapter;
import com.b2.livewants.ui.adapter.WantTileAdapter;
import com.b2.livewants.ui.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserProfileInfoFragment extends BaseFragment implements TabHost.TabContentFactory, View.OnClickListener
{
	public static final String ARGUMENT_USER_ID = "user_id";
	private static final String TAG = UserProfileInfoFragment.class.getSimpleName();

	private List<String> mTabNames;
	private Hashtable<String, View> mTabViews;
	private User mUser;
	private LayoutInflater mInflater;

	private GridView mListsView;
	private WantListAdapter mListAdapter;
	private UserWantsAdapter mWantsAdapter;
	private GridView mWantsView;
	private GridView mLikesView;
	private WantTileAdapter mLikesAdapter;

	private View mAboutView;

	public UserProfileInfoFragment()
	{
		super();
		// Tells BaseFragment not to hide the action button while this fragment shows.
		setHideActionButton(false);
	}

	public static UserProfileInfoFragment create(User u)
	{
		UserProfileInfoFragment fr = new UserProfileInfoFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_USER_ID, u.getId());
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = savedInstanceState;
		if (args == null)
		{
			Log.d(TAG, "Using arguments for parameters");
			args = getArguments();
		}
		else
			Log.d(TAG, "Using savededInstanceState for parameters");

		String uid = args.getString(ARGUMENT_USER_ID);
		mUser = DataCache.getInstance().getUser(uid);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The id is copied from the arguments rather than from mUser, so it is saved even when the
		// cache lookup failed.
		outState.putString(ARGUMENT_USER_ID, getArguments().getString(ARGUMENT_USER_ID));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInflater = inflater;
		View v = inflater.inflate(R.layout.tab_fragment, container, false);

		// With no cached user, the fragment pops itself and returns the bare layout without
		// calling setView.
		if (mUser == null)
		{
			Log.e(TAG, "Could not get user from cache");
			popTopFragment();
		}
		else
		{
			TabHost th = (TabHost) v.findViewById(android.R.id.tabhost);
			setupTabs(th);
			// The TabHost serves as the parent when the tab views are inflated. mTabNames is
			// filled only on the first call of setupTabs.
			setTabs(th, mTabNames);

			setView(v);
		}

		return v;
	}

	private void setTabs(TabHost th, List<String> tabNames)
	{
		// setup() must run before addTab, or the TabHost cannot add tabs.
		th.setup();
		for (String tn : tabNames)
		{
			th.addTab(getTab(th, tn));
		}
	}

	private TabHost.TabSpec getTab(TabHost host, String tag)
	{
		TabHost.TabSpec ts = host.newTabSpec(tag);
		ts.setIndicator(tag);
		// With this fragment as content factory, the TabHost calls createTabContent with the tag.
		ts.setContent(this);

		return ts;
	}

	@Override
	public View createTabContent(String tag)
	{
		// Returns the prebuilt view for the tag. The tags are the same strings used as keys in
		// setupTabs. A view kept from an earlier view of this fragment leaves its old tab host first.
		View v = mTabViews.get(tag);
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		return v;
	}


	private void setupTabs(ViewGroup parent)
	{
		// Only the first call builds the views. Later view recreations reuse them, and
		// createTabContent detaches each one from its old host.
		if (mTabNames == null)
		{
			mTabViews = new Hashtable<String, View>();
			mTabNames = new ArrayList<String>();

			mAboutView = getAboutView(parent);
			mListsView = getGridView(parent);
			mWantsView = getGridView(parent);
			mLikesView = getGridView(parent);

			mListsView.setOnItemClickListener(mListClickListener);
			mWantsView.setOnItemClickListener(mWantClickListener);
			mLikesView.setOnItemClickListener(mWantClickListener);

			// loadListData attaches adapters to the three grid views, so it has to run after they
			// are inflated.
			loadListData();

			// The order of adding sets the tab order. Each name serves as tab tag, indicator label
			// and key into mTabViews.
			mTabNames.add("About");
			mTabViews.put("About", mAboutView);

			mTabNames.add("Lists");
			mTabViews.put("Lists", mListsView);

			mTabNames.add("Wants");
			mTabViews.put("Wants", mWantsView);

			mTabNames.add("Likes");
			mTabViews.put("Likes", mLikesView);
		}
	}

	private AdapterView.OnItemClickListener mWantClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Want w = (Want) parent.getItemAtPosition(position);
			showWant(w);
		}
	};

	private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			WantList wl = (WantList) parent.getItemAtPosition(position);
			showWantList(wl);
		}
	};

	private void showWant(Want w)
	{
		getParentActivity().showFragment(WantDetailFragment.createForWant(w));
	}

	private void showWantList(WantList wl)
	{
		getParentActivity().showFragment(WantListFragment.createFromList(wl));
	}


	private View getAboutView(ViewGroup parent)
	{
		View v = mInflater.inflate(R.layout.user_profile_about, parent, false);

		TextView userBio = (TextView) v.findViewById(R.id.bio);
		userBio.setText(mUser.getBio());

		TextView followers = (TextView) v.findViewById(R.id.followers);
		// The int is made into a String so that TextView.setText(int) does not treat it as a
		// resource id; a count of 12 shows as "12".
		followers.setText("" + mUser.getFollowersCount());

		TextView following = (TextView) v.findViewById(R.id.following);
		following.setText("" + mUser.getFollowingCount());

		// Both the title and the number react to taps; onClick sends each pair to the same action.
		v.findViewById(R.id.followers_title).setOnClickListener(this);
		followers.setOnClickListener(this);
		v.findViewById(R.id.following_title).setOnClickListener(this);
		following.setOnClickListener(this);

		return v;
	}

	private GridView getGridView(ViewGroup parent)
	{
		// The cast needs the discover_screen layout's root to be a GridView.
		return (GridView) mInflater.inflate(R.layout.discover_screen, parent, false);
	}

	private void loadListData()
	{
		Context ctx = getContext();

		// An existing adapter is only reattached to the new grid. Its data stays, and no second
		// load starts.
		if (mListAdapter == null)
		{
			boolean isMe = mUser.equals(DataStore.getInstance(ctx).getUser());

			// the own lists can be taken from the cache, others are loaded from the server
			List<WantList> l;
			if (isMe)
				l = DataCache.getInstance().getUserLists();
			else
				l = null;

			// The user's own non-empty cached lists are shown directly through an adapter with no
			// query. An empty cache, or another user's profile, leads to a server query instead.
			if ((l != null) && (l.size() > 0))
			{
				mListAdapter = new WantListAdapter(ctx, null);
				mListAdapter.setList(l);
				mListsView.setAdapter(mListAdapter);
			}
			else
			{
				GetWantListsQuery query = new GetWantListsQuery(ctx, mUser);
				mListAdapter = new WantListAdapter(ctx, query);
				// Set before load() so the setting is already in place when loading starts.
				mListAdapter.loadAllAtOnce();
				mListsView.setAdapter(mListAdapter);
				mListAdapter.load();
			}
		}
		else
		{
			mListsView.setAdapter(mListAdapter);
		}

		if (mWantsAdapter == null)
		{
			mWantsAdapter = new UserWantsAdapter(ctx, new GetUserWantsQuery(ctx, mUser));
			mWantsView.setAdapter(mWantsAdapter);
			mWantsAdapter.load();
		}
		else
		{
			mWantsView.setAdapter(mWantsAdapter);
		}

		if (mLikesAdapter == null)
		{
			// Likes uses the same adapter class as Wants, fed by GetUserLikedWantsQuery.
			mLikesAdapter = new UserWantsAdapter(ctx, new GetUserLikedWantsQuery(ctx, mUser));
			mLikesView.setAdapter(mLikesAdapter);
			mLikesAdapter.load();
		}
		else
		{
			mLikesView.setAdapter(mLikesAdapter);
		}

	}

	private void showRelatedUsers(User.RelationType type)
	{
		UserListFragment fr = new UserListFragment();
		fr.setUser(mUser, type);
		getParentActivity().showFragment(fr);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.followers_title:
			case R.id.followers:
				// With a count of zero, the tap does nothing, so no empty user list opens.
				if (mUser.getFollowersCount() > 0)
					showRelatedUsers(User.RelationType.FOLLOWERS);
				break;
			case R.id.following_title:
			case R.id.following:
				if (mUser.getFollowingCount() > 0)
					showRelatedUsers(User.RelationType.FOLLOWING);
				break;
		}
	}

	/**
	 * Only adds logging for paging events; tile rendering comes from WantTileAdapter.
	 */
	private class UserWantsAdapter extends WantTileAdapter
	{

		public UserWantsAdapter(Context context, AbstractListServerQuery<Want> query)
		{
			super(context, query);
		}

		@Override
		protected void onStartLoadingPage()
		{
			Log.e(TAG, "UserWantsAdapter ... onStartLoadingPage()");
		}

		@Override
		protected void onPageLoaded(AbstractListServerQuery<Want> query, PagedResult<Want> res)
		{
			Log.e(TAG, "UserWantsAdapter ... onPageLoaded()");
		}

		@Override
		public void onError(Exception e)
		{
			Log.e(TAG, "UserWantsAdapter ... onError()");
		}
	}

	private class WantListAdapter extends AbstractPagedAdapter<WantList>
	{
		public WantListAdapter(Context ctx, AbstractListServerQuery<WantList> query)
		{
			super(ctx, query, R.layout.list_tile);
			loader = ImageLoader.getInstance(ctx);
		}

		private ImageLoader loader;

		@Override
		protected void onStartLoadingPage()
		{
			Log.e(TAG, "WantListAdapter ... onStartLoadingPage()");
		}

		@Override
		protected void onPageLoaded(AbstractListServerQuery<WantList> query, PagedResult<WantList> res)
		{
			Log.e(TAG, "WantListAdapter ... onPageLoaded()");
		}

		@Override
		public void onError(Exception e)
		{
			Log.e(TAG, "WantListAdapter ... onError()");
		}

		@Override
		protected View bindViewData(View v, WantList it)
		{
			// The holder, stored as the view's tag, caches the child lookups of a recycled tile.
			ListViewHolder holder = (ListViewHolder) v.getTag();
			if (holder == null)
			{
				holder = new ListViewHolder();
				v.setTag(holder);

				holder.imageView = (ImageView) v.findViewById(R.id.image);
				holder.textView = (TextView) v.findViewById(R.id.text);
			}

			// Cleared first so a recycled tile does not keep showing the previous list's image
			// while the new one loads or when this list has no image.
			holder.imageView.setImageDrawable(null);
			if (it.getImage() != null)
				loader.loadImageIfValidUrl(holder.imageView, it.getImage().getImageUrl());

			holder.textView.setText(it.getName());
			return v;
		}

		private class ListViewHolder
		{
			ImageView imageView;
			TextView textView;
		}
	}

	/**
	 * Turns on error toasts, and when an error occurs hides the action progress indicator.
	 */
	private class GetUserLikedWantsQuery extends GetLikedWantsQuery
	{
		public GetUserLikedWantsQuery(Context ctx, User user)
		{
			super(ctx, user);
			setShowErrorToasts(true);
		}

		@Override
		protected void onError(Exception e)
		{
			hideActionProgress();
		}
	}
}
