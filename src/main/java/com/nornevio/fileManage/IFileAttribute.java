/*
 * Parameter names shared by the file-information requests and the code that builds them.
 */
package com.nornevio.fileManage;

public interface IFileAttribute {//request attributes
	String USER_NAME = "userName";
	String FILE_PATH = "filePath";
	String TIME_STAMP = "timestamp";
	String EXTENSION = "extension";
	String SIZE = "size";
	String OPERATION= "operation";
}
