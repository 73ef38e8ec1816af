/*
 * Adds compression and server-side bookkeeping to the FTP client in FtpUtil. An upload is zipped
 * locally under a fresh timestamp, checked against the quota in availableSpace, stored over FTP
 * and registered with the file service. The timestamp is the handle that download and remove later
 * turn back into a server path through FtpFileManage. The inherited client must already be
 * connected and logged in, since login sets availableSpace and the user name used for the temp
 * folder and the file record. Most failures come back as false or null rather than as exceptions.
 */
package com.nornevio.util;

import com.nornevio.exception.NoEnoughSpaceException;
import com.nornevio.exception.PropertiesFileReadingException;
import com.nornevio.exception.RequiredAttributeNotFoundException;
import com.nornevio.fileManage.FtpFileManage;
import com.nornevio.fileManage.IFileAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;

public class CompressingFtpUtil extends FtpUtil{//实现了压缩功能的文件传输工具
	
	private FtpFileManage fileManage;
	/**
	 * Local staging root; stream uploads get a subfolder here for each user.
	 */
	private String tempDir;
	
	public CompressingFtpUtil() throws PropertiesFileReadingException{
		this("conf/fileManage.properties");
	}
	
	/**
	 * 
	 * @param propFilePath    properties配置文件的路径。
	 * @throws PropertiesFileReadingException
	 */
	public CompressingFtpUtil(String propFilePath) throws PropertiesFileReadingException{
		// The same resource is read twice: once by FtpUtil for the FTP settings and again here for
		// the file service and temp directory.
		super(propFilePath);
		try {
			Properties prop = new Properties();
			InputStream in = CompressingFtpUtil.class.getClassLoader().getResourceAsStream(propFilePath);
			prop.load(in);
			in.close();
			fileManage = new FtpFileManage(prop);
			tempDir = prop.getProperty("file.transfer.tempDir");
		} catch (IOException | NullPointerException | NumberFormatException e) {
			throw new PropertiesFileReadingException( //配置文件读取有误
					new StringBuilder("can not find file ").append(propFilePath).append(" or error while reading it.").toString());
		}
		
		File dir = new File(tempDir);
		if(!dir.exists()) dir.mkdirs();//建立本地的缓存目录
	}
	
	
	/**
	 * 下载文件 根据时间戳下载文件并解压到本地目录。返回时表示文件是否下载成功的标志。
	 * 
	 * @param timestamp
	 *            文件的时间戳，用于查询文件在服务器上的路径。
	 * 
	 * @param localPath
	 *            String类的对象，下载到本地的目录全路径。
	 * 
	 * @return boolean类型的返回值，true代表文件下载成功，false表示文件下载失败。
	 */
	public boolean download(String timestamp, String localPath) {
		// Fetches into a file named temp inside localPath, unzips it there and then deletes it.
		// Returns false when the timestamp is unknown or an IO step throws.
		boolean result = false;

		try {
			String realFilePath = fileManage.getRealPath(timestamp);
			if(realFilePath != null){
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				String tempFilePath = new StringBuilder(String.valueOf(localPath)).append(File.separator).append("temp").toString();
				File tempFile = new File(tempFilePath);
				OutputStream out = new FileOutputStream(tempFile);
				try {
					ftpClient.retrieveFile(realFilePath, out);
					// Closed before unzipping so all bytes are on disk before ZipFile reads them;
					// the second close in finally has no effect on a closed stream.
					out.close();
					fileManage.doUnzip(tempFile.getPath());
				} finally {
					out.close();
					tempFile.delete();
				}
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 

		return result;
	}

	/**
	 * 删除指定的文件。当文件删除成功时返回true，否则返回false。
	 * 
	 * @param timestamp
	 *            文件的时间戳，用于查询文件在服务器上的路径。
	 * 
	 * @return boolean 当文件删除成功时返回true，否则返回false
	 */
	public boolean remove(String timestamp) {
		// Measures the remote file before deleting it so the quota can be credited back. The
		// record is removed only after the FTP delete succeeds, and true needs both steps to
		// succeed.
		boolean result = false;
	
		try {
			String realPath = fileManage.getRealPath(timestamp);
			if(realPath != null){
				long toBeRemovedSize = this.getRemoteFileSize(realPath);
				if(ftpClient.deleteFile(realPath)){
					availableSpace += toBeRemovedSize;
					boolean re = fileManage.removeFileInfo(timestamp);
					if(re) result = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Copies the stream to tempDir/userName/name, keeping only the last part of fileName, then
	 * hands off to the path-based upload and deletes the copy. The caller's stream is read to the
	 * end but left open.
	 */
	public String upload(InputStream fin, String fileName, String remotePath) throws IOException, NoEnoughSpaceException{
		String timestamp = null;
		
		// Must run after a successful login, which sets the user name used for this folder.
		File tempUserDir = new File(new StringBuilder(tempDir).append(File.separator).append(super.getUserName()).toString());//设置本地缓存用户的临时文件
		if(!tempUserDir.exists()) tempUserDir.mkdirs();
		
		File tempFile = new File(new StringBuilder(tempUserDir.getPath()).append(File.separator).append(new File(fileName).getName()).toString());
		OutputStream out = new FileOutputStream(tempFile);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fin.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			out.close();
		}
		
		timestamp = upload(tempFile.getPath(), remotePath);
		tempFile.delete();
		
		return timestamp;
	}

	/**
	 * <p>
	 * 压缩并上传本地指定全路径的文件，返回该文件的时间戳。
	 * 该方法声明NoEnoughSpaceException是因为该方法在执行上传文件前会先检查剩余空间是否满足上传文件的需要。
	 * 
	 * 
	 * @param localPath
	 *            本地文件的全路径。
	 * 
	 * @param remotePath
	 *            服务器上存放文件的目录。
	 * 
	 * @return String，上传文件的时间戳；服务器拒绝存储或文件信息登记失败时返回null。
	 * 
	 * @throws NoEnoughSpaceException，当远程文件系统剩余的空间不够上传文件时抛出该异常。
	 */
	public String upload(String localPath, String remotePath) throws NoEnoughSpaceException, IOException {
		// The timestamp names both the local and the remote zip.
		String timestamp = fileManage.getTimestamp();
		
		File file = new File(localPath);
		String localFileName = file.getName();
		String localParent = file.getParent();
		String localZipFile = new StringBuilder(timestamp).append(".zip").toString();
		localZipFile = new StringBuilder(String.valueOf(localParent)).append(File.separator).append(localZipFile).toString();
		String remoteZipFile = new StringBuilder(timestamp).append(".zip").toString();
		
		// Normalizes separators: with timestamp T, remotePath /docs/ or /docs gives the file
		// /docs/T.zip and the directory /docs, while / gives /T.zip and leaves / as it is.
		if(remotePath.endsWith("/")){
			remoteZipFile = new StringBuilder(remotePath).append(remoteZipFile).toString();
			if(!remotePath.equals("/")){	
				remotePath = remotePath.substring(0, remotePath.length() - 1);
			}
		}else{
			remoteZipFile = new StringBuilder(remotePath).append("/").append(remoteZipFile).toString();
		}
		
		// The base is the parent folder plus a separator, so entry names start at the uploaded
		// item's own name, e.g. /home/u/report.txt is zipped as report.txt.
		fileManage.doZip(localPath, new StringBuilder(String.valueOf(localParent)).append(File.separator).toString(), localZipFile);
		
		// The quota is checked against the compressed size, not the original one.
		long toBeUploadSize = getLocalFileSize(localZipFile);
		if (availableSpace < toBeUploadSize) {
			// Removes the local zip before throwing, so a refused upload leaves no staging file.
			new File(localZipFile).delete();
			throw new NoEnoughSpaceException(new StringBuilder("no enough space for upload file: ")
					.append(localFileName).toString());
		}
		
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);	
		InputStream in = new FileInputStream(localZipFile);
		boolean uploaded = false;
		try {
			// The result of makeDirs is not used; storeFile decides whether the upload counts.
			super.makeDirs(remotePath);	
			System.out.println("before store. ");
			uploaded = ftpClient.storeFile(remoteZipFile, in);
			System.out.println(new StringBuilder("after store. ").append(uploaded).toString());
		} finally {
			in.close();
			new File(localZipFile).delete();
		}
		// The quota is charged only after the server accepts the file.
		if(!uploaded) return null;
		availableSpace -= toBeUploadSize;
		
		Map param = new HashMap();
		param.put(IFileAttribute.USER_NAME, super.getUserName());
		// Records the normalized directory, not the full zip path.
		param.put(IFileAttribute.FILE_PATH, remotePath);
		param.put(IFileAttribute.TIME_STAMP, timestamp);
		param.put(IFileAttribute.SIZE, String.valueOf(toBeUploadSize));
		// The extension is the text after the last dot, e.g. a.tar.gz gives gz; names without a
		// dot send none.
		if (localFileName.lastIndexOf(".") != -1){
			String extension = localFileName.substring(localFileName.lastIndexOf(".") + 1);
			param.put(IFileAttribute.EXTENSION, extension);
		}
		boolean re = false;
		try {
			re = fileManage.addFileInfo(param);
		} catch (RequiredAttributeNotFoundException e) {
			e.printStackTrace();
		}
		
		// If registration fails, deletes the remote zip and restores the quota, so no unregistered
		// file keeps using space.
		if(!re) {
			ftpClient.deleteFile(remoteZipFile);
			availableSpace += toBeUploadSize;
			timestamp = null;
		}
		
		return timestamp;
	}

}
