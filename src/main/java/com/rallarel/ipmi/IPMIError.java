package com.rallarel.ipmi;

public class IPMIError extends Exception{
	
	/**
	 * serial version
	 */
	private static final long serialVersionUID = -7092287152312537077L;

	/**
	 * e is dropped: getMessage() and getCause() both return null.
	 */
	public IPMIError(Exception e)
	{
		
	}
	public IPMIError(String string) {
		super(string);
	}
}
