/*
 * Base class for screens hosted by MainScreenActivity, which owns the shared action bar. onAttach
 * casts the host and caches its action button, text button and spinner. Unless told otherwise, it
 * then hides every action-bar control, so each screen starts from a bare bar and turns on only
 * what it needs. onStart logs a Flurry page view and an event named after the concrete class. A
 * subclass may store its view with setView, and later onCreateView calls hand that same view back.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2.livewants.R;
import com.flurry.android.FlurryAgent;

public class BaseFragment extends Fragment {
	private ImageView mActionButton;
	private TextView mTextActionButton;
	private Spinner mActionSpinner;

	/**
	 * Read only inside onAttach, so setHideActionButton has an effect only when called before the
	 * fragment is attached.
	 */
	private boolean mHideActionButton = true;
	/**
	 * Holds the view stored by setView so that it outlives the destruction of the fragment's view;
	 * it stays null until a subclass calls setView.
	 */
	private View mView;
	
	/**
	 * Set in onAttach and null before then; only popTopFragment and setHeaderClickListener check
	 * it for null.
	 */
	private MainScreenActivity mParentActivity;
	
	public BaseFragment() {
	}

	public void setHideActionButton(boolean val) {
		mHideActionButton = val;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mParentActivity = (MainScreenActivity) activity;
			mActionButton = mParentActivity.getActionButton();
			mTextActionButton = mParentActivity.getTextActionButton();
			mActionSpinner = mParentActivity.getActionSpinner();
			
			if(mHideActionButton) {
				hideActionBarButtons();
			}
		} catch (ClassCastException e) {
			// Rethrown with the concrete class name, e.g. "CommentFragment needs to be opened by
			// MainScreenActivity".
			throw new ClassCastException(getClass().getSimpleName() + " needs to be opened by MainScreenActivity");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}


	/**
	 * A View can have only one parent, so the stored view is first removed from its old container
	 * before it is returned for reuse. Returns null when setView was never called.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v= null;
		if(mView != null) {
			ViewParent p = mView.getParent();
			if(p instanceof ViewGroup) {
				ViewGroup pg = (ViewGroup) p;
				pg.removeView(mView);
			}
			v = mView;		
		}
		return v;
	}

	protected void setView(View v) {
		 mView = v;
	}
	
	/**
	 * Returns only the view passed to setView, not the one the framework got from onCreateView, so
	 * subclasses that never call setView get null here.
	 */
	public View getView() {
		return mView;
	}
	
	protected MainScreenActivity getParentActivity() {
		return mParentActivity;
	}
	
	protected void popTopFragment() {
		if(mParentActivity != null) {
			mParentActivity.popTopFragment();
		}
	}
	
	protected Context getContext() {
		return mParentActivity;
	}
	
	protected ImageView getActionButton() {
		return mActionButton;
	}
	
	protected TextView getTextActionButton() {
		return mTextActionButton;
	}
	
	protected Spinner getActionSpinner() {
		return mActionSpinner;
	}
	
	protected void hideActionSpinner() {
		mParentActivity.hideActionSpinner();
	}
	
	protected void showActionProgress() {
		mParentActivity.setActionProgressVisibility(View.VISIBLE);
	}
	
	protected void hideActionProgress() {
		mParentActivity.setActionProgressVisibility(View.GONE);
	}
	
	protected void setActionTitle(int resId) {
		setActionTitle(mParentActivity.getString(resId));
	}
	
	/**
	 * Does nothing if the host has no title view; otherwise the title is also made visible,
	 * because hideActionBarButtons hides it.
	 */
	protected void setActionTitle(String title) {
		TextView tv = mParentActivity.getActionTitle();
		if(tv != null) {
			tv.setText(title);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setHeaderClickListener(OnClickListener l) {
		Activity act = getParentActivity();
		if(act != null) {
			// The listener is put on the host's action-bar background view, so a tap anywhere on
			// the header fires it.
			View v = act.findViewById(R.id.action_bar_background);
			v.setOnClickListener(l);	
		}
	}
	
	protected void showActionDivider() {
		mParentActivity.getActionDivider().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears every shared control. A subclass then turns each one back on itself, as
	 * DiscoverFragment does with the spinner.
	 */
	protected void hideActionBarButtons() {
		mParentActivity.hideActionButton();
		mParentActivity.hideTextActionButton();
		mParentActivity.hideActionDivier();
		mParentActivity.hideActionTitle();
		hideActionSpinner();
		hideActionProgress();
	}
}
