/*
 * Checked exception for IPMI failures, wrapping either another exception or a plain message.
 */
package com.rallarel.ipmi;

public class IPMIError extends Exception{
	
	/**
	 * serial version
	 */
	private static final long serialVersionUID = -7092287152312537077L;

	public IPMIError(Exception e)
	{
		super(e);
	}
	public IPMIError(String string) {
		super(string);
	}
}
