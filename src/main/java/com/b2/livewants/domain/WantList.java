/*
 * Mutable holder for a want list: id, name, URL, creation date, the Category it belongs to, the
 * owning User and an optional cover Image. Linked objects are kept as references, so several lists
 * can share one Category or User instance.
 */
package com.b2.livewants.domain;

import java.util.Date;

/**
 * A named list of wants owned by a user, in a category; shown by its name.
 */
public class WantList extends BaseDomainObject<WantList> {

	private String mId;
	private String mName;
	private String mUrl;
	private Date mCreated;
	private Category mCategory;
	private User mUser;
	private Image mImage;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public Date getCreated() {
		return mCreated;
	}

	public void setCreated(Date created) {
		// The Date is kept by reference, so changing the caller's Date object later also changes
		// this list's creation date.
		mCreated = created;
	}

	public Category getCategory() {
		return mCategory;
	}

	public void setCategory(Category category) {
		mCategory = category;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public Image getImage() {
		return mImage;
	}

	public void setImage(Image image) {
		mImage = image;
	}

	@Override
	public String toString() {
		// Returns null while no name is set.
		return getName();
	}
}
