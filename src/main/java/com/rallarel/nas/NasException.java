/*
 * Checked exception thrown for NAS connection and login failures, with an optional cause.
 */
package com.rallarel.nas;

public class NasException extends Exception {
	private static final long serialVersionUID = 494034704431435468L;		

	public NasException(String message) {
		super(message);
	}
	
	public NasException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
