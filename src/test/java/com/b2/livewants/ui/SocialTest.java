package com.b2.livewants.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataCache;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;


/** Helpers of the social jobs' tests: another user acting on the server, and taps on list rows. */
abstract class SocialTest extends SocialTestBase {

	/**
	 * The app's own client, shared by the app and these helpers.
	 */
	protected LiveWantsServer server() {
		return LiveWantsServer.getInstance(ctx);
	}

	/** Runs the calls as the given user through the app's client, then gives the client back to the one before. */
	protected <T> T as(User u, Callable<T> calls) throws Exception {
		// The client user is swapped, and cached user data cleared both before and after, so one
		// user's cached data is never read as the other's.
		User before = server().getUser();
		server().setUser(u);
		DataCache.getInstance().deleteUserData();
		try {
			return calls.call();
		} finally {
			DataCache.getInstance().deleteUserData();
			server().setUser(before);
		}
	}

	/** A new want in the current client user's first list. */
	protected Want post(String text, User... tagged) throws Exception {
		Want w = new Want();
		w.setText(text);
		w.setWantList(server().getMyWantLists().get(0));
		w.setTaggedUsers(Arrays.asList(tagged));
		return server().saveOrCreateWant(w, null);
	}

	/** The user as the server has it now, seen by that user. */
	protected User onServer(User u) throws Exception {
		return as(u.copy(), () -> server().updateUser());
	}

	/** Everything a list query of the app gives, read as the stored user. */
	protected static <T> List<T> load(AbstractListServerQuery<T> q) throws Exception {
		final List<List<T>> got = new ArrayList<List<T>>();
		// Only the first result is kept; an error fails the test from the query's callback.
		q.setOnResultLisener(new AbstractListServerQuery.OnResultListener<T>() {
			public void onResult(AbstractListServerQuery<T> query, PagedResult<T> result) {
				got.add(query.getList());
			}

			public void onError(Exception e) {
				throw new AssertionError(e);
			}
		});
		// With paging off, one result carries the whole list.
		q.disablePaging();
		q.execute();
		waitFor("query", () -> !got.isEmpty());
		return got.get(0);
	}

	protected static void tapRow(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The row is built by the adapter, since rows need not be laid out to be clicked.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** A tab of the profile shown now; Robolectric's TabHost keeps the tab views off the window. */
	protected static View tab(MainScreenActivity a, String name) throws Exception {
		waitFor("tabs", () -> a.findViewById(android.R.id.tabhost) != null);
		TabHost th = (TabHost) a.findViewById(android.R.id.tabhost);
		// Tabs are tagged by their shown names.
		th.setCurrentTabByTag(name);
		return th.getCurrentView();
	}

	/** The count the open menu shows in a row. */
	protected static String menuCount(MainScreenActivity a, int row) {
		View v = menu(a).getChildAt(row);
		// Null when the menu has no such row.
		return v == null ? null : ((TextView) v.findViewById(R.id.count)).getText().toString();
	}

	private static ListView menu(MainScreenActivity a) {
		return (ListView) a.findViewById(R.id.menu_list);
	}
}
