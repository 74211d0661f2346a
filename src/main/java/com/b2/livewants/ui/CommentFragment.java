/*
 * Shows the comments of one want and lets the user post a new one. create stores only the want id;
 * onCreate reads that id from the saved state or the arguments and looks the want up in DataCache.
 * onCreateView either binds the comments at once or first fetches the want's details in the
 * background, with onWantDetailsLoaded finishing the binding. Posting runs SaveCommentAsyncTask,
 * which refreshes the list and clears the input when it finishes. An optional close listener is
 * told every time the fragment stops.
 */
package com.b2.livewants.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.ui.adapter.CommentAdapter;
import com.b2.livewants.ui.adapter.CommentAdapter.OnUserClickedListener;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;
import com.b2.livewants.ui.loader.WantDetailsLoaderAsyncTask;
import com.b2.livewants.ui.loader.WantDetailsLoaderAsyncTask.OnWantDetailsLoadedListener;
import com.b2.livewants.ui.util.UiHelper;
import com.flurry.android.FlurryAgent;

public class CommentFragment extends BaseFragment implements OnClickListener, OnWantDetailsLoadedListener {
	/**
	 * The same key is used for the arguments and for the saved state, so onCreate can read the id
	 * from either one.
	 */
	private static final String ARGUMENT_WANT_ID = "want_id";
	
	private static final String TAG = CommentFragment.class.getSimpleName();
	
	private String mWantId;
    private Want mWant;
    private View mRootView;
    private EditText mCommentTextView;
    private CommentAdapter mAdapter;
    private OnFragmentCloseListner mListener;
		
	/**
	 * Only the id travels in the bundle, so the want must be in DataCache by the time onCreate
	 * runs.
	 */
	public static CommentFragment create(Want w) {
		CommentFragment fr = new CommentFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_WANT_ID, w.getId());
		fr.setArguments(args);
		return fr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the arguments; onSaveInstanceState writes the id under
		// the same key.
		Bundle args = savedInstanceState;
    	if(args == null) {
    		Log.d(TAG, "Using arguments for parameters");
    		args = getArguments();
    	} else {
    		Log.d(TAG, "Using savededInstanceState for parameters");
    	}
    	
    	mWantId = args.getString(ARGUMENT_WANT_ID);
    	mWant = DataCache.getInstance().getWant(mWantId);
    }
	
	@Override
	public void onStop() {
		super.onStop();
		if(mListener != null) {
			mListener.onClose();
		}
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARGUMENT_WANT_ID, mWant.getId());
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.comment_screen, container, false);
        mCommentTextView = (EditText) mRootView.findViewById(R.id.text);
        mRootView.findViewById(R.id.ok).setOnClickListener(this);
        
        // If the details are not loaded yet, the loader later calls onWantDetailsLoaded, which
        // calls setWant; until then the list has no adapter.
        if(!mWant.hasDetailsLoaded()) {
        	loadWantDetails();
        } else {
        	setWant(mWant);
        }
       
		return mRootView;
	}

	private void loadWantDetails() {
		new WantDetailsLoaderAsyncTask(getContext(), mWant, this).execute();
	}
	
	public void setOnFragmentCloseListener(OnFragmentCloseListner l) {
		mListener = l;
	}
    
	private void setWant(Want w) {
		mWant = w;
		// Tapping a user in a comment row opens that user's profile through the host's fragment
		// stack.
		mAdapter = new CommentAdapter(getContext(), mWant.getComments(), new OnUserClickedListener() {

			@Override
			public void onUserClicked(User u) {				
				UserProfileFragment fr = UserProfileFragment.create(u);
				getParentActivity().showFragment(fr);
			}
		});
		ListView lv = (ListView) mRootView.findViewById(android.R.id.list);
		lv.setAdapter(mAdapter);
	}
	
	private void addComment() {
		 String text = mCommentTextView.getText().toString();
		 // Only length is checked, so a comment made only of spaces is still sent.
		 if(text.length() > 0) {
			 Comment c = new Comment();
			 c.setText(text);
			 new SaveCommentAsyncTask(getContext(), mWant, c).execute();
		 } else {
			 Toast.makeText(getContext(), "Please enter a comment", Toast.LENGTH_SHORT).show();
		 }
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok: 
			addComment();
		}
        
	}

	@Override
	public void onWantDetailsLoaded(Want w) {
		setWant(w);
	}
	
	/**
	 * Inner class so that its completion step can reach the fragment's adapter and input field.
	 * The save itself runs in doInSaveBackground.
	 */
	private class SaveCommentAsyncTask extends DataLoaderAsyncTask {
		private LiveWantsServer server;
		private Want want;
		private Comment comment;
		private Context mCtx;
	
		public SaveCommentAsyncTask(Context ctx, Want w, Comment c) {
			super(ctx, "Saving comment", "Please wait...");
			mCtx = ctx;
			server = LiveWantsServer.getInstance(ctx);
			want = w;
			comment = c;
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			server.saveComment(want, comment);
		}

		@Override
		protected void onNoExceptionPostExecute() {
			// The adapter is only notified, not rebuilt, so it redraws from the same comments list
			// it was given in setWant.
			mAdapter.notifyDataSetChanged();
			FlurryAgent.logEvent("want_comment");
			// Clears the input and closes the keyboard so the next comment starts empty.
			mCommentTextView.setText(null);
			UiHelper.closeKeyboard(mCtx, mCommentTextView);
		}
	}
	
	public interface OnFragmentCloseListner {
		public void onClose();
	}

	/**
	 * Called when loading the details reports the want as deleted: a toast is shown and this
	 * screen is popped off the stack.
	 */
	@Override
	public void onWantDeleted() {
		Toast.makeText(getContext(), R.string.want_deleted_error_message, Toast.LENGTH_SHORT).show();
		popTopFragment();
	}
}
