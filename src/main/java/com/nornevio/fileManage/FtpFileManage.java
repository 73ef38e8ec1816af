/*
 * Client for a remote file-information service, plus local zip helpers. The constructor builds an
 * HTTP base from the properties. addFileInfo, removeFileInfo and getRealPath each POST a parameter
 * map, tagged with an operation, to host:port followed by the servlet path, and use only the last
 * response line. doZip writes a file or directory tree into a zip whose entry names are paths
 * relative to a base prefix, recursing through zipDir and zipFile over one shared ZipOutputStream.
 * doUnzip extracts an archive next to itself and rejects entries that resolve outside that folder,
 * while getTimestamp produces the key used to register and look up files.
 */
package com.nornevio.fileManage;

import com.nornevio.exception.RequiredAttributeNotFoundException;
import com.nornevio.util.RequestSender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * ftp文件管理器，对ftp端的文件进行管理，并且包含了对压缩文件的解压和压缩功能。
 */
public class FtpFileManage implements IFileAttribute , IFileOperation{
	
	private String host;
	private int port;
	/**
	 * Charset used for zip entry names, both when writing and when reading archives.
	 */
	private String fileEncoding;
	private String dealingServlet;
	
	/**
	 * Reads ftphost, fileInfo.process.port, file.encoding and fileInfo.process.servlet; a missing
	 * port key makes parseInt throw NumberFormatException, which the CompressingFtpUtil
	 * constructor turns into PropertiesFileReadingException.
	 */
	public FtpFileManage(Properties prop){
		host = new StringBuilder("http://").append(prop.getProperty("ftphost")).toString();
		port = Integer.parseInt(prop.getProperty("fileInfo.process.port"));
		fileEncoding = prop.getProperty("file.encoding");
		dealingServlet = prop.getProperty("fileInfo.process.servlet");
	}

	/**
	 * Registers an uploaded file. All four checks run before the map is changed, so a missing key
	 * leaves the caller's map untouched, while extension stays optional. Returns true only when
	 * the last response line is exactly success; an IOException yields false.
	 */
	public boolean addFileInfo(Map param) throws RequiredAttributeNotFoundException {
		if(!param.containsKey(USER_NAME)) throw new RequiredAttributeNotFoundException("user name not defined.");
		if(!param.containsKey(FILE_PATH)) throw new RequiredAttributeNotFoundException("file name not defined.");
		if(!param.containsKey(SIZE)) throw new RequiredAttributeNotFoundException("file size not defined.");
		if(!param.containsKey(TIME_STAMP)) throw new RequiredAttributeNotFoundException("timestamp not defined.");
		
		// Writes into the caller's map, so the operation key travels in the POST body with the
		// other fields.
		param.put(OPERATION, ADD);
		
		String result = null;
		try {
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), param);
			if(result != null && result.equals("success")) return true;
			else return false;				
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes the record keyed by timestamp, with the same success rule as addFileInfo.
	 */
	public boolean removeFileInfo(String timestamp){
		Map param = new HashMap();
		param.put(TIME_STAMP, timestamp);
		param.put(OPERATION, REMOVE);
		
		String result = null;
		try {
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), param);
			if(result != null && result.equals("success")) return true;
			else return false;				
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * Null means not found or failure: a null body, the literal reply error, or an IOException all
	 * leave realPath null, and any other last line is returned as the server path.
	 */
	public String getRealPath(String timestamp){
		String realPath = null;
		Map param = new HashMap();
		param.put(TIME_STAMP, timestamp);
		param.put(OPERATION, GET_PATH);
		String result = null;
		
		try {
			result = RequestSender.sendPOST(new StringBuilder(host).append(":").append(port).append(dealingServlet).toString(), param);
			if(result == null || result.equals("error")) ;
			else realPath = result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return realPath;
	}
	
	
	/**
	 * Appends .zip when missing, so out becomes out.zip. A path that is neither a file nor a
	 * directory yields an archive with no entries, and the stream is closed in finally even if
	 * writing fails.
	 */
	public  void doZip (String path, String base, String zipFileName) throws IOException {//compress

		File file = new File(path);
		if (!zipFileName.endsWith(".zip")) {
			zipFileName = new StringBuilder(zipFileName).append(".zip").toString();
		}

		FileOutputStream fileOut = new FileOutputStream(zipFileName);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
		ZipOutputStream zipOut = new ZipOutputStream(bufferedOut);
		// Set before any entry is written so that names round-trip with doUnzip, which opens
		// archives with the same charset.
		zipOut.setEncoding(fileEncoding);
		try {
			if (file.isFile()) {
				zipFile(file, base, zipOut);
			} else if (file.isDirectory()) {
				zipDir(file, base, zipOut);
			}
		} finally {
			zipOut.close();
		}
	}

	/**
	 * Entry name is the text after the first occurrence of base in the path, e.g. /data/u/a/b.txt
	 * with base /data/u/ gives a/b.txt.
	 */
	private void zipFile(File file, String base, ZipOutputStream zipOut) throws IOException {
		byte[] buf = new byte[1024];
		FileInputStream fileIn = new FileInputStream(file);
		String filePath = file.getPath();
		// 由于ZipEntry的name值是相对路径，所以将filePath中获取，但是要去掉filePath中base的部分。
		String fileName = filePath.substring(filePath.indexOf(base) + base.length());
		try {
			zipOut.putNextEntry(new ZipEntry(fileName));
			int len;
			while ((len = fileIn.read(buf)) > 0) {
				zipOut.write(buf, 0, len);
			}
		} finally {
			fileIn.close();
		}
		zipOut.closeEntry();
	}

	/**
	 * Recurses depth first through subfolders. Only an empty directory gets its own entry, named
	 * with a trailing slash so it is stored as a folder, and a null listing adds nothing.
	 */
	private  void zipDir(File dir, String base, ZipOutputStream zipOut) throws IOException {
		File[] fileList = dir.listFiles();
		if (fileList != null && fileList.length > 0) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isFile()) {
					zipFile(fileList[i], base, zipOut);
				} else if (fileList[i].isDirectory()) {
					zipDir(fileList[i], base, zipOut);
				}
			}
		} else {
			if (fileList != null && fileList.length == 0) {
				String dirPath = dir.getPath();
				String dirName = dirPath.substring(dirPath.indexOf(base) + base.length());
				zipOut.putNextEntry(new ZipEntry(new StringBuilder(dirName).append("/").toString()));
				zipOut.closeEntry();
			}
		}
	}

	/**
	 * Extracts every entry into the archive's own directory, overwriting existing files. Each
	 * target is checked before it is written, so an entry such as ../x aborts extraction with
	 * IOException, and entries already extracted stay on disk.
	 */
	public  void doUnzip (String zipFileName) throws IOException {//uncompress
		ZipFile zipFile = new ZipFile(zipFileName, fileEncoding);

		String parent = new File(zipFileName).getParent();
		// The canonical form resolves .. and symbolic links, so isInsideDir compares real paths.
		String basePath = new File(String.valueOf(parent)).getCanonicalPath();
		Enumeration it = zipFile.getEntries();
		try {
			while (it.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) it.nextElement();
				File file = new File(new StringBuilder(String.valueOf(parent)).append(File.separator).append(entry.getName()).toString());
				if (!isInsideDir(basePath, file)) {
					throw new IOException(new StringBuilder("zip entry is outside the target directory: ").append(entry.getName()).toString());
				}
				if (entry.isDirectory()) {// 文件夹
					file.mkdirs();
				} else {// 文件
					// Creates missing parents because a file entry may come without a preceding
					// directory entry.
					if (file.getParentFile() != null && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					InputStream input = zipFile.getInputStream(entry);
					FileOutputStream fileOut = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[1024];
						int len;
						while ((len = input.read(buffer)) > 0) {
							fileOut.write(buffer, 0, len);
						}
					} finally {
						fileOut.close();
						input.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}
	
	/**
	 * True when the canonical path equals basePath or lies under it; the separator is appended
	 * before the prefix test so /data/u2 does not count as inside /data/u.
	 */
	private static boolean isInsideDir(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}
	
	/**
	 * Formats the current time as 14 characters (yyyyMMddHHmmss) and appends six values of a
	 * random int modulo 10. The random suffix makes it unlikely that two calls in the same second
	 * return the same key.
	 */
	public  String getTimestamp(){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String stamp = format.format(new Date());
		Random random = new Random();
		int randomDigit = 0;
		for(int i = 0; i < 6; i++){
			randomDigit = random.nextInt();
			if(randomDigit < 0) randomDigit *= (-1);
			stamp = new StringBuilder(stamp).append(randomDigit % 10).toString();
		}
			
		return stamp;
	}
	
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}


	public String getDealingServlet() {
		return dealingServlet;
	}


	public void setDealingServlet(String dealingServlet) {
		this.dealingServlet = dealingServlet;
	}

}
