/*
 * Walks a user through commenting on someone else's want. A comment by another user is seeded over
 * HTTP, and the want is opened from the home feed. The test waits for the detail screen and then
 * the comment screen. An empty comment must be rejected with a toast. After a real comment the
 * field clears, and back on the detail screen both the shown count and the server's want report
 * two comments, the newer one by the acting user.
 */
package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.b2.livewants.R;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentJobTest extends JobTest {

	@Test
	public void addsCommentOnServerAndRaisesCount() throws Exception {
		User owner = signUp("Olga"), lea = signUp("Lea"), me = signUp("Vic");
		String url = seedWant(owner, "A bicycle");
		// Seeded straight through the server API as lea, so the want already has one comment when
		// the screens open.
		call(lea, "POST", url + "/comments?text=Nice+one");
		final MainScreenActivity a = openMainScreen(me);
		openFromFeed(a, url);
		await(a, WantDetailFragment.class);
		waitFor("details", () -> shows(a, "Nice one"));
		click(in(a, R.id.comment));
		await(a, CommentFragment.class);
		waitFor("comments", () -> shows(a, "Nice one"));

		EditText text = ((View) in(a, R.id.ok).getParent()).findViewById(R.id.text);
		click(in(a, R.id.ok));
		assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
		text.setText("I want one too");
		click(in(a, R.id.ok));
		waitFor("my comment saved", () -> text.getText().length() == 0 && shows(a, "I want one too"));

		a.onBackPressed();
		await(a, WantDetailFragment.class);
		assertEquals("2", textIn(a, R.id.comments));
		Want w = fresh(url);
		assertEquals(2, w.getCommentsCount());
		Comment c = w.getComments().get(1);
		assertEquals("I want one too", c.getText());
		assertEquals(me.getId(), c.getUser().getId());
	}
}
