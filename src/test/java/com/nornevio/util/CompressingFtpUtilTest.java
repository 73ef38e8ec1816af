/*
 * Checks CompressingFtpUtil, which zips a local file, folder or stream, stores the archive on the
 * host under a timestamp and records it, then downloads or removes it by that timestamp. The
 * checks follow availableSpace after each step. They also cover what an unrecorded or refused
 * upload leaves behind.
 */
package com.nornevio.util;

import com.nornevio.HostTest;
import com.nornevio.exception.NoEnoughSpaceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CompressingFtpUtilTest extends HostTest {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	@Test
	public void uploadsDownloadsAndRemovesTreeByTimestamp() throws Exception {
		String userName = newUser();
		CompressingFtpUtil util = loggedIn(new CompressingFtpUtil(), userName);
		File tree = writeTree(local.newFolder("tree"));
		new File(tree, "empty").mkdir();

		// The trailing slash in "/store/" still yields home/store/<timestamp>.zip.
		String timestamp = util.upload(tree.getPath(), "/store/");
		File archive = new File(root.getRoot(), userName + "/store/" + timestamp + ".zip");
		assertTrue(archive.isFile());
		// The space charged is the archive's length on the host, not the 7 bytes of the tree.
		assertEquals(util.maxSpace - archive.length(), util.availableSpace);

		File target = local.newFolder("target");
		assertTrue(util.download(timestamp, target.getPath()));
		assertTree(new File(target, "tree"));
		assertTrue(new File(target, "tree/empty").isDirectory());
		// The download leaves no "temp" folder in the target.
		assertFalse(new File(target, "temp").exists());

		assertTrue(util.remove(timestamp));
		assertFalse(archive.exists());
		// Removing the archive gives back exactly the space it took.
		assertEquals(util.maxSpace, util.availableSpace);
		// Once removed, the timestamp serves neither a download nor a second removal.
		assertFalse(util.download(timestamp, target.getPath()));
		assertFalse(util.remove(timestamp));
	}

	@Test
	public void uploadsStreamUnderItsFileName() throws Exception {
		CompressingFtpUtil util = loggedIn(new CompressingFtpUtil(), newUser());
		// A stream is stored under the given name, so the download yields note.txt directly in the
		// target.
		String timestamp = util.upload(new ByteArrayInputStream("hello".getBytes("UTF-8")), "note.txt", "/notes");
		File target = local.newFolder("target");
		assertTrue(util.download(timestamp, target.getPath()));
		assertEquals("hello", read(new File(target, "note.txt")));
	}

	@Test
	public void refusedOrUnrecordedArchiveKeepsSpaceAndRecord() throws Exception {
		String userName = newUser();
		CompressingFtpUtil util = loggedIn(new CompressingFtpUtil(), userName);
		String timestamp = util.upload(write(local.newFile("a.txt"), "abc").getPath(), "/store");
		File store = new File(root.getRoot(), userName + "/store");

		// Under these settings the upload returns null, availableSpace is unchanged and the store
		// still holds only the first archive.
		CompressingFtpUtil unrecorded = loggedIn(new CompressingFtpUtil("conf/noFileInfo.properties"), userName);
		long space = unrecorded.availableSpace;
		assertNull(unrecorded.upload(write(local.newFile("b.txt"), "b").getPath(), "/store"));
		assertEquals(space, unrecorded.availableSpace);
		assertEquals(1, store.list().length);

		// After write permission is taken away, a new session is refused upload and removal, keeps
		// its space, yet can still download.
		readOnly(userName);
		CompressingFtpUtil refused = loggedIn(new CompressingFtpUtil(), userName);
		assertNull(refused.upload(write(local.newFile("c.txt"), "c").getPath(), "/store"));
		assertFalse(refused.remove(timestamp));
		assertEquals(space, refused.availableSpace);
		assertTrue(refused.download(timestamp, local.newFolder("target").getPath()));
	}

	@Test(expected = NoEnoughSpaceException.class)
	public void refusesArchiveOverAvailableSpace() throws Exception {
		CompressingFtpUtil util = loggedIn(new CompressingFtpUtil(), newUser());
		// Random bytes barely compress, so the archive stays above the available space. The fixed
		// seed makes the run repeatable.
		byte[] noise = new byte[(int) util.availableSpace + 1];
		new Random(1).nextBytes(noise);
		File file = local.newFile("noise.bin");
		Files.write(file.toPath(), noise);
		util.upload(file.getPath(), "/");
	}
}
