/*
 * Holds the two URLs of one picture, full size and thumbnail, each set on its own and possibly
 * null.
 */
package com.b2.livewants.domain;

/**
 * A picture with its full-size and thumbnail URLs.
 */
public class Image extends BaseDomainObject<Image> {

	private String mImageUrl;
	private String mThumbnailUrl;

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

}
