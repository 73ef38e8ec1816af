/*
 * Checks SimpleFtpUtil, which copies files and folder trees to and from the user's home as they
 * are. At login it counts the bytes already stored against maxSpace, and each upload or removal
 * moves availableSpace by the bytes it stores or frees. Read-only users and uploads over the limit
 * must leave the count unchanged.
 */
package com.nornevio.util;

import com.nornevio.HostTest;
import com.nornevio.exception.NoEnoughSpaceException;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class SimpleFtpUtilTest extends HostTest {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	/**
	 * Stores a tree of 7 bytes, a file of 2, a folder "one" holding a file of 1 and an empty folder
	 * in the user's home, returning the home.
	 */
	private static File homeWithTreeAndFile(String userName) throws Exception {
		// Writes straight to the user's home folder on disk, bypassing FTP; the stored bytes total
		// 7 + 2 + 1 = 10.
		File home = new File(root.getRoot(), userName);
		writeTree(new File(home, "tree"));
		write(new File(home, "c.txt"), "hi");
		write(new File(home, "one/x.txt"), "x");
		new File(home, "empty").mkdir();
		return home;
	}

	@Test
	public void sessionCountsStoredFilesAndMakesDirs() throws Exception {
		String userName = newUser();
		write(new File(root.getRoot(), userName + "/old/stored.txt"), "0123456789");
		SimpleFtpUtil util = new SimpleFtpUtil();
		util.connect();
		// A wrong password fails without spoiling the connection for the right one.
		assertFalse(util.login(userName, "wrong"));
		assertTrue(util.login(userName, "pw"));
		assertEquals(util.maxSpace - 10, util.availableSpace);
		assertTrue(util.makeDirs("/a/b/c"));
		assertTrue(new File(root.getRoot(), userName + "/a/b/c").isDirectory());
		util.logout();
		util.disconnect();
		// Disconnect closes the underlying client's connection.
		assertFalse(util.ftpClient.isConnected());
	}

	@Test
	public void uploadsFileAndTreeCountingEachByteOnce() throws Exception {
		String userName = newUser();
		SimpleFtpUtil util = loggedIn(new SimpleFtpUtil(), userName);
		util.upload(writeTree(local.newFolder("tree")).getPath(), "/tree");
		util.upload(write(local.newFile("c.txt"), "hi").getPath(), "/c.txt");

		File home = new File(root.getRoot(), userName);
		assertTree(new File(home, "tree"));
		assertEquals("hi", read(new File(home, "c.txt")));
		// 7 bytes of tree plus 2 of c.txt make 9, each counted once.
		assertEquals(util.maxSpace - 9, util.availableSpace);
	}

	@Test
	public void refusesUploadOverAvailableSpace() throws Exception {
		SimpleFtpUtil util = loggedIn(new SimpleFtpUtil(), newUser());
		File tree = local.newFolder("big");
		try (RandomAccessFile big = new RandomAccessFile(new File(tree, "big.bin"), "rw")) {
			// The file is set one byte over the available space. A folder holding it and the file
			// alone are both refused, and availableSpace stays at maxSpace.
			big.setLength(util.availableSpace + 1);
		}
		try {
			util.upload(tree.getPath(), "/big");
			fail();
		} catch (NoEnoughSpaceException e) {
		}
		try {
			util.upload(new File(tree, "big.bin").getPath(), "/big.bin");
			fail();
		} catch (NoEnoughSpaceException e) {
		}
		assertEquals(util.maxSpace, util.availableSpace);
	}

	@Test
	public void refusedStoreAndDeleteKeepSpace() throws Exception {
		String userName = newUser();
		File home = homeWithTreeAndFile(userName);
		readOnly(userName);
		// The server refuses these stores and deletes without the calls throwing. The tree stays
		// on disk and the count stays at the 10 bytes found at login.
		SimpleFtpUtil util = loggedIn(new SimpleFtpUtil(), userName);
		util.upload(writeTree(local.newFolder("tree")).getPath(), "/other");
		util.remove("/tree");
		util.remove("/c.txt");

		assertTree(new File(home, "tree"));
		assertEquals(util.maxSpace - 10, util.availableSpace);
	}

	@Test
	public void downloadsFileAndTree() throws Exception {
		String userName = newUser();
		homeWithTreeAndFile(userName);
		SimpleFtpUtil util = loggedIn(new SimpleFtpUtil(), userName);
		File target = local.newFolder("target");
		// Covers a folder tree, a single file saved to a file path, a folder with one file and an
		// empty folder.
		util.download("/tree", new File(target, "tree").getPath());
		util.download("/tree/a.txt", new File(target, "a.txt").getPath());
		util.download("/one", new File(target, "one").getPath());
		util.download("/empty", new File(target, "empty").getPath());

		assertTree(new File(target, "tree"));
		assertEquals("abc", read(new File(target, "a.txt")));
		assertEquals("x", read(new File(target, "one/x.txt")));
		assertTrue(new File(target, "empty").isDirectory());
	}

	@Test
	public void removesFileAndTreeGivingSpaceBack() throws Exception {
		String userName = newUser();
		File home = homeWithTreeAndFile(userName);
		SimpleFtpUtil util = loggedIn(new SimpleFtpUtil(), userName);
		assertEquals(util.maxSpace - 10, util.availableSpace);
		// Removing everything empties the home and returns all 10 bytes, so availableSpace equals
		// maxSpace again.
		util.remove("/tree");
		util.remove("/c.txt");
		util.remove("/one");
		util.remove("/empty");

		assertArrayEquals(new String[0], home.list());
		assertEquals(util.maxSpace, util.availableSpace);
	}
}
