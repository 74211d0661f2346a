/*
 * List-based counterpart of BaseFragment: on attach it requires a MainScreenActivity host, caches
 * its action button and always hides that button, and on start it logs a Flurry page view and an
 * event named after the concrete class.
 */
package com.b2.livewants.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class BaseListFragment extends ListFragment {
	private MainScreenActivity mParentActivity;
	private ImageView mActionButton;
	
	
	public BaseListFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host of any other type fails this cast and gets a ClassCastException naming this
			// fragment.
			mParentActivity = (MainScreenActivity) activity;
			mActionButton = mParentActivity.getActionButton();
			mParentActivity.hideActionButton();
		} catch(ClassCastException e) {
			throw new ClassCastException(getClass().getSimpleName() + " needs to be opened by MainScreenActivity");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}
	


	
	protected MainScreenActivity getParentActivity() {
		return mParentActivity;
	}
	
	protected Context getContext() {
		return mParentActivity;
	}
	
	protected ImageView getActionButton() {
		return mActionButton;
	}
}
