/*
 * Two-tab friend finder: setupTabs builds a suggested tab and a Facebook-friends tab, each with
 * its own inflated list, FindFriendsAdapter and filter field. The views and adapters sit in
 * hashtables keyed by the tab's label string, which is also the tab tag. Switching tabs closes the
 * keyboard, moves the selected flag to the new tab's adapter and, on the Facebook tab, checks the
 * login before loading friends. Authorization results under the client's request code go to the
 * shared FacebookClient. Typing filters the tab's adapter, and tapping an entry opens a profile
 * when it is a LiveWants user.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.b2.livewants.R;
import com.b2.livewants.data.FacebookClient;
import com.b2.livewants.domain.FacebookFriend;
import com.b2.livewants.ui.adapter.FindFriendsAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FindFriendsFragment extends BaseFragment implements TabHost.TabContentFactory {

	private Hashtable<String, View> mTabViews;
	private LayoutInflater mInflater;
	private Hashtable<String, FindFriendsAdapter> mAdapters;
	private FindFriendsAdapter mSelectedAdapter;

	private List<EditText> mEditTexts = new ArrayList<EditText>(); 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// A non-null view from the base class is returned as is; only on null is the tab layout
		// built, wired and stored with setView, so the tabs are set up once per stored view.
		View ffView = super.onCreateView(inflater, container, savedInstanceState);
		if (ffView == null) {
			ffView = inflater.inflate(R.layout.tab_fragment, container, false);
			TabHost host = (TabHost) ffView.findViewById(android.R.id.tabhost);
			setupTabs(host);
			host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					closeKeyboard();
					
					if (mSelectedAdapter != null) {
						mSelectedAdapter.setSelected(false);
					}
					// tabId is the label string used as the key in setupTabs, so this finds the
					// adapter registered for that tab.
					mSelectedAdapter = mAdapters.get(tabId);
					mSelectedAdapter.setSelected(true);
					
					if(mSelectedAdapter.getAdapterType() == FindFriendsAdapter.AdapterType.FACEBOOK){
						FacebookClient.OnCheckFacebookLoginListener listener = new FacebookClient.OnCheckFacebookLoginListener() {
							
							@Override
							public void onAuthorizeSuccess() {
								// Reads mSelectedAdapter when the callback fires, not when the
								// check started, so friends load into whichever adapter is
								// selected at that moment.
								mSelectedAdapter.loadFriends();
							}
							
							// A failed login leaves the Facebook tab as it is, without loading
							// friends or showing anything.
							@Override
							public void onAuthorizeFailed() {
							}
						};
						
						FacebookClient facebookClient = FacebookClient.getInstance(getContext());
						facebookClient.checkFacebookLogin(FindFriendsFragment.this, listener);
					}
				}
			});
			
			setView(ffView);
		}
		return ffView;
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		closeKeyboard();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the client's authorize request go to the client whatever their result code;
		// every other request goes to the base class.
		if( requestCode == FacebookClient.FB_AUTHORIZE_REQUEST){
			FacebookClient facebookClient = FacebookClient.getInstance(getContext());
			facebookClient.authorizeCallback(getParentActivity(), requestCode, resultCode, data);
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through each filter field's window token, since either tab's
		// field may hold focus.
		for (EditText et : mEditTexts) {
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	private void setupTabs(TabHost host) {
		// Both tables must exist before getTabContentView runs, because it registers each tab's
		// adapter in mAdapters.
		mTabViews = new Hashtable<String, View>();
		mAdapters = new Hashtable<String, FindFriendsAdapter>();

		host.setup();

		String suggested = getString(R.string.find_friends_suggested);
		// Each view is stored before addTab so that createTabContent finds it when the host asks
		// for the tab's content.
		mTabViews.put(suggested, getTabContentView(suggested, false));

		host.addTab(getTab(host, suggested));

		String fbFriends = getString(R.string.find_friends_fb_friends);
		mTabViews.put(fbFriends, getTabContentView(fbFriends, true));
		host.addTab(getTab(host, fbFriends));

		// The suggested tab is added first and shown first, so its adapter starts selected;
		// onTabChanged moves the flag afterwards.
		mSelectedAdapter = mAdapters.get(suggested);
		mSelectedAdapter.setSelected(true);
	}

	private TabHost.TabSpec getTab(TabHost host, String tag) {
		TabHost.TabSpec ts = host.newTabSpec(tag);
		ts.setIndicator(tag);
		// This fragment is the content factory, so the host gets the prebuilt view for the tag
		// from createTabContent.
		ts.setContent(this);
		return ts;
	}

	@Override
	public View createTabContent(String tag) {
		return mTabViews.get(tag);
	}

	private View getTabContentView(String tabId, boolean fbTab) {
		// Inflated without a parent because the TabHost attaches the returned view itself.
		View ffView = mInflater.inflate(R.layout.find_friends_screen, null);
		FindFriendsAdapter.AdapterType type = fbTab ? FindFriendsAdapter.AdapterType.FACEBOOK : FindFriendsAdapter.AdapterType.SUGGESTED;
		FindFriendsAdapter adapter = new FindFriendsAdapter(getContext(), true, type);

		ListView listView = (ListView) ffView.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// The click listener and filter watcher are each bound to this tab's adapter, so each tab
		// reacts only to its own list.
		listView.setOnItemClickListener(new FriendClickListener(adapter));
		mAdapters.put(tabId, adapter);

		EditText et = (EditText) ffView.findViewById(R.id.filter);
		et.addTextChangedListener(new FriendFilterWatcher(adapter));
		et.setId(View.NO_ID);// drop the shared layout id so the filter fields of both tabs don't share state
		mEditTexts.add(et);
		
		return ffView;
	}

	private class FriendFilterWatcher implements TextWatcher {

		private FindFriendsAdapter adapter;

		public FriendFilterWatcher(FindFriendsAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every change passes the whole current text to the adapter's Android Filter, which
			// filters asynchronously.
			adapter.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {}

	}

	private class FriendClickListener implements AdapterView.OnItemClickListener {

		private FindFriendsAdapter mAdapter;

		public FriendClickListener(FindFriendsAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// If it's a LiveWants-User, show his profile. Otherwise do nothing.
			FindFriendsAdapter.FindFriendItem clickedItem = mAdapter.getItem(position);
			if (clickedItem.livewantsUser != null) {
				UserProfileFragment upf = UserProfileFragment.create(clickedItem.livewantsUser);
				getParentActivity().showFragment(upf);
			} else if (clickedItem.fbFriend != null && clickedItem.fbFriend.isLiveWantsUser()) {
				// get the FB-id and build a user-profile
				FacebookFriend ff = clickedItem.fbFriend;
				// A Facebook friend who is also a LiveWants user has no user object here, so the
				// profile is built from the Facebook uid.
				UserProfileFragment upf = UserProfileFragment.create(ff.getFbUid());
				getParentActivity().showFragment(upf);
			}
		}
	}
}
