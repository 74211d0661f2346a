/*
 * A menu entry made of an int image value, a label, an optional count and an action callback;
 * execute runs the callback.
 */
package com.b2.livewants.domain;

public class MenuItem {

	public interface MenuItemExecutor {
		public void execute();
	}

	private int mImage;
	private String mText;
	private int mCount;
	private MenuItemExecutor mExecutor;

	private boolean mShowCount;

	/**
	 * Delegates with a count of 0, then hides the count, so showCount is false only for items
	 * built through this constructor.
	 */
	public MenuItem(int image, String text, MenuItemExecutor executor) {
		this(image, text, 0, executor);
		mShowCount = false;
	}

	public MenuItem(int image, String text, int count, MenuItemExecutor executor) {
		mImage = image;
		mText = text;
		mCount = count;
		mExecutor = executor;
		mShowCount = true;
	}

	public int getImage() {
		return mImage;
	}

	public String getText() {
		return mText;
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * The executor must be non-null here, or this throws NullPointerException.
	 */
	public void execute() {
		mExecutor.execute();
	}

	public boolean showCount() {
		return mShowCount;
	}
}
