/*
 * Loads private messages page by page and turns each page into threads. Messages are sorted oldest
 * first. The first message seen for a thread id becomes the thread head, and later ones are added
 * to it as replies. The heads are returned with unread threads first and the newest first within
 * each group.
 */
package com.b2.livewants.data.queries;

import android.content.Context;

import com.b2.livewants.data.DataFormatException;
import com.b2.livewants.data.JsonParser;
import com.b2.livewants.data.NoLocationException;
import com.b2.livewants.domain.PrivateMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetPrivateMessageQuery extends AbstractListServerQuery<PrivateMessage> {

	private static final String ACTION_URL = "api/v1/pmessages";

	public GetPrivateMessageQuery(Context ctx) {
		super(ctx);
	}

	@Override
	protected HttpUriRequest prepareRequest() throws NoLocationException {
		return getRequest(ACTION_URL);
	}

	@Override
	protected PrivateMessage parseResult(JSONObject json) throws DataFormatException {
		return JsonParser.getMessage(json);
	}

	@Override
	protected List<PrivateMessage> parseResult(JSONArray json) throws DataFormatException {
		List<PrivateMessage> msgList = super.parseResult(json);

		// Order messages by timestamp
		Collections.sort(msgList, new Comparator<PrivateMessage>() {
			@Override
			public int compare(PrivateMessage lhs, PrivateMessage rhs) {
				return lhs.getTimestamp().compareTo(rhs.getTimestamp());
			}
		});

		// Add messages to their threads
		HashMap<String, PrivateMessage> threads = new HashMap<String, PrivateMessage>();
		// Because the list is sorted oldest first, each head is the earliest message of its thread
		// on this page, and replies are added in time order. Threads are built per page only, so a
		// message on a later page for the same thread becomes a separate head.
		for(PrivateMessage m : msgList){
			String tid = m.getThreadId();
			if(threads.containsKey(tid)){
				PrivateMessage ex = threads.get(tid);
				ex.addReply(m);
			}else {
				threads.put(tid, m);
			}
		}

		// Resort newest messages first, unread before read
		msgList = new ArrayList<PrivateMessage>(threads.values());
		Collections.sort(msgList, new Comparator<PrivateMessage>() {
			@Override
			public int compare(PrivateMessage lhs, PrivateMessage rhs) {
				boolean lur = lhs.isThreadUnread();
				boolean rur = rhs.isThreadUnread();

				if (lur && !rur) {
					return -1;
				} else if (rur && !lur) {
					return 1;
				}
				// Newest messages on top
				return rhs.getTimestamp().compareTo(lhs.getTimestamp());
			}
		});

		return msgList;
	}
}
