/*
 * Checked exception raised when a request map lacks a key that a remote call requires.
 */
package com.nornevio.exception;

public class RequiredAttributeNotFoundException extends Exception {
	public RequiredAttributeNotFoundException(){
		super();
	}
	
	public RequiredAttributeNotFoundException(String msg){
		super(msg);
	}
}
