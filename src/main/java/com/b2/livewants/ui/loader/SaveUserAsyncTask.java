/*
 * Saves a user to the server in one of two modes, chosen by which constructor is used: a profile
 * save, which can carry an image and an original user object, or a password change. The server
 * work runs in the background hook. The success and failure hooks then report to an optional
 * OnUserSavedListener, which must be set before the task finishes to receive anything.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.User;

import java.io.File;

public class SaveUserAsyncTask extends DataLoaderAsyncTask {

	private LiveWantsServer server;
	private User user;
	private String pwd;
	private User originalUser;
	private File img;	
	private OnUserSavedListener mListener;
	
	
	
	/**
	 * Profile mode: pwd stays null, so saveUser receives a null password together with the
	 * optional image file.
	 */
	public SaveUserAsyncTask(Context ctx, User u, User original, File img) {
		super(ctx, "Saving User", "Please wait...");
		server = LiveWantsServer.getInstance(ctx);
		this.user = u;
		this.originalUser = original;	
		this.img = img;
	}
	
	
	
	/**
	 * Password mode: originalUser and img stay null, so saveUser gets no image and the copy step
	 * after it is skipped.
	 */
	public SaveUserAsyncTask(Context ctx, User u, String pwd) {
		super(ctx, "Changing password", "Please wait...");
		server = LiveWantsServer.getInstance(ctx);
		this.user = u;
		this.pwd = pwd;
	}



	/**
	 * The listener is optional; each callback below checks it for null first.
	 */
	public void setOnUserSavedListener(OnUserSavedListener l) { mListener = l; }
	
	
	@Override
	protected void doInSaveBackground() throws Exception {		
		server.saveUser(this.user, this.pwd, img);
		// The copy runs only after saveUser returns, so the original is left untouched if the save
		// throws; the original stays the server's user.
		if(originalUser != null && originalUser != this.user) server.setUser(this.user.copy(originalUser));
	}
	

	@Override
	protected void onNoExceptionPostExecute() {		
		if(mListener != null) mListener.onUserSaved();
	}
	
	@Override
	protected void onExceptionPostExecute(Exception exp) {
		// The error passed on comes from getException(), not from the exp argument.
		if(mListener != null) mListener.onUserSaveError(getException());
	}
	
	public interface OnUserSavedListener {
		void onUserSaved();  
		void onUserSaveError(Exception e);
		void onCancel();
		
	}
	
}
