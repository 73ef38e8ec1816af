/*
 * Values for the operation parameter, selecting what the file service does.
 */
package com.nornevio.fileManage;

public interface IFileOperation {
	//request operations
	String ADD = "add";
	String REMOVE = "remove";
	String GET_PATH = "getPath";
}
