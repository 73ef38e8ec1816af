package com.nornevio;

import com.nornevio.userManage.FtpUserManage;
import com.nornevio.userManage.IUserAttribute;
import com.nornevio.util.FtpUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import host.StandInHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the host stand-in for a test class; the users' homes lie under {@link #root}.
 */
public abstract class HostTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static StandInHost host;
	private static int users;

	@BeforeClass
	public static void startHost() throws Exception {
		host = StandInHost.start(root.getRoot());
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	/** Creates a new user with password "pw" through FtpUserManage and returns its name. */
	protected static String newUser() throws Exception {
		String userName = "user" + (++users);
		Map params = new HashMap();
		params.put(IUserAttribute.USER_NAME, userName);
		params.put(IUserAttribute.PASSWORD, "pw");
		assertTrue(new FtpUserManage().createNewUser(params));
		return userName;
	}

	/** Takes the user's write permission away through FtpUserManage. */
	protected static void readOnly(String userName) throws Exception {
		Map params = new HashMap();
		params.put(IUserAttribute.USER_NAME, userName);
		params.put(IUserAttribute.WRITE_PERMISSION, "false");
		assertTrue(new FtpUserManage().modifyUser(params));
	}

	/** Connects util and logs it in as userName with password "pw". */
	protected static <T extends FtpUtil> T loggedIn(T util, String userName) throws Exception {
		util.connect();
		assertTrue(util.login(userName, "pw"));
		return util;
	}

	/** Writes content to a new local file, making its folders. */
	protected static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Writes a tree of 7 bytes into dir: a.txt and sub/b.txt. */
	protected static File writeTree(File dir) throws IOException {
		write(new File(dir, "a.txt"), "abc");
		write(new File(dir, "sub/b.txt"), "defg");
		return dir;
	}

	protected static void assertTree(File dir) throws IOException {
		assertEquals("abc", read(new File(dir, "a.txt")));
		assertEquals("defg", read(new File(dir, "sub/b.txt")));
	}
}
