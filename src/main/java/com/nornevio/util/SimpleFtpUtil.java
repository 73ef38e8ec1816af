package com.nornevio.util;

import com.nornevio.exception.NoEnoughSpaceException;
import com.nornevio.exception.PropertiesFileReadingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Reads its settings from the classpath resource conf/fileManage.properties.
 */
public class SimpleFtpUtil extends FtpUtil{
	
	public SimpleFtpUtil() throws PropertiesFileReadingException{
		super("conf/fileManage.properties");
	}
	
	//download file and dir, do not support wildcard character
	public void download(String remotePath, String localPath) throws IOException{
		// A path that the server lets us change into is a directory, even an empty one; any other
		// path that lists is a file, and a path that neither lists nor is a directory does nothing.
		FTPFile [] fileList = ftpClient.listFiles(remotePath);
		boolean isDir = isRemoteDir(remotePath);
		if(fileList != null && (fileList.length > 0 || isDir)){
			if(!isDir){
				downloadFile(remotePath, localPath);
			}else{
				downloadDir(remotePath, localPath);
			}
		}
	}
	
	//remove file and dir
	public void remove(String remotePath) throws IOException{
		// Same file-or-directory rule as download decides between file and directory removal.
		FTPFile [] fileList = ftpClient.listFiles(remotePath);
		boolean isDir = isRemoteDir(remotePath);
		if(fileList != null && (fileList.length > 0 || isDir)){
			if(!isDir){
				removeFile(remotePath);
			}else{
				removeDir(remotePath);
			}
		}
	}
	
	private boolean isRemoteDir(String remotePath) throws IOException{
		String workingDir = ftpClient.printWorkingDirectory();
		boolean isDir = ftpClient.changeWorkingDirectory(remotePath);
		if(isDir) ftpClient.changeWorkingDirectory(workingDir);
		return isDir;
	}
		
	//upload file and dir
	public void upload(String localPath, String remotePath) throws NoEnoughSpaceException, IOException{
		File path = new File(localPath);
		if(path.isFile()){
			uploadFile(localPath, remotePath);
		}else if(path.isDirectory()){
			uploadDir(localPath, remotePath);
		}
	}
	
	/*
	 * Helper methods, not the highest layer api
	 */
	public void uploadFile(String localFile, String remoteFile) throws NoEnoughSpaceException, IOException{
		// The space check happens before any transfer, and availableSpace is lowered only when
		// storeFile reports the file stored, so a refusal or an exception leaves the counter unchanged.
		long toBeUploadSize = getLocalFileSize(localFile);
		if(availableSpace < toBeUploadSize){
			throw new NoEnoughSpaceException("no enough space for upload file: " + localFile);
		}
		
		// Control encoding and binary type are set on every call because these helpers are public
		// and may be called directly.
		ftpClient.setControlEncoding("UTF-8");     
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		InputStream in = new FileInputStream(localFile);	
		boolean stored = false;
		try {
			stored = ftpClient.storeFile(remoteFile, in);
		} finally {
			in.close();
		}
		if(stored) availableSpace -= toBeUploadSize;
	} 
 	
	public void downloadFile(String remoteFile, String localFile) throws IOException{
		ftpClient.setControlEncoding("UTF-8");     
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

		OutputStream out = new FileOutputStream(localFile);	
		try {
			ftpClient.retrieveFile(remoteFile, out);
		} finally {
			out.close();
		}
	}
	
	public void uploadDir(String localDir, String remoteDir) throws NoEnoughSpaceException, IOException{
		// The size of the whole local tree is checked once, before the remote directory is
		// created.
		long toBeUploadSize = getLocalFileSize(localDir);
		if(availableSpace < toBeUploadSize){//if the upload files' size > availableSpace, then throw
			throw new NoEnoughSpaceException("no enough space for upload dir: " + localDir);
		}	
		File dir = new File(localDir);
		File[] fileList = dir.listFiles();
		
		ftpClient.setControlEncoding("UTF-8");     
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);    
		//make remote dir
		ftpClient.makeDirectory(remoteDir);
		if(fileList != null){
			for (int i = 0; i < fileList.length; i++) {
				if(fileList[i].isFile()){
					String filePath = fileList[i].getPath();
					String fileName = fileList[i].getName();
					//upload the file
					uploadFile(filePath, remoteDir + "/" + fileName);
				}else if(fileList[i].isDirectory()){
					String dirPath = fileList[i].getPath();
					String dirName = fileList[i].getName();
					uploadDir(dirPath, remoteDir + "/" + dirName);
				}			
			}
		}
	}
	
	public void downloadDir(String remoteDir, String localDir) throws IOException{
		File local = new File(localDir);
		//if the dir does not exist, then the dir will be create
		local.mkdir();
		ftpClient.setControlEncoding("UTF-8");     
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		FTPFile[] fileList = ftpClient.listFiles(remoteDir);
		if(fileList != null){		
			for (int i = 0; i < fileList.length; i++) {
				if(fileList[i].isFile()){
					String localFile = localDir + File.separator + fileList[i].getName();
					// Entries whose name would resolve outside the local target, such as names
					// containing "..", are skipped rather than written.
					if(!isInsideDir(local, new File(localFile))){
						continue;
					}
					String remoteFile = remoteDir + "/" + fileList[i].getName();
					downloadFile(remoteFile, localFile);
				}else if(fileList[i].isDirectory()){
					String localSubDir = localDir + File.separator + fileList[i].getName();
					if(!isInsideDir(local, new File(localSubDir))){
						continue;
					}
					String remoteSubDir = remoteDir + "/" + fileList[i].getName();
					downloadDir(remoteSubDir, localSubDir);
				}				
			}
		}
	}
	
	private static boolean isInsideDir(File baseDir, File child) throws IOException{
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling with a shared prefix from matching; for example,
		// base "/data/out" must not accept "/data/output/x".
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		return child.getCanonicalPath().startsWith(basePath);
	}
	
	/*
	 * remove remote_file
	 * remove remote_dir
	 */
	public void removeFile(String remoteFile) throws IOException{
		// The size is read before deleting, because it cannot be queried once the file is gone.
		long toBeRemovedSize = getRemoteFileSize(remoteFile);
		if(ftpClient.deleteFile(remoteFile)) availableSpace += toBeRemovedSize;
	}
	
	public void removeDir(String remoteDir) throws IOException{
		long toBeRemovedSize = 0;
		// Children are removed depth-first so the directory is empty when removeDirectory runs.
		FTPFile[] fileList = ftpClient.listFiles(remoteDir);
		if(fileList != null){
			for (int i = 0; i < fileList.length; i++) {
				if(fileList[i].isFile()){
					toBeRemovedSize = fileList[i].getSize();
					if(ftpClient.deleteFile(remoteDir + "/" + fileList[i].getName())) availableSpace += toBeRemovedSize;
					
				}else if(fileList[i].isDirectory()){
					String subDir = remoteDir + "/" + fileList[i].getName();
					removeDir(subDir);
				}				
			}
		}
		ftpClient.removeDirectory(remoteDir);
	}
		
}
