/*
 * Final sign-up step: a list of friend suggestions from FindFriendsAdapter in sign-up mode and an
 * action-bar "Finish" button that goes to the home screen. onResume restyles the shared action
 * button and hides the back image, and onPause reverts both, so the altered bar lasts only while
 * this screen is in front.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.ui.adapter.FindFriendsAdapter;

public class SignupFriendSelectFragment extends BaseFragment implements
		View.OnClickListener {

	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionTitle(R.string.signup_friend_select_title);

	}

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.signup_friend_select_screen,
				container, false);

		mListView = (ListView) v.findViewById(android.R.id.list);

		FindFriendsAdapter ad = new FindFriendsAdapter(getContext(), true,
				FindFriendsAdapter.AdapterType.SIGNUP);

		mListView.setAdapter(ad);
		ad.setSelected(true);

		setNextButon();

		return v;
	}

	private void setNextButon() {
		// The action button belongs to the parent activity and may be absent; then neither the
		// button nor the divider is shown.
		TextView b = getParentActivity().getTextActionButton();
		if (b != null) {
			b.setVisibility(View.VISIBLE);
			b.setText("Finish");
			b.setOnClickListener(this);

			getParentActivity().getActionDivider()
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// This listener sits on the activity's shared action button, so only that view's id is
		// acted on.
		if (v.getId() == R.id.action_text) {

			getParentActivity().showHomeFragment();

		}
	}

}
