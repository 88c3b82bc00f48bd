/*
 * Applies host best practices to one named host, or to every host when the name is null or empty.
 * For each host, the cluster information from the connection gives per-host best-practice lists.
 * These are split into iSCSI adapter settings (login timeout, delayed ACK), which go to each iSCSI
 * port, and the remaining entries, of which mpioPolicy sets round-robin multipathing on each LUN
 * of that host.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.serveragentapi.OsBestPractice;
import com.rallarel.vmapi.VirtualCluster;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostInternetScsiHbaParamValue;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VmWareSetHostBestPracticesMethod extends VmWareMethod
{
	/**
	 * Null or empty means all hosts in the inventory.
	 */
	private final String hostName;
	
	public VmWareSetHostBestPracticesMethod(String name)
	{
		super("Set Host Best Practices");
		this.hostName = name;
	}

	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException 
	{
		if (hostName != null && hostName.length() > 0)
		{
			HostSystem hs = findHost(conn, hostName);
			setBestPractices(conn, hs);
		}
		else
		{
			InventoryNavigator in = new InventoryNavigator(conn.getRootFolder());
			ManagedEntity[] meHostList = in.searchManagedEntities("HostSystem");
			
			while(meHostList == null)
			{
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostsforRescanAll"));
				in = new InventoryNavigator(conn.getRootFolder());
				meHostList = in.searchManagedEntities("HostSystem");
			}
			
			for(ManagedEntity entry : meHostList)
			{
				HostSystem hs = (HostSystem)entry;
				setBestPractices(conn, hs);
			}
		}
	}
	
	private void setBestPractices(VmWareViJavaConnection conn, HostSystem hs) throws VmWareMethodException, RemoteException 
	{	
		String hostName = hs.getName();
		while(hostName == null)
		{
			conn.reconnect("Error Getting Host Name");
			hostName =  hs.getName();
		}
		conn.log("Set Best Practices on Host [Name: " + hostName + "]");
		// Cluster information is requested for this host name, and every VirtualHost in it is
		// processed against the same HostSystem hs.
		ArrayList<VirtualCluster> clusterList = conn.getClusterInformation(false, hostName);
		for(VirtualCluster cluster : clusterList)
		{
			for(VirtualHost vh : cluster.getHostList())
			{
				ArrayList<OsBestPractice> osBPList = vh.getBestPracticeList();
				HashMap<String, OsBestPractice> hbaBP = new HashMap<String, OsBestPractice>();
				// Entries matched here are removed from osBPList, so the list passed on to MPIO
				// holds only the rest. For example, [iscsiLoginTimeout, mpioPolicy] gives hbaBP
				// {iscsilogintimeout} and osBPList [mpioPolicy].
				for(Iterator<OsBestPractice> iterbp = osBPList.iterator();iterbp.hasNext();)
				{
					OsBestPractice osbp =  iterbp.next();
					String bpName =osbp.getAttributeString(OsBestPractice.ATTRIndex_Index);
					// Matched ignoring case and stored in lower case, the keys that
					// setHBABestPracticesProperties looks up.
					if(bpName.equalsIgnoreCase("iscsiLogintimeout") || bpName.equalsIgnoreCase("delayedAck"))
					{
						// A second entry with the same name replaces the first under the same
						// lower-case key.
						hbaBP.put(bpName.toLowerCase(), osbp);
						iterbp.remove();
					}
				}
				
				if(!hbaBP.isEmpty())
					setHBABestPracticesProperties(conn, vh, hs, hbaBP);
				
				if(!osBPList.isEmpty())
					setMPIOBestPracticeProps(conn, vh, hs, osBPList);	
			}
		}
		
	}
	
	private void setMPIOBestPracticeProps(VmWareViJavaConnection conn, VirtualHost vh, HostSystem hs, ArrayList<OsBestPractice> osBPList) throws RemoteException, VmWareMethodException
	{
		// Only "mpioPolicy" entries have an effect. Each one sets VMW_PSP_RR on every LUN of the
		// host, addressed by LUN UUID. A duplicate entry repeats the same calls. A LUN that
		// fails does not stop the others; the method then throws for it.
		for(OsBestPractice osbp : osBPList)
		{
			String bpName =osbp.getAttributeString(OsBestPractice.ATTRIndex_Index);
			if (bpName.equalsIgnoreCase("mpioPolicy"))
			{
				try
                {
	                // Fetched once per mpioPolicy entry and shared by all LUN calls in that pass.
	                HostStorageSystem hStoragesys = hs.getHostStorageSystem();
	                VmWareMethodException failed = null;
	                for(VirtualScsiLun scsiLun : vh.getLunList())
	                {
		                String lunUUID = scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_UUID);
		                HostMultipathInfoLogicalUnitPolicy mpio = new HostMultipathInfoLogicalUnitPolicy();
		                mpio.setPolicy("VMW_PSP_RR");
		                try
		                {
		                	hStoragesys.setMultipathLunPolicy(lunUUID, mpio);
		                }
		                catch (InvalidProperty | RuntimeFault e)
		                {
		                	e.printStackTrace();
		                	// Each failing LUN replaces the stored exception, so the one thrown
		                	// names the last LUN that failed.
		                	failed = new VmWareMethodException(OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_LunMpioMess",
		                			scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_Name), scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_MpioPolicy)), e);
		                }
	                }
	                // A VmWareMethodException is not caught by the outer catch, so it reaches the
	                // caller.
	                if (failed != null)
	                	throw failed;
                }
                catch (InvalidProperty | RuntimeFault e)
                {
	               e.printStackTrace();
                } 
			}
		}
	}
	
	private void setHBABestPracticesProperties(VmWareViJavaConnection conn, VirtualHost vh, HostSystem hs, HashMap<String, OsBestPractice> hbaBP) throws RemoteException
	{
		//HBA Best Practices
		ArrayList<VirtualPort> ports = vh.getPortList();
		for(VirtualPort port : ports)
		{
			// Ports without the iSCSI flag are skipped; only iSCSI adapters take these options.
			if(port.getAttributeBoolean(VirtualPort.ATTRIndex_iSCSI))
			{
				ArrayList<HostInternetScsiHbaParamValue> ihbaAdvOptions = new ArrayList<HostInternetScsiHbaParamValue>();
				if(hbaBP.containsKey("iscsilogintimeout"))
				{
					HostInternetScsiHbaParamValue ltout = new HostInternetScsiHbaParamValue();
					ltout.setKey("LoginTimeout");
					// The timeout is fixed at 60; the best-practice entry only switches the option
					// on and does not supply the value.
					ltout.setValue(new Integer(60));
					ihbaAdvOptions.add(ltout);
				}
				
				if(hbaBP.containsKey("delayedack"))
				{
					HostInternetScsiHbaParamValue dAck = new HostInternetScsiHbaParamValue();
					dAck.setKey("DelayedAck");
					// Delayed ACK is always turned off when the entry is present.
					dAck.setValue(new Boolean(false));
					ihbaAdvOptions.add(dAck);
				}
				
				try
				{
					if(!ihbaAdvOptions.isEmpty())
					{
						HostStorageSystem hStoragesys = hs.getHostStorageSystem();
						// The port's device attribute names the adapter. A null target set applies
						// the options to the adapter itself rather than to particular targets.
						hStoragesys.updateInternetScsiAdvancedOptions(port.getAttributeString(VirtualPort.ATTRIndex_Device),
																	  null, 
																	  ihbaAdvOptions.toArray(new HostInternetScsiHbaParamValue[ihbaAdvOptions.size()]));
					}
				} catch (InvalidProperty | RuntimeFault | HostConfigFault | NotFound e)
				{
					// A fault on one port is printed and the loop goes on to the next port.
					e.printStackTrace();
				}
			}
		}
	}
}
