/*
 * Opens the profile of the tapped user: it looks the user up in the adapter by list position and
 * asks the main screen activity to show a UserProfileFragment for that user.
 */
package com.b2.livewants.ui.util;

import android.view.View;
import android.widget.AdapterView;

import com.b2.livewants.domain.User;
import com.b2.livewants.ui.MainScreenActivity;
import com.b2.livewants.ui.UserProfileFragment;
import com.b2.livewants.ui.adapter.UserAdapter;

public class OnUserItemClickListener implements AdapterView.OnItemClickListener {
	
	private UserAdapter mAdapter;
	private MainScreenActivity mParent;

	public OnUserItemClickListener(MainScreenActivity parent, UserAdapter adapter){
		mParent = parent;
		mAdapter = adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is used directly as the adapter index, so the list must not add header rows
		// that would shift positions.
		User user = mAdapter.getItem(position);

		
		UserProfileFragment fragment = UserProfileFragment.create(user);
		
		mParent.showFragment(fragment);
   }

}
