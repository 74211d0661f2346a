/*
 * Mutable holder for one comment: its text, a URL, the User who wrote it and a timestamp, each set
 * and read through plain accessors.
 */
package com.b2.livewants.domain;

import java.util.Date;

/**
 * A user's comment on a want.
 */
public class Comment extends BaseDomainObject<Comment> {

	private String mText;
	private String mUrl;
	private User mUser;
	private Date mTimestamp;

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		// The Date is stored by reference, so later changes to the caller's Date object also
		// change this comment's timestamp.
		mTimestamp = timestamp;
	}

}
