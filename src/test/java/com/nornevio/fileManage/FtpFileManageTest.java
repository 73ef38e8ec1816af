package com.nornevio.fileManage;

import com.nornevio.HostTest;
import com.nornevio.exception.RequiredAttributeNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.StandInHost;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FtpFileManageTest extends HostTest {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private FtpFileManage fileManage;

	@Before
	public void loadSettings() throws IOException {
		fileManage = new FtpFileManage(StandInHost.load("conf/fileManage.properties"));
	}

	/**
	 * Holds all four attributes the manager requires. The path is /store, so a lookup answers
	 * /store/<timestamp>.zip.
	 */
	private Map fileInfo(String timestamp) {
		Map param = new HashMap();
		param.put(IFileAttribute.USER_NAME, "someone");
		param.put(IFileAttribute.FILE_PATH, "/store");
		param.put(IFileAttribute.SIZE, "12");
		param.put(IFileAttribute.TIME_STAMP, timestamp);
		return param;
	}

	@Test
	public void addsFindsAndRemovesFileInfo() throws Exception {
		String timestamp = fileManage.getTimestamp();
		assertTrue(fileManage.addFileInfo(fileInfo(timestamp)));
		assertEquals("/store/" + timestamp + ".zip", fileManage.getRealPath(timestamp));
		assertTrue(fileManage.removeFileInfo(timestamp));
		assertNull(fileManage.getRealPath(timestamp));
		// The record is already gone, so a second removal reports false rather than succeeding
		// again.
		assertFalse(fileManage.removeFileInfo(timestamp));
	}

	@Test
	public void refusesFileInfoWithoutRequiredAttribute() throws Exception {
		String[] required = {IFileAttribute.USER_NAME, IFileAttribute.FILE_PATH, IFileAttribute.SIZE, IFileAttribute.TIME_STAMP};
		for (String attribute : required) {
			// A fresh map and timestamp on each pass mean exactly one attribute is missing per
			// call.
			Map param = fileInfo(fileManage.getTimestamp());
			param.remove(attribute);
			try {
				fileManage.addFileInfo(param);
				// The message names the attribute whose absence was not refused.
				fail(attribute);
			} catch (RequiredAttributeNotFoundException e) {
			}
		}
	}

	@Test
	public void timestampIsDateAndSixDigits() {
		String timestamp = fileManage.getTimestamp();
		// Twenty digits in all, the first eight of which are today's date as yyyyMMdd.
		assertTrue(timestamp.matches("\\d{20}"));
		assertTrue(timestamp.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
	}

	@Test
	public void zipsAndUnzipsTreeWithEmptyFolder() throws Exception {
		File tree = writeTree(local.newFolder("tree"));
		// An empty folder checks that folders without files survive the round trip.
		new File(tree, "empty").mkdir();
		File target = local.newFolder("target");
		String zip = new File(target, "out.zip").getPath();
		// The base is the local root plus a separator, so entries are named from "tree" on.
		// Unzipping beside the archive then rebuilds target/tree.
		fileManage.doZip(tree.getPath(), local.getRoot().getPath() + File.separator, zip);
		fileManage.doUnzip(zip);

		assertTree(new File(target, "tree"));
		assertTrue(new File(target, "tree/empty").isDirectory());
	}

	/**
	 * Builds a zip in its own new folder. Each file entry holds its own name as content, and
	 * entries ending in "/" are folders with no data.
	 */
	private File zipOf(String... entries) throws IOException {
		File zip = new File(local.newFolder(), "in.zip");
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip));
		for (String entry : entries) {
			zipOut.putNextEntry(new ZipEntry(entry));
			if (!entry.endsWith("/")) zipOut.write(entry.getBytes("UTF-8"));
			zipOut.closeEntry();
		}
		zipOut.close();
		return zip;
	}

	@Test
	public void unzipsFolderEntries() throws Exception {
		File zip = zipOf("d/", "d/sub/", "d/sub/a.txt");
		fileManage.doUnzip(zip.getPath());
		assertEquals("d/sub/a.txt", read(new File(zip.getParent(), "d/sub/a.txt")));
	}

	@Test
	public void refusesEntryLeavingTargetFolder() throws Exception {
		// Unpacked beside the zip, "../evil.txt" would land one folder up. The test expects an
		// IOException and no file written there.
		File zip = zipOf("../evil.txt");
		try {
			fileManage.doUnzip(zip.getPath());
			fail();
		} catch (IOException e) {
		}
		assertFalse(new File(zip.getParentFile().getParentFile(), "evil.txt").exists());
	}
}
