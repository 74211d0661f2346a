/*
 * A private message that can also act as the root of a thread. Replies are added to the root, and
 * the thread-level queries look at the root plus its direct replies. The reply list is created
 * lazily by addReply, so getReplies returns null for a message that has no replies. The
 * constructor leaves timestamp and thread id null and unread false; they are set separately.
 */
package com.b2.livewants.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivateMessage {

	private String mId;
	private User mSender;
	private List<User> mReceivers;
	private String mTitle;
	private String mText;
	private Date mTimestamp;

	private String mThreadId;
	private boolean mUnread;

	private List<PrivateMessage> mReplies;

	public PrivateMessage() {
	}

	/**
	 * The receivers list is stored as passed, not copied.
	 */
	public PrivateMessage(String id, User sender, List<User> receivers, String title, String text) {
		super();
		mId = id;
		mSender = sender;
		mReceivers = receivers;
		mTitle = title;
		mText = text;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public User getSender() {
		return mSender;
	}

	public void setSender(User sender) {
		mSender = sender;
	}

	public List<User> getReceivers() {
		return mReceivers;
	}

	public void setReceivers(List<User> receivers) {
		mReceivers = receivers;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.mTimestamp = timestamp;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public void setThreadId(String threadId) {
		this.mThreadId = threadId;
	}

	public boolean isUnread() {
		return mUnread;
	}

	/**
	 * Checks only one level deep: replies of replies are not consulted. With no replies the result
	 * equals isUnread().
	 */
	public boolean isThreadUnread() {
		if (isUnread()) {
			return true;
		}

		if (mReplies != null) {
			for (PrivateMessage reply : mReplies) {
				if (reply.isUnread()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Counts the root plus its direct replies: a root with three replies gives 4, and one with
	 * none gives 1.
	 */
	public int getThreadMessageCount() {
		int result = 1;
		if (mReplies != null) {
			result += mReplies.size();
		}
		return result;
	}

	public List<PrivateMessage> getReplies() {
		return mReplies;
	}

	/**
	 * The first call creates the list, so messages without replies keep mReplies null.
	 */
	public void addReply(PrivateMessage msg) {
		if (mReplies == null) {
			mReplies = new ArrayList<PrivateMessage>();
		}
		mReplies.add(msg);
	}

	public void setUnread(boolean unread) {
		this.mUnread = unread;
	}

	@Override
	public String toString() {
		// Returns null when no title was set.
		return getTitle();
	}
}
