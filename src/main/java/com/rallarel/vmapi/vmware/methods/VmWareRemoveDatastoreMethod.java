/*
 * Detaches each raw device mapping disk whose file name equals the given URL from the VMs on every
 * host, then removes the datastore whose info URL equals it from the hosts that list it. Disks are
 * removed through reconfigVM_Task with up to five attempts each. Datastore removal makes one pass
 * over the hosts and, if nothing was removed, a second pass that rescans each host first. Null
 * answers from the server lead to a reconnect and a new read. The method throws only when a
 * matching datastore was found but no removal succeeded.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public class VmWareRemoveDatastoreMethod extends VmWareMethod
{
	/**
	 * Compared with equals, so case matters, against both the raw disk file name and the datastore
	 * URL.
	 */
	private final String url;
	
	public VmWareRemoveDatastoreMethod(String url)
	{
		super(OsMessageCatalog.getMessage("OS_RemoveDatastore"));
		this.url = url;
	}
	
	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException
	{
		if(SaUtil.doLog())
			conn.log("Remove Datastore [URL: " + url + "]");
		
		InventoryNavigator in = new InventoryNavigator(conn.getRootFolder());
		ManagedEntity[] meHostList = in.searchManagedEntities("HostSystem");
		
		// The same host list from this search is used for both the disk phase and the datastore
		// phase.
		while(meHostList == null)
		{
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
			in = new InventoryNavigator(conn.getRootFolder());
			meHostList = in.searchManagedEntities("HostSystem");
		}
		
		// Find all VMs that use a raw device lun, go through them and remove the disk
		for(ManagedEntity entry : meHostList)
		{
			HostSystem host =(HostSystem)entry;
			
			VirtualMachine[] vms = host.getVms();
			while(vms == null) 
			{
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMs"));
				vms = host.getVms();
			}
			
			if(SaUtil.doLog())
				conn.log("\tLooking for VM the uses Raw Device [Host: " + host.getName() + "] [NumberAvailable: " + vms.length + "]");
			
			for (VirtualMachine vm : vms) 
			{
				VirtualMachineConfigInfo vmConfig = vm.getConfig();
				// Only one reconnect is tried here; if the config is still null, the next check
				// skips this VM.
				if(vmConfig == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
					vmConfig = vm.getConfig();
				}
		
				if(vmConfig == null || vmConfig.isTemplate())
					continue; // templates are skipped, even if they have virtual disks
		
				String vmName = vmConfig.getName();
				while(vmName == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMUuid"));
					// The retry reads the name through a new getConfig call, because vmConfig
					// itself was already read and would return the same null.
					vmName = vm.getConfig().getName();
				}
		
				if(SaUtil.doLog())
					conn.log("\t\tVirtual Machine [UUID: " + vmConfig.getUuid() + "] [Name: " + vmName + "]");
		
				VirtualHardware config = vmConfig.getHardware();
				while(config == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMHardware"));
					config = vm.getConfig().getHardware();
				}
		
				VirtualDevice[] virtualDeviceList = config.getDevice();
				while(virtualDeviceList == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMDeviceList"));
					virtualDeviceList = vm.getConfig().getHardware().getDevice();
				}
		
				for (VirtualDevice device : virtualDeviceList) 
				{
					VirtualDeviceBackingInfo bi = device.getBacking();
		
					// Only disks backed by a raw device mapping are candidates; ordinary virtual
					// disks are never touched.
					if(device instanceof VirtualDisk && bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo)
					{
						VirtualDisk disk = (VirtualDisk) device;
						VirtualDiskRawDiskMappingVer1BackingInfo raw = (VirtualDiskRawDiskMappingVer1BackingInfo) bi;
						
						String rawFileName = raw.getFileName();
						while(rawFileName == null)
						{
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingRawFileName"));
							rawFileName = raw.getFileName();
						}
						
						String rawDeviceName = raw.getDeviceName();
						while(rawDeviceName == null)
						{
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingRawDeviceName"));
							rawDeviceName = raw.getDeviceName();
						}
						
						if (SaUtil.doLog())
							conn.log("\t\t\tCheck Raw Virtual Disk [FileName: "  + rawFileName + "] [DeviceName: " + rawDeviceName + "]");
		
						if (rawFileName.equals(url))
						{
							if (SaUtil.doLog())
								conn.log("\t\t\t\tRemove Virtual Disk From VM [VM: " + vmName + "] [Virtual Disk: " + rawDeviceName + "]");
		
							// The spec holds exactly one change: remove this disk and destroy its
							// backing file.
							VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
							VirtualDeviceConfigSpec vDeviceConfigSpec = new VirtualDeviceConfigSpec();
							vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { vDeviceConfigSpec });
		
							vDeviceConfigSpec.setDevice(disk);
							vDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
							vDeviceConfigSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
		
							VirtualDeviceConfigSpec[] vdiskSpecArray = new VirtualDeviceConfigSpec[] { vDeviceConfigSpec };
							// The field is assigned a single-entry array with the same change
							// object that setDeviceChange already received.
							vmConfigSpec.deviceChange = vdiskSpecArray;
		
							// Up to five attempts; the loop stops at the first attempt that
							// runTaskUtil reports as successful. If all five fail, no exception is
							// raised and the scan moves on.
							for (int i = 0; i < 5; i++)
							{
								Task vmTask = vm.reconfigVM_Task(vmConfigSpec);
								if (conn.runTaskUtil(vmTask,OsMessageCatalog.getMessage("OS_ErrorRemovingDatastore")))
									break;
							}
						}
					}
				}
			} // Done removing all disks from VMs
		}
		
		// doRescan marks the second pass, found records that a matching URL was seen, and
		// errorMessage keeps the text of the last failed removal.
		boolean doRescan = false;
		boolean removed = false;
		boolean found = false;
		String errorMessage = "";
		
		// Runs at most twice: if the first pass removes anything, removed ends the loop, and
		// otherwise the break below ends it after the rescan pass.
		while(!removed)
		{
			for(ManagedEntity entry : meHostList)
			{
				HostSystem host = (HostSystem)entry;
				String hostName = host.getName();
				while(hostName == null)
				{
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
					hostName = host.getName();
				}
				
				if(doRescan)
				{
					if(SaUtil.doLog())
						conn.log("\tRescan all HBAs and VMFS on Host [Name: " + hostName + "]");
					
					// The rescan happens before the datastore list is read, so the second pass
					// sees datastores as the host reports them after rescanning.
					conn.runRescanOnHost(host, hostName);
				}
				
				Datastore[] dsList = host.getDatastores();
				
				if(SaUtil.doLog())
					conn.log("\tLooking for Datastore on Host [Host: " + hostName + "] [URL: " + url + "] [NumAvailable: " + dsList.length +"]");
				
				for(Datastore ds : dsList)
				{
					DatastoreInfo dsInfo = ds.getInfo();
					
					while(dsInfo == null)
					{
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreInfo"));
						dsInfo = ds.getInfo();
					}
					
					String dsUrl = dsInfo.getUrl();
					while(dsUrl == null)
					{
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreUrl"));
						dsUrl = ds.getInfo().getUrl();
					}
					
					String dsName = dsInfo.getName();
					while(dsName == null)
					{
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreName"));
						dsName = ds.getInfo().getName();
					}
					
					// Every host in the pass whose datastore URL matches gets a removal attempt,
					// even after an earlier host has succeeded.
					if(dsUrl.equals(url))
					{
						if(SaUtil.doLog())
							conn.log("\t\tRemoving Datastore [Host: " + hostName + "] [Name: " + dsName + "] [URL: " + dsUrl + "]");
						
						try
						{
							// Set before the call, so a datastore that matched but failed to be
							// removed still counts as found.
							found = true;
							HostDatastoreSystem hds = host.getHostDatastoreSystem();
							hds.removeDatastore(ds);
							removed = true;
						}
						catch(Exception ex)
						{
							if(SaUtil.doLog())
								conn.log("\t\tError Removing Datastore [Host: " + hostName + "] [Name: " + dsName +  "] [Message: " + ex.toString() +  "]");
							
							// Only the last failure is kept. For example, if host A fails and host
							// B fails, the exception carries B's text.
							errorMessage = ex.toString();
						}
					}
					else
					{
						if(SaUtil.doLog())
							conn.log("\t\tDatastore is not correct, don't remove [Host: " + hostName + "] [Name: " + dsName + "] [URL: " + dsUrl + "]");
					}
				}
			}
			
			// A second pass, after a rescan of each host, runs only when the first removed nothing.
			if(doRescan)
				break;
			doRescan = true;
		}
		
		// If no datastore ever matched, the method returns normally. If one host failed and
		// another succeeded, removed is true and nothing is thrown.
		if(found && !removed)
		{
			if(SaUtil.doLog())
				conn.log("\t\tDatastore was not removed from any host");
			
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorRemovingDatastore") + errorMessage);
		}
	}
}
