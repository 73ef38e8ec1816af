/*
 * Parameter names used in requests to the user service, shared by the callers that build maps.
 */
package com.nornevio.userManage;

public interface IUserAttribute {//request attributes
	String USER_NAME = "userName";
	String PASSWORD = "password";
	String ENABLE_FLAG = "enableFlag";
	String IDLE_TIME = "idleTime";
	String WRITE_PERMISSION = "writePermission";
	String BEHAVIOR = "behavior";
}
