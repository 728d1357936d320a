/*
 * Lazily created shared holder of the current user, contexts and DAOs, which MainIvm.onCreate
 * fills and other code reads through getInstance. The constructor starts user as an empty User, so
 * it is non-null until something assigns over it.
 */
package com.syvenia.talkall;

import android.content.Context;

import com.syvenia.db.Country;
import com.syvenia.db.FriendDao;
import com.syvenia.db.Speak;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.List;

public class MyProfile
{
	public User user = null;

	// mine's info

	public String userid = null;

	private static MyProfile instance = null;
	public Context myContext = null;
	public Context registemyContext;

	public UserDao userdao;
	public FriendDao frienddao;

	/**
	 * Set by MainIvm.loadXmls; null until a listed locale's assets load.
	 */
	List<Country> countries;
	List<Speak> speaks;
	List<Integer> speakscount;

	public MyProfile()
	{
		user = new User();
	}

	public static MyProfile getInstance()
	{

		if (instance == null)
		{
			instance = new MyProfile();
		}
		return instance;
	}
}
