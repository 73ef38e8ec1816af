/*
 * Declares a utility-package class with no fields or methods.
 */
package com.nornevio.util;

public class FtpUtilFactory {
}
