// Stand-in for the SlidingMenu library's SlidingMenu: the content ("above") view lies over the menu
// ("behind") view and slides right to show it, leaving the behind offset of the content in sight.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private final int mMarginWidth;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private float mScrollScale;
	private Drawable mShadow;
	private int mShadowWidth;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private boolean mBehindShowing;
	private OnOpenListener mOpenListener;
	private float mDownX;
	private float mDownY;
	private float mDownOpenX;
	private boolean mCanDrag;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
		mBehind.setVisibility(INVISIBLE);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
		setOpenX(mBehindShowing ? getOpenWidth() : 0);
	}

	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getDrawable(resId);
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public boolean isBehindShowing() {
		return mBehindShowing;
	}

	public void toggle() {
		if (mBehindShowing) {
			showAbove();
		} else {
			showBehind();
		}
	}

	/**
	 * Unlike the library, which scrolls the content aside with an animation, this moves the
	 * content at once.
	 */
	public void showBehind() {
		boolean opening = !mBehindShowing;
		mBehindShowing = true;
		setOpenX(getOpenWidth());
		if (opening && mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	public void showAbove() {
		mBehindShowing = false;
		setOpenX(0);
	}

	private int getOpenWidth() {
		return Math.max(getWidth() - mBehindOffset, 0);
	}

	/**
	 * Moves the content x pixels right and the menu, its fade and the shadow with it.
	 */
	private void setOpenX(float x) {
		float openWidth = getOpenWidth();
		float fraction = openWidth > 0 ? x / openWidth : (mBehindShowing ? 1 : 0);
		mAbove.setTranslationX(x);
		mBehind.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
		mBehind.setTranslationX((x - openWidth) * mScrollScale);
		// The library fades the menu by drawing black over it; here the menu view's own alpha is
		// lowered instead.
		mBehind.setAlpha(mFadeEnabled ? 1 - mFadeDegree * (1 - fraction) : 1);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth() - mBehindOffset, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOpenX(mBehindShowing ? getOpenWidth() : 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mAbove.getTranslationX();
		if (mShadow != null && left > 0) {
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOpenX = mAbove.getTranslationX();
			mDragging = false;
			// an open menu takes every touch on the content still in sight; a closed one opens
			// from the margin or anywhere, as the touch mode says
			mCanDrag = mBehindShowing ? mDownX >= mDownOpenX
					: mTouchModeAbove == TOUCHMODE_FULLSCREEN || (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMarginWidth);
			return mBehindShowing && mCanDrag;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			mDragging = mCanDrag && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (mBehindShowing || dx > 0);
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mCanDrag) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging || Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				setOpenX(Math.min(Math.max(mDownOpenX + ev.getX() - mDownX, 0), getOpenWidth()));
			}
			break;
		// Unlike the library, the speed of a fling is not weighed; only where the content lies on
		// release picks the side.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// a tap on the open menu's content closes it, a drag settles on the nearer side
			if (mDragging && mAbove.getTranslationX() > getOpenWidth() / 2) {
				showBehind();
			} else {
				showAbove();
			}
			mDragging = false;
			break;
		}
		return true;
	}

	public interface OnOpenListener {
		public void onOpen();
	}
}
