/*
 * Shows one private message thread as a list: the root message first, then its replies when the
 * thread count is above one. The adapter calls back into this fragment when a reply is requested.
 * The message must be given through create or setMessage before the view is built, because
 * onCreateView reads the field directly. A reply opens the send screen, addressed to everyone in
 * the thread except the signed-in user and linked to the message being answered.
 */
package com.b2.livewants.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.adapter.MessageDetailAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailFragment extends BaseFragment implements MessageDetailAdapter.OnReplayListener {

	private PrivateMessage mMessage;
	
	public static MessageDetailFragment create(PrivateMessage msg) {
		MessageDetailFragment fr = new MessageDetailFragment();
		fr.setMessage(msg);
		return fr;
	}
	
	public void setMessage(PrivateMessage msg) {
		mMessage = msg;
	}
	
	public MessageDetailFragment() {
		setHideActionButton(true);
		// The message is held only in the field, so the instance is kept over a rotation.
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The hide flag is applied again on every resume, not only when the fragment is
		// constructed.
		setHideActionButton(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.message_detail_screen, container, false);
		
		TextView titleView = (TextView) v.findViewById(R.id.title);
		titleView.setText(mMessage.getTitle());
		
		List<PrivateMessage> msgs = new ArrayList<PrivateMessage>();
		msgs.add(mMessage);
		// With a count of 1 the list holds the root message alone and replies are not read. With a
		// count of 3 it holds the root followed by its replies.
		if(mMessage.getThreadMessageCount() > 1) {
			msgs.addAll(mMessage.getReplies());	
		}
				
		// Passing this fragment as the listener routes reply taps from the rows to onReplay.
		MessageDetailAdapter adapter = new MessageDetailAdapter(getContext(),msgs , this);
		ListView listView = (ListView)v.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		
		return v;
	}

	@Override
	public void onReplay(PrivateMessage m) {
		// Reply goes to the sender and all other receivers, excluding the current user
		List<User> receivers = new ArrayList<User>();
		User me = DataStore.getInstance(getContext()).getUser();
		// Example: sender Ann, receivers me and Bob gives [Ann, Bob]. Duplicates are not removed.
		if(!m.getSender().equals(me)) {
			receivers.add(m.getSender());
		}
		for (User u : m.getReceivers()) {
			if(!u.equals(me)) {
				receivers.add(u);
			}
		}
		
		// Passing m makes the send screen prefix the title with "Re: " and reuse this message's
		// thread id.
		MessageSendFragment fr = MessageSendFragment.create(receivers, m);
		getParentActivity().showFragment(fr);
	}
}
