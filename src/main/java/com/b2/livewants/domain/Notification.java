/*
 * A notification record: its URL, type, sender, text, read state and timestamp, plus three payload
 * slots for a want, a user and a private message. MessageType maps between enum constants and the
 * type names used in data, parsing by an exact, case-sensitive match. The class does not tie mType
 * to which payload is set; callers fill the ones that apply and leave the rest null.
 */
package com.b2.livewants.domain;

import java.util.Date;

public class Notification {

	public enum MessageType {

		/**
		 * Each constant carries its data name, which toString returns and parse matches against.
		 */
		PRIVATE_MESSAGE("PrivateMesage"), REWANT("Rewant"), FOLLOW("Follow"), LIKE("Like"), COMMENT("Comment"), TAG("Tag");

		private String name;

		private MessageType(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Compares with equals, so case must match. An unknown name or null throws
		 * IllegalArgumentException rather than returning null.
		 */
		public static MessageType parse(String name) {
			for (MessageType mt : values()) {
				if (mt.name.equals(name)) {
					return mt;
				}
			}
			throw new IllegalArgumentException(name + " can not be parsed into a MessageType");
		}
	}

	private String mUrl;

	private MessageType mType;

	private User mSender;

	private String mText;

	/**
	 * Null unless set; nothing here checks it against mType.
	 */
	private Want mWantPayload;

	private User mUserPayload;

	private PrivateMessage mMessagePayload;

	/**
	 * False by default until setUnread is called.
	 */
	private boolean mUnread;

	private Date mTimestamp;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public MessageType getType() {
		return mType;
	}

	public void setType(MessageType type) {
		mType = type;
	}

	public User getSender() {
		return mSender;
	}

	public void setSender(User sender) {
		mSender = sender;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public Want getWantPayload() {
		return mWantPayload;
	}

	public void setWantPayload(Want wantPayload) {
		mWantPayload = wantPayload;
	}

	public User getUserPayload() {
		return mUserPayload;
	}

	public void setUserPayload(User userPayload) {
		this.mUserPayload = userPayload;
	}

	public PrivateMessage getMessagePayload() {
		return mMessagePayload;
	}

	public void setMessagePayload(PrivateMessage messagePayload) {
		this.mMessagePayload = messagePayload;
	}

	public boolean isUnread() {
		return mUnread;
	}

	public void setUnread(boolean unread) {
		this.mUnread = unread;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.mTimestamp = timestamp;
	}
}
