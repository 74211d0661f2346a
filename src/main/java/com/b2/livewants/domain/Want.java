/*
 * A want as the client holds it: text, link, image, owner, location, counters, related user lists,
 * status and display flags. The URL doubles as the identifier returned by getId. Status converts
 * to and from display text, with a lenient parse that falls back to NOT_STARTED. Counters can be
 * changed in place by the increment and decrement helpers. Copies made through BaseDomainObject
 * share the referenced lists and objects with their source.
 */
package com.b2.livewants.domain;

import java.util.Date;
import java.util.List;

public class Want extends BaseDomainObject<Want> {

	public enum Status {

		/**
		 * Each constant carries the display text that toString returns and parse matches.
		 */
		NOT_STARTED("Not Started"), IN("In Progress"), COMPLETED("Completed");

		private String text;

		private Status(String text) {
			this.text = text;
		}

		/**
		 * Matches the display text ignoring case, so "completed" gives COMPLETED. Null or unknown
		 * text gives NOT_STARTED instead of an error.
		 */
		public static Status parse(String text) {
			for (Status status : values()) {
				if (status.toString().equalsIgnoreCase(text)) {
					return status;
				}
			}
			return NOT_STARTED;
		}

		public String toString() {
			return text;
		}
	}

	private String mUrl;
	private String mText;
	private String mLink;
	private Image mImage;
	private List<Comment> mComments;

	private User mUser;
	private List<User> mTaggedUsers;
	private double mLatitude;
	private double mLongitude;

	/**
	 * Counters start at 0. Only likes have a decrement, and it stops at zero.
	 */
	private int mViewsCount = 0;
	private int mLikesCount = 0;
	private int mCommentsCount = 0;
	private int mRewantsCount = 0;

	private List<User> mLikedBy;
	private List<User> mRewantedBy;
	private User mRewantFromUser;

	private boolean mLike = false;
	private WantList mList;

	private Date mFinishBy;
	/**
	 * A new want starts as NOT_STARTED, the same value parse falls back to.
	 */
	private Status mStatus = Status.NOT_STARTED;

	private Date mTimestamp;

	private boolean mHasDetailsLoaded = false;
	/**
	 * Defaults to true: a want counts as located until setHasLocation(false) is called.
	 */
	private boolean mHasLocation = true;

	/**
	 * Read only through showInUi.
	 */
	private boolean mIsDeleted = false;

	public Want() {
	}

	/**
	 * Returns the same value as getUrl; there is no separate id field.
	 */
	public String getId() {
		return mUrl;
	}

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

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public Image getImage() {
		return mImage;
	}

	public void setImage(Image image) {
		mImage = image;
	}

	public List<Comment> getComments() {
		return mComments;
	}

	public void setComments(List<Comment> comments) {
		mComments = comments;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public int getViewsCount() {
		return mViewsCount;
	}

	public void setViewsCount(int v) {
		mViewsCount = v;
	}

	/**
	 * Returns the new value, so a caller can show it without a second read.
	 */
	public int incrementViewsCount() {
		return ++mViewsCount;
	}

	public int getLikesCount() {
		return mLikesCount;
	}

	public void setLikesCount(int likes) {
		mLikesCount = likes;
	}

	/**
	 * Returns the new value, like incrementViewsCount.
	 */
	public int incrementLikesCount() {
		return ++mLikesCount;
	}

	/**
	 * Never goes below zero: 1 becomes 0, and 0 stays 0 and is returned.
	 */
	public int decrementLikesCount() {
		if (mLikesCount > 0) {
			--mLikesCount;
		}
		return mLikesCount;
	}

	public int getCommentsCount() {
		return mCommentsCount;
	}

	public void setCommentsCount(int c) {
		mCommentsCount = c;
	}

	public int getRewantsCount() {
		return mRewantsCount;
	}

	public void setRewantsCount(int c) {
		mRewantsCount = c;
	}

	public boolean isLike() {
		return mLike;
	}

	/**
	 * Only the flag changes; the like count is adjusted separately through the increment and
	 * decrement helpers.
	 */
	public void setLike(boolean like) {
		this.mLike = like;
	}

	public WantList getWantList() {
		return mList;
	}

	public void setWantList(WantList l) {
		mList = l;
	}

	public void setFinishBy(Date fb) {
		mFinishBy = fb;
	}

	public Date getFinishBy() {
		return mFinishBy;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}

	public List<User> getTaggedUsers() {
		return mTaggedUsers;
	}

	public void setTaggedUsers(List<User> l) {
		mTaggedUsers = l;
	}

	public List<User> getLikedBy() {
		return mLikedBy;
	}

	public void setLikedBy(List<User> l) {
		mLikedBy = l;
	}

	public List<User> getRewantedBy() {
		return mRewantedBy;
	}

	public void setRewantedBy(List<User> l) {
		mRewantedBy = l;
	}

	public User getRewantFromUser() {
		return mRewantFromUser;
	}

	public void setRewantFromUser(User u) {
		mRewantFromUser = u;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.mTimestamp = timestamp;
	}

	public boolean hasDetailsLoaded() {
		return mHasDetailsLoaded;
	}

	public void setHasDetailsLoaded(boolean loaded) {
		this.mHasDetailsLoaded = loaded;
	}

	public boolean hasLocation() {
		return mHasLocation;
	}

	public void setHasLocation(boolean hasLocation) {
		mHasLocation = hasLocation;
	}

	public void setDeleted(boolean deleted) {
		this.mIsDeleted = deleted;
	}

	/**
	 * Only the deleted flag is consulted, so setDeleted(true) hides the want and setDeleted(false)
	 * shows it again.
	 */
	public boolean showInUi() {
		return !mIsDeleted;
	}
}
