/*
 * Operation named "RescanAll" that passes the whole rescan to the connection's rescanAll.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.vmapi.vmware.VmWareViJavaConnection;

import java.rmi.RemoteException;

public class VmWareRescanAllMethod extends VmWareMethod
{
	public VmWareRescanAllMethod()
	{
		super("RescanAll");
	}

	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException
	{
		conn.rescanAll();
	}
}
