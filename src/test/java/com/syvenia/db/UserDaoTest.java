/*
 * Robolectric test of the user table: inserts two users, updates one by its id, reads both back
 * and deletes them all.
 */
package com.syvenia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvenia.talkall.Host;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void insertsUpdatesByIdAndDeletesAll() {
		UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
		// As Prepare stores a registered user: only id and name.
		User me = new User();
		me.setUserId("abc42");
		me.setDisplayName("Ann");
		dao.insert(me);
		User other = new User();
		other.setUserId("abc43");
		other.setDisplayName("Bob");
		dao.insert(other);

		// update matches the row on the user id and overwrites the other fields. The
		// semicolon-separated strings read back exactly as written.
		User changed = new User();
		changed.setUserId("abc42");
		changed.setDisplayName("Anna");
		changed.setGender(2);
		changed.setDescribe("hello");
		changed.setCountry(";3");
		changed.setSpeak(";2;5");
		changed.setLearn(";1");
		dao.update(changed);

		// Rows come back in insertion order here, so index 0 is the updated abc42 and index 1 is
		// Bob.
		List<User> users = dao.getUser();
		assertEquals(2, users.size());
		User first = users.get(0);
		assertEquals("abc42", first.getUserId());
		assertEquals("Anna", first.getDisplayName());
		assertEquals(Integer.valueOf(2), first.getGender());
		assertEquals("hello", first.getDescribe());
		assertEquals(";3", first.getCountry());
		assertEquals(";2;5", first.getSpeak());
		assertEquals(";1", first.getLearn());
		User second = users.get(1);
		assertEquals("Bob", second.getDisplayName());
		// Fields never set on insert read back as "0", not as null.
		assertEquals("0", second.getCountry());
		assertEquals("0", second.getSpeak());

		// delete takes no argument and empties the whole table.
		dao.delete();
		assertTrue(dao.getUser().isEmpty());
	}
}
