/*
 * Checked exception the constructors raise when their properties resource cannot be loaded or
 * parsed.
 */
package com.nornevio.exception;

public class PropertiesFileReadingException extends Exception {//读取配置文件错误。
	
	public PropertiesFileReadingException(){
		super();
	}
	
	public PropertiesFileReadingException(String msg){
		super(msg);
	}
}
