/*
 * Checked exception for operation failures, carrying a catalog message and optionally a cause.
 */
package com.rallarel.vmapi.vmware.methods;

public class VmWareMethodException extends Exception
{
	private static final long serialVersionUID = -6010667341416328276L;

	public VmWareMethodException(String message)
	{
		super(message);
	}
	
	public VmWareMethodException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
