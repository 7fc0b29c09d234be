/*
 * Checks that a login written through UserDAO.setLogin can be read back through
 * CommonPreferenceDAO, user row included, and that Logout clears it. A second test checks that the
 * last edited travel id carries over to a new instance. The first test registers TravelProvider
 * before any DAO is used.
 */
package com.melmezo.travel.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melmezo.travel.service.entity.LoginEntity;
import com.melmezo.travel.service.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonPreferenceDAOTest {

	@Test
	public void loginIsKeptUntilLogout() {
		// Registers TravelProvider under the DAOs' authority so that their content queries resolve
		// under Robolectric.
		Robolectric.setupContentProvider(TravelProvider.class, BaseDAO.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		CommonPreferenceDAO preferenceDAO = new CommonPreferenceDAO(context);
		assertFalse(preferenceDAO.isLogined());

		UserEntity user = new UserEntity();
		user.setId("7");
		user.setName("mei");
		LoginEntity login = new LoginEntity();
		login.setSessionId("s-1");
		login.setUser(user);
		UserDAO userDAO = new UserDAO(context);
		// Written through UserDAO and read through CommonPreferenceDAO, so the two must share
		// stored state rather than an in-memory object.
		userDAO.setLogin(login);

		assertTrue(preferenceDAO.isLogined());
		assertEquals("s-1", preferenceDAO.getSessionId());
		assertEquals("7", preferenceDAO.getLoginUserId());
		assertEquals("mei", preferenceDAO.getLoginUserName());
		assertEquals("mei", userDAO.getOne(null, "id = ?", new String[] { "7" }).getName());

		preferenceDAO.Logout();
		// A new instance is checked, so the result reflects what was stored, not fields cached in
		// the old instance.
		assertFalse(new CommonPreferenceDAO(context).isLogined());
	}

	@Test
	public void lastEditTravelIdIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		new CommonPreferenceDAO(context).setLastEditTravelId("local_5");
		assertEquals("local_5", new CommonPreferenceDAO(context).getLastEditTravelId());
	}
}
