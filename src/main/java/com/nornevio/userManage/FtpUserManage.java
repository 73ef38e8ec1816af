/*
 * Sends user create, modify and delete requests by HTTP POST to a remote user service. Either
 * constructor loads a classpath properties resource to build the host:port servlet URL. Each
 * operation then tags the parameter map with a behavior value and counts only a final response
 * line of success as success, reporting network errors as false.
 */
package com.nornevio.userManage;

import com.nornevio.exception.PropertiesFileReadingException;
import com.nornevio.exception.RequiredAttributeNotFoundException;
import com.nornevio.util.RequestSender;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 用户管理类，通过HTTP请求连接远程用户管理系统。
 */
public class FtpUserManage implements IUserAttribute, IUserBehavior {
	private String host;
	private int port;
	private String dealingServlet;
	
	public FtpUserManage() throws PropertiesFileReadingException{
		this("conf/userManage.properties");
	}
	
	/**
	 * Resolves propFilePath on the classpath, not the file system. A missing resource makes load
	 * throw NullPointerException, which is caught along with an unparsable port and rethrown as
	 * PropertiesFileReadingException.
	 */
	public FtpUserManage(String propFilePath) throws PropertiesFileReadingException{//userManage.properties
		try {
			Properties prop = new Properties();
			InputStream in = FtpUserManage.class.getClassLoader().getResourceAsStream(propFilePath);
			prop.load(in);
			in.close();
			host = new StringBuilder("http://").append(prop.getProperty("ftphost")).toString();
			port = Integer.parseInt(prop.getProperty("userInfo.process.port"));
			dealingServlet = prop.getProperty("userInfo.process.servlet");
		} catch (IOException | NullPointerException | NumberFormatException e) {
			throw new PropertiesFileReadingException(
					new StringBuilder("can not find file ").append(propFilePath).append(" or error while reading it.").toString());
		}		
	}

	/**
	 * Requires userName and password keys, while other attributes such as enableFlag pass through
	 * untouched; behavior is written into the caller's map only after the checks.
	 */
	public boolean createNewUser(Map params) throws RequiredAttributeNotFoundException{
		if(!params.containsKey(USER_NAME)) throw new RequiredAttributeNotFoundException("user name not defined.");
		if(!params.containsKey(PASSWORD)) throw new RequiredAttributeNotFoundException("password not defined.");
		
		params.put(BEHAVIOR, CREATE);
		
		String result = null;
		try {
			System.out.println(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString());
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), params);
			if(result != null && result.equals("success")) return true;
			else return false;				
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}

	/**
	 * Only userName is required; any other attributes in the map are forwarded as they are.
	 */
	public boolean modifyUser(Map params)
			throws RequiredAttributeNotFoundException{
		if(!params.containsKey(USER_NAME)) throw new RequiredAttributeNotFoundException("user name not defined.");
		
		params.put(BEHAVIOR, MODIFY);
		
		String result = null;
		try {
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), params);
			if(result != null && result.equals("success")) return true;
			else return false;				
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}

	/**
	 * Builds its own map, so only userName and behavior are sent.
	 */
	public boolean deleteUser(String userName) {
		Map params = new HashMap();
		params.put(USER_NAME, userName);
		params.put(BEHAVIOR, DELETE);
		
		String result = null;
		try {
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), params);
			if(result != null && result.equals("success")) return true;
			else return false;				
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
}
