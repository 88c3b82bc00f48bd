/*
 * Rescans storage in one of three ways, chosen by the constructor arguments. In cluster mode, the
 * first cluster whose name matches (ignoring case) has each of its hosts rescanned on its own
 * thread, and the method waits for all of them. A null name in host mode rescans everything
 * through the connection, and any other name is looked up with findHost and rescanned on that host
 * alone. In cluster mode, if no cluster matches, nothing is rescanned and no error is raised.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class VmWareRescanHostMethod extends VmWareMethod
{
	private final String hostName;
	/**
	 * Chooses between cluster and host mode and also picks the method name passed to the base
	 * class.
	 */
	private final boolean cluster;
	
	public VmWareRescanHostMethod(String name, boolean isCluster)
	{
		super(isCluster? "Rescan Cluster" : "Rescan Host");
		this.hostName = name;
		this.cluster = isCluster;
	}

	@Override
	public void runMethod(final VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException
	{
		final String name = hostName;
		if(cluster)
		{
			conn.log("Rescan Cluster [Name: " + name + "]");
			InventoryNavigator in = new InventoryNavigator(conn.getRootFolder());
			ManagedEntity[] meClusterList = in.searchManagedEntities("ClusterComputeResource");
			
			while(meClusterList == null)
			{
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingClusters"));
				in = new InventoryNavigator(conn.getRootFolder());
				meClusterList = in.searchManagedEntities("ClusterComputeResource");
			}
			
			for(ManagedEntity entry : meClusterList)
			{
				ClusterComputeResource ccr = (ClusterComputeResource)entry;
				String clusterName = ccr.getName();
				while(clusterName == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingClusterName"));
					clusterName = ccr.getName();
				}
				
				// Only the first match is used; the break after the wait ends the search over
				// clusters.
				if(clusterName.equalsIgnoreCase(name))
				{
					if(SaUtil.doLog())
						conn.log("\tRescan all HBAs and VMFS on Cluster [Name: " + ccr.getName() + "]");
					
					HostSystem[] hostList = ccr.getHosts();
					while(hostList == null)
					{
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostList"));
						hostList = ccr.getHosts();
					}
					
					// Holds every started thread so that each one can be waited on afterwards.
					ArrayList<Thread> threadList = new ArrayList<Thread>(hostList.length);
					
					for(HostSystem hs : hostList)
					{
						String hostName = hs.getName();
						while(hostName == null)
						{
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
							hostName = hs.getName();
						}
						
						if(SaUtil.doLog())
							conn.log("\t\tRescan all HBAs and VMFS on Host [Name: " + hostName + "]");
						
						// The lambda-free anonymous thread needs a final copy of the name, because
						// hostName is reassigned in the retry loop.
						final String hsName = hostName;
						// One thread per host runs the rescans in parallel. All of them are waited for,
						// before the method returns.
						Thread thread = new Thread()
						{
							@Override
			                public void run()
							{
								conn.runRescanOnHost(hs, hsName);
			                }
		                };
		                
		                thread.start();
		                threadList.add(thread);
					}
					
					// Waiting releases the connection's lock, so a thread that reconnects can take it.
					// An interrupt stops the wait and is kept for the caller.
					for(Thread thread : threadList)
					{
						try
                        {
	                        // Polls every 100 ms while holding the connection's monitor, and
	                        // checks again until the thread ends.
	                        synchronized (conn) { while (thread.isAlive()) conn.wait(100); }
                        } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
					}
					
					break;
				}
			}
		}
		else if(name == null)
			conn.rescanAll();
		else
		{
			// findHost throws when no host matches, so the rescan below runs only for a host that
			// was found.
			HostSystem hs = this.findHost(conn, name);
			if(hs != null)
			{
				String hostName = hs.getName();
				while(hostName == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ErrorGettingHostName"));
					hostName = hs.getName();
				}
				
				conn.runRescanOnHost(hs, hostName);
			}
		}
	}
}
