/*
 * Composes and sends a private message, either new or as a reply. The factory methods store the
 * receiver list and the optional message being answered before the view exists. onCreateView
 * prefills a "Re: " title for replies, turns the action button into a send button and shows the
 * receivers. Tapping the receivers line opens a friend picker that replaces the list. Send checks
 * the receivers, title and body, then posts the message in a background task; on success that task
 * pops this fragment and closes the keyboard.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.dialogs.FriendPickerDialog;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageSendFragment extends BaseFragment implements
		View.OnClickListener {

	private List<User> mReceivers;
	private TextView mReceiversView;
	private EditText mTitleView;
	private EditText mMessageView;
	private PrivateMessage mInReplyTo;

	public static MessageSendFragment create(User receiver) {
		return create(receiver, null);
	}

	/**
	 * A single receiver is wrapped in a one-element list, so the rest of the class handles only
	 * lists.
	 */
	public static MessageSendFragment create(User receiver,
			PrivateMessage inReplyTo) {
		List<User> rec = new ArrayList<User>();
		rec.add(receiver);
		return MessageSendFragment.create(rec, inReplyTo);
	}

	public static MessageSendFragment create(List<User> receivers) {
		return create(receivers, null);
	}

	/**
	 * The receiver list must not be null: setReceivers() and send() call size() on it.
	 */
	public static MessageSendFragment create(List<User> receivers,
			PrivateMessage inReplyTo) {
		MessageSendFragment fr = new MessageSendFragment();
		fr.setReceivers(receivers);
		fr.setReplyMessage(inReplyTo);

		return fr;
	}

	public MessageSendFragment() {
		// The action button is kept visible here because it serves as the send button.
		setHideActionButton(false);
	}

	public void setReceivers(List<User> receivers) {
		mReceivers = receivers;
	}

	public void setReplyMessage(PrivateMessage msg) {
		mInReplyTo = msg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.message_send_screen, container,
				false);

		mReceiversView = (TextView) v.findViewById(R.id.receivers);
		mTitleView = (EditText) v.findViewById(R.id.title);
		mMessageView = (EditText) v.findViewById(R.id.message);

		if (mInReplyTo != null) {
			String title = mInReplyTo.getTitle();
			// Example: "Lunch" becomes "Re: Lunch", while "Re: Lunch" is left as is, so repeated
			// replies do not stack prefixes. The check is case-sensitive.
			if (!title.startsWith("Re: ")) {
				title = "Re: " + title;
			}
			mTitleView.setText(title);
		}

		mReceiversView.setOnClickListener(this);

		// Clicks on the action button arrive at onClick, which treats the action_image id as send.
		setupMessageButton();

		setReceivers();

		return v;
	}

	private void setupMessageButton() {
		ImageView ab = getActionButton();
		ab.setImageResource(R.drawable.ic_action_send);
		ab.setVisibility(View.VISIBLE);
		ab.setOnClickListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hiding the buttons on stop keeps the send button from lingering on the next screen.
		hideActionBarButtons();
	}

	/**
	 * Example: [Ann, Bob] is shown as "Ann, Bob". An empty list shows a prompt instead.
	 */
	private void setReceivers() {
		if (mReceivers.size() > 0) {
			boolean first = true;
			StringBuffer sb = new StringBuffer();
			for (User u : mReceivers) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(u.getName());
				first = false;
			}
			mReceiversView.setText(sb.toString());
		} else {
			mReceiversView.setText("Tab to set receivers");
		}
	}

	private void pickReceivers() {
		// The current receivers are passed to the picker, and the picked list replaces them
		// entirely.
		new FriendPickerDialog(getContext(), new FriendPickerDialog.FriendPickerListener() {
			@Override
			public void onFriendsPicked(List<User> selected) {
				mReceivers = selected;
				setReceivers();
			}
		}, mReceivers).show();
	}

	/**
	 * Checks run in order: receivers, then title, then body. The first failure shows a toast and
	 * nothing is sent. Only empty strings are rejected; a title of spaces passes.
	 */
	private void send() {
		if (mReceivers.size() > 0) {
			String title = mTitleView.getText().toString();
			String msg = mMessageView.getText().toString();
			if (title.length() == 0) {
				Toast.makeText(getContext(), "No title", Toast.LENGTH_SHORT)
						.show();
			} else if (msg.length() == 0) {
				Toast.makeText(getContext(), "No message", Toast.LENGTH_SHORT)
						.show();
			} else {
				String threadId = null;
				// A reply joins the thread of the message being answered. If that message has no
				// thread id, its own id is used as the thread. A new message sends a null thread
				// id.
				if (mInReplyTo != null) {
					threadId = mInReplyTo.getThreadId();
					if (threadId == null) {
						threadId = mInReplyTo.getId();
					}
				}
				new SendMessageAsyncTask(getContext(), mReceivers, title, msg,
						threadId).execute();
			}
		} else {
			Toast.makeText(getContext(), "No receivers selected",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_image:
			// Message send
			send();
			// Close the keyboard!
			InputMethodManager imm = (InputMethodManager) getParentActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// The keyboard is hidden after send() returns, even when validation stopped the send.
			imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);

			break;
		case R.id.receivers:
			pickReceivers();
			break;

		default:
			break;
		}
	}

	/**
	 * The task captures the message fields when it is constructed. doInSaveBackground does the
	 * server call, and onNoExceptionPostExecute runs only when that call threw nothing.
	 */
	private class SendMessageAsyncTask extends DataLoaderAsyncTask {
		private LiveWantsServer server;
		private List<User> receivers;
		private String title;
		private String message;
		private String threadId;

		public SendMessageAsyncTask(Context ctx, List<User> receivers,
				String title, String message, String replyToThreadId) {
			super(ctx, "Sending message", "Please wait...");
			server = LiveWantsServer.getInstance(ctx);
			this.receivers = receivers;
			this.title = title;
			this.message = message;
			this.threadId = replyToThreadId;
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			// Only title, text, receivers and thread id are set on the outgoing message.
			PrivateMessage pm = new PrivateMessage();
			pm.setTitle(title);
			pm.setText(message);
			pm.setReceivers(receivers);
			pm.setThreadId(threadId);

			server.sendMessage(pm);
		}

		@Override
		protected void onNoExceptionPostExecute() {
			// On success, this screen is removed, the action button is flagged hidden again and
			// the keyboard is closed for both fields.
			getParentActivity().popTopFragment();
			setHideActionButton(true);

			UiHelper.closeKeyboard(getContext(), mTitleView);
			UiHelper.closeKeyboard(getContext(), mMessageView);
		}
	}
}
