/*
 * Checked exception that upload raises when the zipped file exceeds the remaining quota.
 */
package com.nornevio.exception;

public class NoEnoughSpaceException extends Exception{//没有足够的空间。
	
	public NoEnoughSpaceException(){
		super();
	}
	
	public NoEnoughSpaceException(String msg){
		super(msg);
	}
}
