/*
 * setChecked and toggle change one flag and call refreshDrawableState; Android then calls
 * onCreateDrawableState again, which adds state_checked when the flag is set, so a state-list
 * background switches its look.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

/**
 * A Button that keeps a checked state and shows it through the android:state_checked drawable
 * state.
 */
public class CheckableButton extends Button implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Equal values are skipped, so setting the same state twice does not refresh the
		// drawables.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved because mergeDrawableStates writes into the array's free
		// space; without it, adding state_checked would not fit.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
