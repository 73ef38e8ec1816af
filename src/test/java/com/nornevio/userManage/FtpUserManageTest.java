package com.nornevio.userManage;

import com.nornevio.HostTest;
import com.nornevio.exception.RequiredAttributeNotFoundException;
import com.nornevio.util.FtpUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class FtpUserManageTest extends HostTest {

	/**
	 * Uses a new connection per attempt and disconnects in finally, so a failed or throwing login
	 * leaves no session open.
	 */
	private static boolean canLogIn(String userName, String password) throws Exception {
		FtpUtil util = new FtpUtil("conf/fileManage.properties");
		util.connect();
		try {
			return util.login(userName, password);
		} finally {
			util.disconnect();
		}
	}

	@Test
	public void createsModifiesAndDeletesUser() throws Exception {
		FtpUserManage userManage = new FtpUserManage();
		String userName = newUser();
		assertTrue(canLogIn(userName, "pw"));

		Map params = new HashMap();
		params.put(IUserAttribute.USER_NAME, userName);
		params.put(IUserAttribute.PASSWORD, "new");
		assertTrue(userManage.modifyUser(params));
		assertFalse(canLogIn(userName, "pw"));
		assertTrue(canLogIn(userName, "new"));

		// Without the password, this modification changes only the enable flag.
		params.remove(IUserAttribute.PASSWORD);
		params.put(IUserAttribute.ENABLE_FLAG, "false");
		assertTrue(userManage.modifyUser(params));
		// A disabled user is refused even with the correct password.
		assertFalse(canLogIn(userName, "new"));

		assertTrue(userManage.deleteUser(userName));
		assertFalse(canLogIn(userName, "new"));
		// A user already deleted cannot be deleted again.
		assertFalse(userManage.deleteUser(userName));
	}

	@Test
	public void refusesUserWithoutRequiredAttribute() throws Exception {
		FtpUserManage userManage = new FtpUserManage();
		Map params = new HashMap();
		params.put(IUserAttribute.USER_NAME, "nobody");
		try {
			userManage.createNewUser(params);
			fail();
		} catch (RequiredAttributeNotFoundException e) {
		}
		params.clear();
		params.put(IUserAttribute.PASSWORD, "pw");
		try {
			userManage.createNewUser(params);
			fail();
		} catch (RequiredAttributeNotFoundException e) {
		}
		// The map now holds only a password, so modifyUser is refused for lacking the user name.
		try {
			userManage.modifyUser(params);
			fail();
		} catch (RequiredAttributeNotFoundException e) {
		}
	}
}
