package com.nornevio.util;

import com.nornevio.HostTest;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import host.StandInHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RequestSenderTest extends HostTest {

	@Test
	public void sendsFormByPostAndQueryByGet() throws Exception {
		Properties prop = StandInHost.load("conf/fileManage.properties");
		// The URL comes from the same settings the host listens on.
		String url = "http://" + prop.getProperty("ftphost") + ":" + prop.getProperty("fileInfo.process.port")
				+ prop.getProperty("fileInfo.process.servlet");
		Map<String, String> param = new HashMap<String, String>();
		param.put("operation", "add");
		param.put("userName", "someone");
		// "&", "+", space and "=" would split or alter a form pair unless encoded, so getting the
		// path back intact shows both directions encode it.
		param.put("filePath", "/R&D/a+b c=d");
		param.put("size", "3");
		param.put("timestamp", "123");
		assertEquals("success", RequestSender.sendPOST(url, param));

		param.clear();
		param.put("operation", "getPath");
		param.put("timestamp", "123");
		assertEquals("/R&D/a+b c=d/123.zip", RequestSender.sendGET(url, param));
	}
}
