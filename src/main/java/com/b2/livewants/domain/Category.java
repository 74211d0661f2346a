/*
 * Plain data holder for a category: an id, a name, an icon string and a parent Category held by
 * reference, so following getParent from any category walks up a tree of categories.
 */
package com.b2.livewants.domain;

/**
 * A want category, possibly below a parent category; shown by its name.
 */
public class Category extends BaseDomainObject<Category> {

	private String mId;
	private String mName;
	private String mIcon;
	/**
	 * Null for a top-level category; several children can point at one shared parent object.
	 */
	private Category mParent;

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

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public Category getParent() {
		return mParent;
	}

	public void setParent(Category parent) {
		mParent = parent;
	}

	@Override
	public String toString() {
		// Returns null while no name has been set.
		return getName();
	}
}
