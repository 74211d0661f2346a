package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.b2.livewants.AppTest;
import com.b2.livewants.R;
import com.b2.livewants.data.LiveWantsServer;
import com.b2.livewants.data.queries.AbstractListServerQuery;
import com.b2.livewants.data.queries.GetWantListWantsQuery;
import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;

import java.util.List;

import org.robolectric.Robolectric;

/** What the start flow and main screen tests share: wants put on the server, and finding views the way a user sees them. */
abstract class ActivityFlowTest extends AppTest {

	/** Puts a want of the user into the user's first list on the server. */
	protected Want postWant(User u, String text) throws Exception {
		// This leaves the shared server's user set to u for every later call.
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		s.setUser(u);
		Want w = new Want();
		w.setText(text);
		// Assumes the user already has at least one list.
		w.setWantList(s.getUserWantLists(u).get(0));
		return s.saveOrCreateWant(w, null);
	}

	/** Forgets what setting up the server left in the app's singletons, as a fresh start of the app. */
	protected void restartApp() throws Exception {
		startServerAndResetApp();
	}

	/** The want, as the server shows it to the user. */
	protected Want onServer(Want w, User as) throws Exception {
		// Fetched by URL alone, so the result is a fresh copy as that user sees it; this also
		// switches the server's user.
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		s.setUser(as);
		Want r = new Want();
		r.setUrl(w.getUrl());
		return s.getWant(r);
	}

	/** The wants of the list, read through the app's query. */
	protected List<Want> wantsOf(WantList l) throws Exception {
		final GetWantListWantsQuery q = new GetWantListWantsQuery(ctx, l.getId());
		final boolean[] done = new boolean[1];
		q.setOnResultLisener(new AbstractListServerQuery.OnResultListener<Want>() {
			public void onResult(AbstractListServerQuery<Want> query, PagedResult<Want> result) {
				done[0] = true;
			}

			public void onError(Exception e) {
				// An error fails the test at once, rather than leaving waitFor to time out.
				throw new AssertionError(e);
			}
		});
		q.execute();
		waitFor("wants of " + l.getName(), () -> done[0]);
		// Only the first page is loaded.
		return q.getList();
	}

	/** The row of the list that shows the text, once it is there. */
	protected static View row(final AbsListView lv, final String text) throws Exception {
		final View[] found = new View[1];
		waitFor("row " + text, () -> {
			// The list is laid out again on every poll, because its rows arrive later; if several
			// rows match, the last one wins.
			for (int i = 0; i < layout(lv); i++) {
				if (shows(lv.getChildAt(i), text)) {
					found[0] = lv.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static View firstRow(final AbsListView lv) throws Exception {
		waitFor("a row", () -> layout(lv) > 0);
		return lv.getChildAt(0);
	}

	private static int layout(AbsListView lv) {
		// An AbsListView creates child views only during layout. A fixed 480 by 4000 size makes it
		// build as many rows as fit in 4000 pixels.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildCount();
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView) {
			// This needs the whole text to match, not a part of it.
			return ((TextView) v).getText().toString().equals(text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static void clickRow(AbsListView lv, View row) {
		int p = lv.getPositionForView(row);
		// performItemClick returns true only when an item click listener is set, so this also
		// checks that the list reacts.
		assertTrue(lv.performItemClick(row, p, lv.getItemIdAtPosition(p)));
	}

	protected static String textIn(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static Fragment shown(FragmentActivity a, int container) {
		// Runs the pending main-thread work, such as fragment transactions, before looking.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(container);
	}

	/** The view of the fragment on top in the container. */
	protected static View top(FragmentActivity a, int container) {
		ViewGroup c = (ViewGroup) shown(a, container).getActivity().findViewById(container);
		// The last child is drawn on top.
		return c.getChildAt(c.getChildCount() - 1);
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The activity the given one started, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist.
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
