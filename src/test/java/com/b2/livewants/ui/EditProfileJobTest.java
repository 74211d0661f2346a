package com.b2.livewants.ui;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2.livewants.R;
import com.b2.livewants.data.DataStore;
import com.b2.livewants.data.DataSynchronizer;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.utils.Helper;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditProfileJobTest extends SocialTest {

	@Test
	public void profileEditsAndNewPasswordAreSaved() throws Exception {
		final User anna = signUp("anna"), bob = signUp("bob");
		final MainScreenActivity a = openMainScreen(anna);
		click(a.findViewById(R.id.profile_layout));
		await(a, UserProfileFragment.class);
		click(a.findViewById(R.id.action_image));
		// The editor replaces the profile view in the same container.
		waitFor("editor", () -> a.getSupportFragmentManager().findFragmentById(R.id.user_profile_fragment) instanceof UserProfileEditFragment);
		// Gender entry 1 is expected to save as "Female", as the checks below show.
		View form = tab(a, "Profile");
		((TextView) form.findViewById(R.id.name)).setText("Anna Berger");
		((TextView) form.findViewById(R.id.hometown)).setText("Bremen");
		((Spinner) form.findViewById(R.id.gender)).setSelection(1);
		((TextView) form.findViewById(R.id.website)).setText("http://anna.example.com");
		((TextView) form.findViewById(R.id.bio)).setText("Likes bikes");
		click(form.findViewById(R.id.birthday));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getDatePicker().updateDate(1990, Calendar.MAY, 17);
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		final TextView birthday = (TextView) form.findViewById(R.id.birthday);
		// The dialog shows the date as "May 17 1990"; it is stored and served as 1990-05-17.
		waitFor("birthday", () -> birthday.getText().toString().equals("May 17 1990"));
		click(form.findViewById(R.id.save));
		waitFor("saved", () -> "Anna Berger".equals(text(a, R.id.name)));
		assertEquals("Anna Berger", text(a, R.id.profile_name));
		// Both the locally stored user and the server's copy must carry every change; username and
		// email must stay as they were.
		User stored = DataStore.getInstance(ctx).getUser(), served = onServer(anna);
		for (User u : new User[] { stored, served }) {
			assertEquals("Anna Berger", u.getName());
			assertEquals("Bremen", u.getHometown());
			assertEquals("Female", u.getGender());
			assertEquals("1990-05-17", Helper.formatDate(u.getBirthday()));
			assertEquals("http://anna.example.com", u.getWebsite());
			assertEquals("Likes bikes", u.getBio());
			assertEquals(anna.getUsername(), u.getUsername());
			assertEquals(anna.getEmail(), u.getEmail());
		}
		// the stored user goes on following the server: the menu's count after the next sync
		as(bob, () -> server().sendMessage(new PrivateMessage(null, null, Arrays.asList(anna), "Hi", "Nice bio")));
		// Starts a sync at once instead of waiting for the next scheduled one.
		DataSynchronizer.getInstance(a).startSynchronizing();
		waitFor("synced", () -> DataStore.getInstance(ctx).getUser().getUnreadMessagesCount() == 1);
		a.toggle();
		waitFor("menu count", () -> "1".equals(menuCount(a, 3)));
		click(a.findViewById(R.id.action_image));
		View login = tab(a, "Login Info");
		((TextView) login.findViewById(R.id.password)).setText("newsecret");
		((TextView) login.findViewById(R.id.password2)).setText("newsecret");
		click(login.findViewById(R.id.change));
		// Confirms the dialog that asks before the password changes.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
		waitFor("password saved", () -> a.getSupportFragmentManager().findFragmentById(R.id.user_profile_fragment) instanceof UserProfileInfoFragment);
		as(anna, () -> server().login(anna.getUsername(), "newsecret"));
	}

	@Test
	public void nothingIsSentWithoutAChangeOrAValidPassword() throws Exception {
		final User anna = signUp("anna");
		final MainScreenActivity a = openMainScreen(anna);
		click(a.findViewById(R.id.profile_layout));
		await(a, UserProfileFragment.class);
		click(a.findViewById(R.id.action_image));
		click(tab(a, "Profile").findViewById(R.id.save));
		// A save without any edit shows only "No changes" and sends nothing.
		assertEquals("No changes", ShadowToast.getTextOfLatestToast());
		View login = tab(a, "Login Info");
		TextView error = (TextView) login.findViewById(R.id.error);
		// The first pair has equal length, so only the mismatch can trip. "short" and the empty
		// string both fail on length.
		String[][] tries = { { "newsecret", "newsecrey", "Passwords do not match" }, { "short", "short", "Password too short" },
				{ "", "", "Password too short" } };
		for (String[] t : tries) {
			((TextView) login.findViewById(R.id.password)).setText(t[0]);
			((TextView) login.findViewById(R.id.password2)).setText(t[1]);
			click(login.findViewById(R.id.change));
			click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
			assertEquals(t[2], error.getText().toString());
		}
		// The sign-up password still works, so none of the tries reached the server.
		as(anna, () -> server().login(anna.getUsername(), "secret1"));
	}
}
