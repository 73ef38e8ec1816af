/*
 * Prints "35" parsed as hexadecimal, which is 53, to standard error.
 */
package test;

public class Test {

	public static void main(String[] args) {
		System.err.println("====:"+Integer.valueOf("35", 16).toString());
	}
}
