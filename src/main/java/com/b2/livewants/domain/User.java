/*
 * A user's profile, login token, social counts and client flags. Identity rests on mId: equals
 * compares ids only. The has/is helpers treat a null or empty string as absent. Through
 * BaseDomainObject a user can be copied field by field. That copy relies on the public no-argument
 * constructor and assigns every field declared here, sharing the Date and strings with the source.
 */
package com.b2.livewants.domain;

import java.util.Date;

public class User extends BaseDomainObject<User> {

	/**
	 * The two directions of a follow relation.
	 */
	public enum RelationType {
		FOLLOWERS, FOLLOWING
	}

	private String mId;
	private String mUrl;
	private String mUsername;
	/**
	 * A non-empty value is what isLoggenIn tests.
	 */
	private String mToken;
	private String mFbUid;
	private String mName;
	private String mEmail;
	private String mHometown;
	private String mPictureUrl;
	private String mWebsite;
	private Date mBirthday;
	private String mBio;
	private String mGender;

	private boolean mFollowing;
	private boolean mUseNewServer;
	/**
	 * Plain values set from outside; nothing here keeps them in step with any list.
	 */
	private int mFollowingCount;
	private int mFollowersCount;

	private int mUnreadMessagesCount;
	private int mNotificationsCount;

	private boolean mHasFinishedTutorial;

	/**
	 * Defaults: not following, not on the new server, tutorial marked finished. All counts start
	 * at 0 and every string and the birthday start null.
	 */
	public User() {
		mFollowing = false;
		mUseNewServer = false;
		mHasFinishedTutorial = true;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getFbUid() {
		return mFbUid;
	}

	public void setFbUid(String fbUid) {
		this.mFbUid = fbUid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getHometown() {
		return mHometown;
	}

	public void setHometown(String hometown) {
		this.mHometown = hometown;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.mPictureUrl = pictureUrl;
	}

	public int getFollowingCount() {
		return mFollowingCount;
	}

	public void setFollowingCount(int followingCount) {
		this.mFollowingCount = followingCount;
	}

	public int getFollowersCount() {
		return mFollowersCount;
	}

	public void setFollowersCount(int followersCount) {
		this.mFollowersCount = followersCount;
	}

	public int getUnreadMessagesCount() {
		return mUnreadMessagesCount;
	}

	public void setUnreadMessagesCount(int unreadMessageCount) {
		this.mUnreadMessagesCount = unreadMessageCount;
	}

	public int getNotificationsCount() {
		return mNotificationsCount;
	}

	public void setNotificationsCount(int notificationCount) {
		this.mNotificationsCount = notificationCount;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public void setBirthday(Date birthday) {
		this.mBirthday = birthday;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String website) {
		this.mWebsite = website;
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String bio) {
		this.mBio = bio;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		this.mGender = gender;
	}

	public void setFollowing(boolean following) {
		this.mFollowing = following;
	}

	public boolean usesNewServer() {
		return mUseNewServer;
	}

	public void setUsesNewServer(boolean u) {
		mUseNewServer = u;
	}

	public boolean isFollowing() {
		return mFollowing;
	}

	/**
	 * Logged in means a non-empty token; both null and an empty token count as logged out.
	 */
	public boolean isLoggenIn() {
		return mToken != null && mToken.length() > 0;
	}

	/**
	 * Uses the same null-or-empty test, applied to mFbUid.
	 */
	public boolean hasFacebook() {
		return mFbUid != null && mFbUid.length() > 0;
	}

	/**
	 * Uses the same null-or-empty test on mId. equals needs this to be true for the receiving
	 * user.
	 */
	public boolean hasLivewantsId() {
		return mId != null && mId.length() > 0;
	}

	public boolean hasFinishedTutorial() {
		return mHasFinishedTutorial;
	}

	public void setHasFinishedTutorial(boolean finished) {
		this.mHasFinishedTutorial = finished;
	}

	/**
	 * Only the id is compared, so two objects with different names but the same id are equal. This
	 * user's mId must be non-null, otherwise a NullPointerException is thrown. A null or non-User
	 * argument gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null && o instanceof User) {
			User other = (User) o;
			result = mId.equals(other.mId);
		}

		return result;
	}

	@Override
	public String toString() {
		return mUsername;
	}
}
