/*
 * Shows each of several one-time instruction screens, or a one-time toast, the first time the
 * matching check method runs. Whether each one has been shown is kept as one bit of an int that is
 * saved to default shared preferences after every change. The single instance holds the
 * application context, so it can start activities and show toasts without holding a reference to
 * any activity. Screens requested off the main thread are re-posted to the main looper before the
 * activity starts.
 */
package com.b2.livewants.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.b2.livewants.ui.HomeFeedInstructionActivity;

public class InstructionHelper {

	/**
	 * Each flag is a distinct bit, and a set bit means the instruction has already been shown.
	 */
	private static final int HOMEFEED_FLAG = 0x10000;	
	private static final int POST1_FLAG = 	 0x1000;	
	private static final int POST2_FLAG = 	  0x100;
	private static final int FIRST_POST_FLAG = 0x10;
	private static final int DETAIL_FLAG =	   0x1;
	
	private static final String PREF_INSTRUCTION_STATUS = "INSTRUCTION_STATUS";
	
	private static InstructionHelper sInstance;
		
	public static InstructionHelper getInstance (Context ctx){
		if(sInstance == null){
			sInstance = new InstructionHelper(ctx.getApplicationContext());
		}		
		return sInstance;		
	}
	
	private Context mCtx;
	private int mStatus;
	
	private SharedPreferences mPrefs;    
	
	private InstructionHelper(Context ctx){
		mCtx = ctx;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// With no saved value, every bit starts set, so no instruction appears. Only
		// setNewRegistered clears the bits to enable them.
		mStatus = mPrefs.getInt(PREF_INSTRUCTION_STATUS, HOMEFEED_FLAG | POST1_FLAG | POST2_FLAG | FIRST_POST_FLAG | DETAIL_FLAG);
	}
	
	public void setNewRegistered(){
		// Clearing every bit makes each instruction and the first-post toast show once more,
		// starting with the next check.
		mStatus = 0;
		saveCurrentStatus();
	}
		
	private boolean checkFlag(int flag){
		return (mStatus & flag) != 0;
	}
	
	private void setFlat(int flag){
		mStatus |= flag;
		saveCurrentStatus();
	}	
	
	public void checkHomeFeedInstructions(){
		checkFlag(HOMEFEED_FLAG, HomeFeedInstructionActivity.INSTRUCTION_MESSAGE_HOME_FEED);
	}
	
	public void checkPostScreenInstructions(){
		// The second post screen is considered only when the first one was already shown. On the
		// first visit, bit 0x1000 is clear, so screen one shows and the bit is set. On the second
		// visit, that check returns true, so screen two shows. Later visits show nothing.
		if(checkFlag(POST1_FLAG, HomeFeedInstructionActivity.INSTRUCTION_MESSAGE_POST_WANT_ONE)){
			checkFlag(POST2_FLAG, HomeFeedInstructionActivity.INSTRUCTION_MESSAGE_POST_WANT_TWO);				
		}
	}
	
	public void checkSuccessfullPostToast(){
		// The toast shows only while the FIRST_POST bit is clear; it then sets the bit, so it
		// appears once.
		if(!checkFlag(FIRST_POST_FLAG)){
			setFlat(FIRST_POST_FLAG);	
			Toast.makeText(mCtx, "Awesome! Really live the life you Want.", Toast.LENGTH_LONG).show();				
		}
	}
	
	public void checkWantDetailInstructions(){
		checkFlag(DETAIL_FLAG, HomeFeedInstructionActivity.INSTRUCTION_MESSAGE_WANT_DETAIL);
	}
	
	// Shows the instructions once; returns true if they had already been shown.
	private boolean checkFlag(int flag,final int instructions){
		boolean result; 
		if(!checkFlag(flag)){
			setFlat(flag);			
			showInstructions(instructions);
			result = false;
		}else{
			result = true;
		}		
		return result;
	}
	
	private void showInstructions(final int what){
		// Off the main thread, the method posts itself to the main looper, and that second call
		// takes this branch.
		if(UiHelper.runsOnMainThread()){
			Intent intent = new Intent(mCtx,HomeFeedInstructionActivity.class);
			intent.putExtra(HomeFeedInstructionActivity.EXTRA_INSTRUCTION_MESSAGE, what);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(intent);
		}else{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showInstructions(what);					
				}
			});			
		}
	}
	
	private void saveCurrentStatus(){		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PREF_INSTRUCTION_STATUS, mStatus);
		// commit writes synchronously, so the flag is saved before the method returns.
		editor.commit();
	}
	
}
