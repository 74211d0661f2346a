/*
 * Shows a message thread as a list of PrivateMessage rows. Each row has a header (sender portrait,
 * name, relative time and text) and a detail part (receivers, title, text and a reply button). The
 * adapter itself listens to every header and reply view: a header click toggles that row's detail
 * part, and a reply click hands the row's message to the OnReplayListener given at construction.
 * Every bind also starts a ReadMessageAsyncTask for the message it shows.
 */
package com.b2.livewants.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.ui.loader.ImageLoader;
import com.b2.livewants.ui.loader.ReadMessageAsyncTask;

import java.util.List;

public class MessageDetailAdapter extends ArrayAdapter<PrivateMessage> implements OnClickListener {

	private OnReplayListener mListener;
	private ImageLoader mLoader;
	
	public interface OnReplayListener {
		void onReplay(PrivateMessage msg);
	}
	
	public MessageDetailAdapter(Context context, List<PrivateMessage> objects, OnReplayListener l) {
		super(context, R.layout.message_detail_item, R.id.message, objects);
		mLoader = ImageLoader.getInstance(context);
		mListener = l;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		PrivateMessage pm = getItem(position);
		
		MessageViewHolder h = (MessageViewHolder) v.getTag();
		
		if (h == null) {
			h = new MessageViewHolder();
			v.setTag(h);
			h.headerView = v.findViewById(R.id.header);
			h.portraitView = (ImageView) v.findViewById(R.id.portrait);
			h.fromView = (TextView) v.findViewById(R.id.from);
			h.timestampView = (TextView) v.findViewById(R.id.timestamp);
			h.titleTextView = (TextView) v.findViewById(R.id.title_text);
			
			h.detailView = v.findViewById(R.id.detail);
			h.toView = (TextView) v.findViewById(R.id.to);
			h.titleView = (TextView) v.findViewById(R.id.title);
			h.messageView = (TextView) v.findViewById(R.id.message);
			
			h.replyView = v.findViewById(R.id.reply);
			
			// The header's tag holds the holder, so onClick can reach detailView. The reply view's
			// tag is set to the current message on each bind.
			h.headerView.setOnClickListener(this);
			h.headerView.setTag(h);
			h.replyView.setOnClickListener(this);
		}
		
		// Joins receiver names with ", ", so three receivers give "A, B, C"; an empty receiver
		// list gives an empty string.
		StringBuilder receivers = new StringBuilder();
		boolean first = true;
		for (User u:pm.getReceivers()) {
			if (!first) {
				receivers.append(", ");
			}
			receivers.append(u.getName());
			first=false;
		}

		// The placeholder goes in first so a recycled row never shows the previous sender's
		// portrait while the new one loads or when the URL is not valid.
		h.portraitView.setImageResource(R.drawable.ic_contact_picture);
		mLoader.loadImageIfValidUrl(h.portraitView, pm.getSender().getPictureUrl());
		h.fromView.setText(pm.getSender().getName());
		// Formats the send time relative to now, for example "5 minutes ago".
		CharSequence result = DateUtils.getRelativeTimeSpanString(pm.getTimestamp().getTime());
		h.timestampView.setText(result);
		h.titleTextView.setText(pm.getText());
		
		h.toView.setText(receivers.toString());
		h.titleView.setText(pm.getTitle());
		h.messageView.setText(pm.getText());
		
		h.replyView.setTag(pm);
		
		// Details start open for unread messages and for the last row (position getCount() - 1),
		// and collapsed otherwise. This runs on every bind, so a toggle from openCloseMessage
		// lasts only until the row is bound again.
		h.detailView.setVisibility(pm.isUnread() || position == getCount() - 1 ? View.VISIBLE : View.GONE);
		
		ReadMessageAsyncTask task = new ReadMessageAsyncTask(getContext(), pm);
		task.execute();
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header:
			openCloseMessage((MessageViewHolder)v.getTag());
			break;
		case R.id.reply:
			// Passes the message stored on the reply view at its last bind.
			mListener.onReplay((PrivateMessage)v.getTag());
			break;
		}
	}

	private void openCloseMessage(MessageViewHolder h) {
		// Flips the detail part between VISIBLE and GONE.
		View dv = h.detailView;
		dv.setVisibility(dv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private class MessageViewHolder {
		View headerView;
		ImageView portraitView;
		TextView fromView;
		TextView timestampView;
		TextView titleTextView;
		
		View detailView;		
		TextView toView;
		TextView titleView;
		TextView messageView;
		
		View replyView;
	}
}
