package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import com.b2.livewants.utils.AppSettings;

import org.junit.Before;
import org.robolectric.Robolectric;

/** What the job tests share: wants put on the server, and finding views the way a user sees them. */
abstract class JobTestBase extends AppTest {

	@Before
	public void primeSettings() {
		// in the app the server client is first made with an activity, which AppSettings needs
		AppSettings.getInstance(Robolectric.buildActivity(Activity.class).create().get());
	}

	/** Puts a want of the user into the user's first list on the server. */
	protected Want postWant(User u, String text) throws Exception {
		LiveWantsServer s = LiveWantsServer.getInstance(ctx);
		s.setUser(u);
		Want w = new Want();
		w.setText(text);
		w.setWantList(s.getUserWantLists(u).get(0));
		return s.saveOrCreateWant(w, null);
	}

	/** Forgets what setting up the server left in the app's singletons, as a fresh start of the app. */
	protected void restartApp() throws Exception {
		startServerAndResetApp();
		primeSettings();
	}

	/** The want, as the server shows it to the user. */
	protected Want onServer(Want w, User as) throws Exception {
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
				throw new AssertionError(e);
			}
		});
		q.execute();
		waitFor("wants of " + l.getName(), () -> done[0]);
		return q.getList();
	}

	/** The row of the list that shows the want text. */
	protected static View row(final ListView lv, final String text) throws Exception {
		final View[] found = new View[1];
		waitFor("row " + text, () -> {
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 4000);
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.text);
				if (t != null && t.getText().toString().equals(text)) {
					found[0] = lv.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static View top(FragmentActivity a, int container) {
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(container).getView();
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The activity the given one started, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
