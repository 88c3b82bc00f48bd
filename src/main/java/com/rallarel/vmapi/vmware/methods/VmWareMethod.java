/*
 * Base type for named operations run against a VmWareViJavaConnection. A subclass passes its
 * display name to the constructor and overrides runMethod(conn), and the static runMethod just
 * forwards to that override. findHost gives subclasses a lookup of a HostSystem by name that
 * ignores case, reconnecting and searching again whenever the inventory or a host name comes back
 * null.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;

public class VmWareMethod
{
	/**
	 * Each subclass sets this through the constructor, so the default is replaced as soon as an
	 * instance exists.
	 */
	private String name = "NotSet";

	protected VmWareMethod(String name)
	{
		this.name = name;
	}

	public static void runMethod(VmWareMethod method, VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException
	{
		method.runMethod(conn);
	}

	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException
	{
		// Reached only when a subclass does not override runMethod, so an operation without its
		// own behaviour fails with a catalog message.
		throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_MethodDoesNotExist"));
	}

	protected HostSystem findHost(VmWareViJavaConnection conn, String name) throws VmWareMethodException, RemoteException
	{
		InventoryNavigator in = new InventoryNavigator(conn.getRootFolder());
		ManagedEntity[] meHostList = in.searchManagedEntities("HostSystem");
		// Retries with no limit, and each pass rebuilds the navigator from a fresh root folder
		// after reconnecting.
		while(meHostList == null)
		{
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
			in = new InventoryNavigator(conn.getRootFolder());
			meHostList = in.searchManagedEntities("HostSystem");
		}
		
		conn.log("Rescan Host [Name: " + name + "]");
		for(ManagedEntity entry : meHostList)
		{
			HostSystem hs = (HostSystem)entry;
			String hostName = hs.getName();
			while(hostName == null)
			{
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
				hostName = hs.getName();
			}
			// The first host whose name matches, ignoring case, is returned; if none matches, the
			// method throws instead of returning null.
			if(hostName.equalsIgnoreCase(name))
				return hs;
		}
		
		throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_HostSystemNotFound", name));
	}
	
	public String getMethodName()
	{
		return name;
	}
}
