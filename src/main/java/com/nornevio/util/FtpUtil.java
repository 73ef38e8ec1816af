/*
 * Wraps an Apache Commons Net FTPClient with settings from a classpath properties resource,
 * connection and login handling, and a byte quota. The expected order is construct, connect, login
 * and then transfers, because login sets availableSpace to the configured maximum minus the total
 * size under the server root. Subclasses use ftpClient, maxSpace and availableSpace directly and
 * adjust availableSpace as they store or delete files. The size helpers recurse through local or
 * remote directory trees.
 */
package com.nornevio.util;

import com.nornevio.exception.PropertiesFileReadingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * 文件传输工具，包括连接ftp服务器、断开ftp服务、用户登录登出以及文件传输功能。可以深层次的包括了apache
 * commons-net软件包的FTPClient。
 */
public class FtpUtil {

	private String hostName;

	private int port;

	private String userName;

	private String password;
	
	/**
	 * Quota in bytes from filestore.maxspace; availableSpace is derived from it at login and kept
	 * up to date by subclasses.
	 */
	protected long maxSpace;
	protected long availableSpace;
	/**
	 * One client per instance, created with the object and reused across connect and disconnect.
	 */
	protected FTPClient ftpClient = new FTPClient();

	/**
	 * 设定连接ftp服务器。构造方法。
	 * 
	 * @param propFilePath
	 *            properties配置文件的路径。
	 * @throws PropertiesFileReadingException
	 */
	public FtpUtil(String propFilePath) throws PropertiesFileReadingException {
		try {
			Properties prop = new Properties();
			InputStream in = FtpUtil.class.getClassLoader().getResourceAsStream(propFilePath);
			prop.load(in);
			in.close();
			hostName = prop.getProperty("ftphost");// 服务器地址
			port = Integer.parseInt(prop.getProperty("file.transfer.port"));// 服务器端口
			maxSpace = Long.parseLong(prop.getProperty("filestore.maxspace"));

			// Credentials stay null until a login succeeds, so getUserName returns null before
			// that.
			userName = null;
			password = null;
		} catch (IOException | NullPointerException | NumberFormatException e) {
			throw new PropertiesFileReadingException(
					new StringBuilder("can not find file ").append(propFilePath).append(" or error while reading it.").toString());
		}
	}

	/**
	 * 连接ftp服务器。
	 * 
	 * @throws IOException
	 */
	public void connect() throws IOException {
		try {
			System.out.println(new StringBuilder("hostname: ").append(hostName).append(" port: ").append(port).toString());
			// On failure, a half-open connection is closed before the exception is rethrown.
			ftpClient.connect(hostName, port);
		} catch (IOException e) {
			if (ftpClient.isConnected()) {
				disconnect();
			}
			throw e;
		}
	}

	/**
	 * 断开与ftp服务器的连接。
	 */
	public void disconnect() {
		// Errors are swallowed so that cleanup paths never throw.
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			;
		}
	}
	
	/**
	 * <p>
	 * 登陆FTP服务器。
	 * 
	 * @param userName
	 *            String 类型，用户id。
	 * 
	 * @param password
	 *            String 类型，用户登陆密码。
	 * 
	 * @return boolean 类型，当用户身份验证成功，则为true；失败，则为false。
	 * 
	 * @throws IOException
	 * 
	 */
	public boolean login(String userName, String password) throws IOException {
		boolean result = false;
		try {
			result = ftpClient.login(userName, password);
			if (result){
				this.userName = userName;
				this.password = password;
				// Usage is measured from the root, e.g. maxSpace 1000000 with 250000 bytes stored
				// gives 750000; an IOException here triggers logout and is rethrown.
				availableSpace = maxSpace - getRemoteFileSize("/");
				System.out.println(new StringBuilder("user: ").append(userName).append(" loged in.").toString());
				System.out.println(new StringBuilder("available space: ").append(availableSpace).append(" bytes.").toString());
			}
			return result;
		} catch (IOException e) {
			logout();
			throw e;
		}
	}

	/**
	 * 用户登出。从ftp服务器注销。
	 */
	public void logout() {
		try {
			ftpClient.logout();
		} catch (IOException e) {
			;
		}
	}
	
	/**
	 * <p>
	 * 获得本地文件的大小（如果是文件夹，则递归返回该文件夹的大小）。
	 * 
	 * @param path
	 *            本地文件的绝对路径字符串。
	 * 
	 * @return long型，本地文件的大小。如果是文件夹文件，则递归其中的文件 累计大小返回。
	 * @throws FileNotFoundException
	 *             ，当本地文件不存在时抛出。
	 */
	protected long getLocalFileSize(String path) throws FileNotFoundException {
		// Recurses on path strings. A path that exists but is neither a file nor a directory
		// counts as 0, and a directory whose listing is null adds nothing.
		long size = 0;

		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		if (file.isFile()) {//判断是否为文件。
			size = file.length();
		} else if (file.isDirectory()) {//判断是否是文件夹。
			File[] fileList = file.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isFile()) {
						size += fileList[i].length();
					} else if (fileList[i].isDirectory()) {
						size += getLocalFileSize(new StringBuilder(path).append(File.separator).append(
								fileList[i].getName()).toString());// 递归方式计算文件夹的大小。
					}
				}
			}
		}

		return size;
	}
	
	/**
	 * <p>
	 * 获得FTP服务器上文件的大小（如果是文件夹，则递归返回该文件夹的大小）。
	 * 
	 * 
	 * @param path
	 *            服务器上需要计算的文件的绝对路径字符串。
	 * @return long类型数据，服务器上文件的大小。如果文件不存在，则返回值为0。
	 * 
	 * @throws IOException
	 *             当该方法错误时，抛出IOException异常。
	 */
	protected long getRemoteFileSize(String path) throws IOException {
		// Sums the sizes in the server listing and recurses into subdirectories by joining names
		// with a slash; entries that are neither files nor directories, such as links, are
		// skipped.
		long size = 0;
		FTPFile[] fileList = ftpClient.listFiles(path);
		if (fileList != null) {//没有该目录时也会返回0长度数组。
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isFile()) {
					size += fileList[i].getSize();
				} else if (fileList[i].isDirectory()) {
					size += getRemoteFileSize(new StringBuilder(String.valueOf(path)).append("/").append(fileList[i].getName()).toString());// 递归计算文件夹大小。
				}
			}
		}

		return size;
	}
	
	/**
	 * 
	 * @param path 服务器上现终目录的绝对路径。该函数调用的过程中，根目录
	 *             默认存在。例如path="/ffdd/ffd"，按层次结构依次建立
	 *             "ffdd"和"ffdd/ffd"目录。
	 * @return 当所有层次的建立请求都已发出时返回true，发生IO错误时返回false。
	 */
	public boolean makeDirs(String path){
		// Strips one leading slash and issues makeDirectory for each prefix in turn, e.g. /a/b
		// creates a and then a/b. The outcome of each request is not inspected, and only an
		// IOException makes the result false.
		boolean result = false;
		
		if(path.startsWith("/")){
			path = path.substring(1);
		}
		String[] level = path.split("/");
		String pathIt = null;
		
		try {
			for(int i = 0; i < level.length; i++){
				if(i == 0){
					pathIt = level[0];
				}else{
					pathIt = new StringBuilder(pathIt).append("/").append(level[i]).toString();
				}			
				ftpClient.makeDirectory(pathIt);
			}
			result = true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void finalize(){
		if(ftpClient.isConnected()){
			disconnect();
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
