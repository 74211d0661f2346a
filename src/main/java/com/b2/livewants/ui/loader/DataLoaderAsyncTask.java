/*
 * Runs a subclass's background work in an AsyncTask, with an optional shared progress dialog and a
 * single error path. onPreExecute checks connectivity and either shows the dialog or ends the task
 * at once with a NoConnectionException. doInBackground calls doInSaveBackground and stores any
 * Exception it throws. onPostExecute closes the dialog, then calls either onNoExceptionPostExecute
 * or the error handler followed by onExceptionPostExecute.
 */
package com.b2.livewants.ui.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.b2.livewants.data.NoConnectionException;
import com.b2.livewants.ui.util.UiHelper;
import com.b2.livewants.utils.Helper;

public abstract class DataLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = DataLoaderAsyncTask.class.getSimpleName();
	
	/**
	 * Static, so all tasks share one dialog: showing a new one dismisses any still open, and a
	 * finishing task dismisses whichever dialog is stored.
	 */
	private static ProgressDialog sLoadingDialog;
	private String mLoadingTitle;
	private String mLoadingMessage;
	private Context mCtx;
	private boolean mShowLoadingDialog = false;
	private Exception mException = null;
	private boolean mShowErrors = true;
	
	public DataLoaderAsyncTask(Context ctx, String loadingTitle, String loadingMessage) {
		mCtx = ctx;
		mLoadingMessage = loadingMessage;
		mLoadingTitle = loadingTitle;
		mShowLoadingDialog = true;
	}

	public DataLoaderAsyncTask(Context ctx) {
		this(ctx, null, null);
		// Must follow the delegated call, which sets the flag to true.
		mShowLoadingDialog = false;
	}
	
	public void doNotShowErrors() {
		mShowErrors = false;
	}
	
	/**
	 * Has an effect only before execute(), because the dialog is shown in onPreExecute.
	 */
	public void doNotShowLoadingDialog() {
		mShowLoadingDialog = false;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (Helper.isConnectedToInternet(getContext())) {
			showDialog();
		} else {
			cancel(true);
			// With no connection the error path runs right away, so subclasses get the same
			// handling as for a failed request.
			mException = new NoConnectionException(null);
			onPostExecute(null);
		}
	}
	
	private void showDialog() {
		closeDialog();
		if (mShowLoadingDialog && mCtx != null) {
			sLoadingDialog = UiHelper.createProgressDialog(mCtx, mLoadingTitle, mLoadingMessage);
			sLoadingDialog.show();
		}
	}
	
	private void closeDialog() {
		if (sLoadingDialog != null) {
			try {
				sLoadingDialog.dismiss();
			} catch (Throwable thr) {
				Log.e(TAG, "closeDialog()", thr);
			}
			sLoadingDialog = null;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			doInSaveBackground();
		} catch (Exception e) {
			mException = e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		closeDialog();
		if (!hasException()) {
			onNoExceptionPostExecute();
		} else {
			Helper.handleServerException(mCtx, getException(), TAG, mShowErrors);
			onExceptionPostExecute(getException());
		}
	}
	
	public boolean hasException() {
		return mException != null;
	}
	
	public Exception getException() {
		return mException;
	}
	
	public Context getContext() {
		return mCtx;
	}
	
	/**
	 * Should save the download ResultData onto saved variable.
	 * no UI changes allowed.
	 */
	protected abstract void doInSaveBackground() throws Exception;
	
	/**
	 * Exception has been thrown, should not update the UI.
	 */
	protected void onExceptionPostExecute(Exception exp) {
		
	}

	/**
	 * No exception has been thrown, 
	 * data aggregates with saved data should be made here, shown UI should work with aggregated data.
	 */
	protected abstract void onNoExceptionPostExecute();
}
