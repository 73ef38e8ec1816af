/*
 * Values for the behavior parameter, choosing which user operation runs.
 */
package com.nornevio.userManage;

public interface IUserBehavior {//request behaviors
	String CREATE = "create";
	String MODIFY = "modify";
	String DELETE = "delete";
}
