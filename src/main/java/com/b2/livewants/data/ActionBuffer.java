package com.b2.livewants.data;

import android.content.Context;
import android.widget.Toast;

import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.ui.loader.DataLoaderAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class buffers generated actions when the user is not logged in. If the user logs in later,
 * the actions are then posted to the server. This feature allows people to do certain activities
 * (like liking an item) when they are not logged in, and the actions become valid as soon as they
 * log in.
 * 
 */
public class ActionBuffer {
	private static ActionBuffer sInstance;
	private Context mCtx;
	private HashMap<String, Want> mLikes = new HashMap<String, Want>();
	private HashMap<String, Want> mRewants = new HashMap<String, Want>();

	private ActionBuffer(final Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Gets the singleton instance of the ActionBuffer class. If there is no instance yet, one is
	 * created.
	 * 
	 * @param ctx the context from which to initialize a new ActionBuffer.
	 * @return the singleton instance;
	 */
	public synchronized static ActionBuffer getInstance(final Context ctx) {
		if (sInstance == null) {
			// The application context is stored so the singleton never holds on to an Activity
			// that has since been destroyed.
			sInstance = new ActionBuffer(ctx.getApplicationContext());
		}

		return sInstance;
	}

	/**
	 * Likes or unlikes a Want.
	 * 
	 * @param w the Want to like/unlike
	 * @param like the status of "like" the user should have
	 */
	public void like(final Want w, final boolean like) {
		// The count is adjusted locally so the UI reflects the like straight away, before anything
		// reaches the server.
		int lc = w.getLikesCount();
		String msg;

		if (like) {
			lc++;
			mLikes.put(w.getId(), w);
			msg = "Like will be valid as soon as you have logged in";
		} else {
			lc--;
			mLikes.remove(w.getId());
			msg = "Like removed";
		}

		w.setLike(like);
		w.setLikesCount(lc);

		Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
	}

	public void rewant(final Want w) {
		String msg;

		// Calling rewant twice on the same Want toggles it, so a second call cancels the buffered
		// rewant.
		if (mRewants.containsKey(w.getId())) {
			mRewants.remove(w.getId());
			msg = "Rewant removed";
		} else {
			mRewants.put(w.getId(), w);
			msg = "Rewant will be valid as soon as you have logged in";
		}

		Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks whether there are actions that need to be posted to the server.
	 * 
	 * @return true if there is work, false otherwise
	 */
	public boolean hasWorkToDo() {
		return mLikes.size() > 0 || mRewants.size() > 0;
	}

	/**
	 * Posts all the buffered actions to the server. Should be called after the UI thread logs the
	 * user in.
	 * 
	 * @param ctx the context used to access the server, set up an AsyncTask, and show error
	 *        messages.
	 */
	public void doWork(final Context ctx) {
		ActionBufferAsyncTask task = new ActionBufferAsyncTask(ctx, LiveWantsServer.getInstance(ctx));
		task.execute();
	}

	private class ActionBufferAsyncTask extends DataLoaderAsyncTask {
		private LiveWantsServer server;

		public ActionBufferAsyncTask(final Context ctx, final LiveWantsServer server) {
			super(ctx);
			this.server = server;
			// This runs in the background after login, so failures are not shown to the user;
			// whatever is left in the buffers can be posted on a later call.
			doNotShowErrors();
		}

		@Override
		protected void doInSaveBackground() throws Exception {
			// Do likes first
			List<Want> likes = new ArrayList<Want>(mLikes.values());
			for (Want w : likes) {
				server.likeWant(w, true);
				mLikes.remove(w.getId());
			}

			// Then do rewants
			List<WantList> lists = server.getMyWantLists();
			if (lists.size() <= 0) {
				// Rewants need a list to go into; the buffered rewants are kept
				throw new Exception("No WantLists received");
			}

			List<Want> rewants = new ArrayList<Want>(mRewants.values());
			for (Want w : rewants) {
				// Every buffered rewant goes into the first list the server returns.
				server.rewant(w, lists.get(0));
				mRewants.remove(w.getId());
			}
		}

		@Override
		protected void onNoExceptionPostExecute() {
			// nothing to do
		}
	}
}
