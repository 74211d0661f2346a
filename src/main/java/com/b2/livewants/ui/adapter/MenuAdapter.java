/*
 * Builds and draws the fixed side menu of the main screen. updateMenus fills the adapter with
 * seven MenuItem rows, each carrying its own executor object, and getView draws each row's icon,
 * label and optional count. Each executor's execute() asks the MainScreenActivity given to the
 * constructor to show a screen, and every one but Home first logs a Flurry event. The
 * Notifications and Messages counts are read from the User at build time, so updateMenus must run
 * again whenever those counts change.
 */
package com.b2.livewants.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.domain.MenuItem;
import com.b2.livewants.domain.MenuItem.MenuItemExecutor;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.DiscoverFragment;
import com.b2.livewants.ui.FindFriendsFragment;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.MessageListFragment;
import com.b2.livewants.ui.NotificationsFragment;
import com.b2.livewants.ui.SettingsFragment;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

	private MainScreenActivity mMainActivity;
	
	public MenuAdapter(MainScreenActivity activity) {
		// ArrayAdapter fills R.id.text with the item's toString(); getView then overwrites it with
		// getText().
		super(activity, R.layout.menu_list_item, R.id.text);
		mMainActivity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or recycles the row. The holder is stored in the row's tag on
		// first use, so later binds of a recycled row skip the findViewById lookups.
		View v = super.getView(position, convertView, parent);
		MenuItem it = getItem(position);
		
		MenuViewHolder h = (MenuViewHolder) v.getTag();
		if (h == null) {
			h = new MenuViewHolder();
			v.setTag(h);
			h.imageView = (ImageView) v.findViewById(R.id.image);
			h.textView = (TextView) v.findViewById(R.id.text);
			h.countView = (TextView) v.findViewById(R.id.count);
		}
		
		h.imageView.setImageResource(it.getImage());
		h.textView.setText(it.getText());
		
		// Passing null clears the count view for items whose showCount() is false. Without this, a
		// recycled row that once showed, for example, 3 unread messages would keep that number.
		h.countView.setText(it.showCount() ? "" + it.getCount() : null);
		
		return v;
	}
	
	public void updateMenus(){
		// Rebuilds the menu from the user that DataStore currently holds.
		updateMenus(DataStore.getInstance(getContext()).getUser());
	}
	
	public void updateMenus(User user) {
		// The list is cleared and rebuilt, so repeated calls never duplicate items. Positions 0 to
		// 6 follow the add order below.
		clear();
		add(new MenuItem(R.drawable.home, "Home",
				new HomeMenuItemExecutor()));
		add(new MenuItem(R.drawable.discover, "Discover",
				new DiscoverMenuItemExecutor()));
		// Only this item and Messages use the constructor that takes a count.
		add(new MenuItem(R.drawable.notifications, "Notifications", user
				.getNotificationsCount(),
				new NotificationMenuItemExecutor()));
		add(new MenuItem(R.drawable.messages, "Messages", user
				.getUnreadMessagesCount(), new MessagesMenuItemExecutor()));
		add(new MenuItem(R.drawable.findfriends, "Find Friends",
				new FindFriendsMenuItemExecutor()));
		add(new MenuItem(R.drawable.settings, "Settings",
				new SettingsMenuItemExecutor()));
		add(new MenuItem(R.drawable.logout, "Logout",
				new LogoutMenuItemExecutor()));
		
		// Redraws the list with the new items and counts.
		notifyDataSetChanged();
	}
	
	private class MenuViewHolder {
		public ImageView imageView;
		public TextView textView;
		public TextView countView;
	}
	
	private class HomeMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			mMainActivity.showHomeFragment();
		}
	}
	
	private class DiscoverMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			DiscoverFragment fr = new DiscoverFragment();
			
			Map<String, String> eventParams = new HashMap<String, String>();
			// The From parameter records that this discover_click came from the menu.
			eventParams.put("From", "Menu");
			FlurryAgent.logEvent("discover_click", eventParams);
			
			mMainActivity.showFragment(fr);
		}
	}
	
	private class NotificationMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			NotificationsFragment fr = new NotificationsFragment();
			
			FlurryAgent.logEvent("notification_click");

			mMainActivity.showFragment(fr);
		}
	}
	
	private class MessagesMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			MessageListFragment fr = new MessageListFragment();
			
			FlurryAgent.logEvent("messages_click");
			
			mMainActivity.showFragment(fr);
		}
	}
	
	private class FindFriendsMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			FindFriendsFragment fff = new FindFriendsFragment();

			FlurryAgent.logEvent("findFriends_click");
			
			mMainActivity.showFragment(fff);
		}
	}

	private class SettingsMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			SettingsFragment fr = new SettingsFragment();
			
			FlurryAgent.logEvent("settings_click");
			
			mMainActivity.showFragment(fr);
		}
	}
	
	
	private class LogoutMenuItemExecutor implements MenuItemExecutor {
		@Override
		public void execute() {
			FlurryAgent.logEvent("logout_click");
			
			// The home fragment is shown before the activity's logout() runs.
			mMainActivity.showHomeFragment();
			mMainActivity.logout();
		}
	}
}
