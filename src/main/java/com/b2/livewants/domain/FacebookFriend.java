/*
 * Holds one friend entry: a Facebook uid, a display name, a picture URL and a flag telling whether
 * that friend also uses the app; natural ordering compares names only.
 */
package com.b2.livewants.domain;

/**
 * A Facebook friend of the user, who may already use the app; friends sort by name.
 */
public class FacebookFriend implements Comparable<FacebookFriend> {

	private String mFbUid;
	private String mName;
	private String mImageUrl;
	private boolean mLiveWantsUser;

	public String getFbUid() {
		return mFbUid;
	}

	public void setFbUid(String fbUid) {
		mFbUid = fbUid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public boolean isLiveWantsUser() {
		return mLiveWantsUser;
	}

	public void setLiveWantsUser(boolean liveWantsUser) {
		mLiveWantsUser = liveWantsUser;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(FacebookFriend other) {
		// String.valueOf turns a null name into the text "null", so a nameless friend sorts as if
		// named that instead of throwing; because case is ignored, "anna" comes before "Bob".
		return String.valueOf(mName).compareToIgnoreCase(String.valueOf(other.mName));
	}
}
