/*
 * Marks one private message as read on the server in the background, without a loading dialog;
 * success needs no UI update.
 */
package com.b2.livewants.ui.loader;

import android.content.Context;

import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.domain.PrivateMessage;

public class ReadMessageAsyncTask extends DataLoaderAsyncTask {

	private PrivateMessage message;
	private LiveWantsServer server;
	
	public ReadMessageAsyncTask(Context ctx, PrivateMessage msg) {
		super(ctx);
		message = msg;
		server = LiveWantsServer.getInstance(ctx);
	}

	@Override
	protected void doInSaveBackground() throws Exception {
		server.setMessageRead(message);
	}

	@Override
	protected void onNoExceptionPostExecute() {
	}

}
