/*
 * Checks that DataStore keeps a user across a simulated app restart. restarted() nulls the static
 * instance by reflection, so the next getInstance has to build a new store from what was persisted
 * rather than hand back the one in memory; each step saves, restarts and reads back.
 */
package com.b2.livewants.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b2.livewants.AppTest;
import com.b2.livewants.domain.User;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

public class DataStoreTest extends AppTest {

	/** The stored user as a newly started app reads it back. */
	private DataStore restarted() throws Exception {
		// The name must match DataStore's static field; if it is renamed, getDeclaredField throws
		// NoSuchFieldException.
		Field f = DataStore.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		return DataStore.getInstance(ctx);
	}

	@Test
	public void savesRestoresAndDeletesTheUser() throws Exception {
		User u = new User();
		u.setId("17");
		u.setToken("tok");
		u.setUsername("anna");
		u.setBirthday(new Date(640000000000L));
		u.setFollowersCount(3);
		u.setUsesNewServer(true);
		u.setHasFinishedTutorial(true);
		DataStore.getInstance(ctx).saveUser(u);

		User r = restarted().getUser();
		// A different object proves the user was rebuilt from storage rather than returned from
		// memory.
		assertNotSame(u, r);
		assertEquals("17", r.getId());
		assertTrue(r.isLoggenIn());
		assertEquals("anna", r.getUsername());
		assertEquals(640000000000L, r.getBirthday().getTime());
		assertEquals(3, r.getFollowersCount());
		assertTrue(r.usesNewServer());
		assertTrue(r.hasFinishedTutorial());

		// Saving a null birthday must clear the stored date, not leave the old one in place.
		r.setBirthday(null);
		restarted().saveUser(r);
		assertNull(restarted().getUser().getBirthday());

		DataStore.getInstance(ctx).deleteUser();
		// After deleteUser, getUser still returns a User object, but one that is logged out with
		// no id and no finished tutorial.
		User gone = restarted().getUser();
		assertFalse(gone.isLoggenIn());
		assertFalse(gone.hasLivewantsId());
		assertFalse(gone.hasFinishedTutorial());
	}
}
