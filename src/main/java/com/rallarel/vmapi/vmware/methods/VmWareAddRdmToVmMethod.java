/*
 * Attaches a host SCSI LUN to a VM as a physical-compatibility raw device mapping. runMethod makes
 * up to five passes over the inventory's hosts, rescanning each one. On each host it looks for an
 * available-for-VMFS disk whose UUID contains deviceId and a non-template VM whose config UUID
 * equals virtualMachineId, ignoring case. Once both are found, it takes the VM's first datastore,
 * its last LSI Logic controller and a free unit number, and builds a reconfigure spec holding the
 * RDM disk. It then runs the reconfigure task up to five times. A null read from the API is
 * treated as a dropped session, so the code calls conn.reconnect and reads again.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.Description;
import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskCompatibilityMode;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

/**
 * 
 * Adds a disk to a VM as an RDM, searching the hosts for the disk
 * and for the VM to add it to.
 *
 */
public class VmWareAddRdmToVmMethod extends VmWareMethod {
	/**
	 * Matched as a substring of each candidate disk's UUID, not as an exact value; setDeviceId can
	 * change it between runs.
	 */
	private String deviceId;
	/**
	 * Compared case-insensitively with the VM's config UUID.
	 */
	private final String virtualMachineId;
	
	/**
	 * Constructor.
	 * 
	 * @param deviceId Disk to look for
	 * @param vm VM's identifier to search for
	 */
	public VmWareAddRdmToVmMethod(final String deviceId, final String vm) {
		super(OsMessageCatalog.getMessage("OS_AddRdmToVm"));
		this.deviceId = deviceId;
		this.virtualMachineId = vm;
	}

	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException {
		if (SaUtil.doLog()) {
			conn.log("Adding RDM to Virtual Machine Datastore [DeviceId:" + this.deviceId + "] [VirtualMachineID:" + this.virtualMachineId + "]");
		}				
		
		HostScsiDisk createDisk = null;
		String createDiskGuid = null;		
		String createDeviceName = null;
		VirtualMachine vm = null;	
				
		// The disk and the VM found so far survive from pass to pass, so one can be found in one
		// pass and the other in a later pass. A pass ends early once both are set.
		for(int count = 0; count < 5; count++) {
			ManagedEntity[] meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
			
			// A null host list triggers a reconnect and a new search, repeated with no limit until
			// a list comes back.
			while (meHostList == null ) {
				//big problem, reconnect and see if we were just dropped.
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
				meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");				
			}	
						
			for (ManagedEntity entry : meHostList) {				
				
				HostSystem host = (HostSystem)entry;	
						
				// A host whose connection or service instance is gone is skipped without a
				// reconnect.
				if (host.getServerConnection() == null || host.getServerConnection().getServiceInstance() == null) {
					if (SaUtil.doLog()) {
						conn.log("Server Connection is no longer valid for host, continue");
					}	
					continue;
				}
												
				String hostName;
				// Each do/while of this shape re-reads after a reconnect until the value is
				// non-null, with no retry bound.
				do {
					hostName = host.getName();
					if (hostName == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
					}				
				} while (hostName == null);	
				
				HostDatastoreSystem hds;
				do {
					hds = host.getHostDatastoreSystem();
					if (hds == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostDatastoreSystem"));
					}				
				} while (hds == null);						
				
				HostStorageSystem hss;
				do {
					hss = host.getHostStorageSystem();
					if (hss == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostStorageSystem"));
					}				
				} while (hss == null);	
											
				if (SaUtil.doLog()) {					
					conn.log(OsMessageCatalog.getMessage("OS_RescanHbasAndVmfsOnHost", hostName));
				}					
				// The rescan runs before queryAvailableDisksForVmfs, so the disk query sees the
				// host's state after the rescan.
				conn.runRescanOnHost(host, hostName);					
															
				// Passing null asks for disks not already used by any VMFS datastore, so a LUN
				// that already backs a datastore is never a candidate.
				HostScsiDisk[] scsiDiskList = hds.queryAvailableDisksForVmfs(null);
				
				if (scsiDiskList == null) {
					if (SaUtil.doLog()) {
						conn.log("Error getting SCSI Disks available via queryAvailableDisksForVmfs() [Host: " + hostName + "]");
					}	
					// This continue and the one for an empty list also skip the VM search below,
					// so the VM is only looked for on hosts that report at least one available
					// disk.
					continue;
				}
				else {
					if (SaUtil.doLog()) {
						conn.log("\tLooking for Available Disks for VMFS [Host: " + hostName + "] [NumberAvailable: " + scsiDiskList.length + "]");
					}
					
					if (scsiDiskList.length == 0) {
						continue;
					}
					
					for(HostScsiDisk disk : scsiDiskList) {
						String guid;
						do {
							guid = disk.getUuid();
							if (guid == null) {
								conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDiskGuid"));
							}			
						} while (guid == null);	
						
						String deviceName;
						do {
							deviceName = disk.getDeviceName();
							if (deviceName == null) {
								conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDiskDeviceName"));
							}			
						} while (deviceName == null);	
														
						if (SaUtil.doLog()) {
							conn.log("\t\tCheck if Disk [UUID: " + guid + "] [DiskName: " + deviceName +  "] [W/ Device ID: " + this.deviceId + "]");
						}
						// This is a substring test: a deviceId of "4a2b" matches a UUID such as
						// "02004a2b99". The first matching disk on a host wins, and a later host's
						// match can replace an earlier one while the VM is still unfound.
						if (guid.indexOf(this.deviceId) >= 0) {
							createDisk = disk;
							createDiskGuid = guid;
							createDeviceName = deviceName;
							break;
						}			
					}
				}
					
				//find the VM to add the disk to, if not found yet
				if(vm == null) {
					// The VM search runs only until a VM is found; after that, later hosts are
					// scanned for the disk alone.
					VirtualMachine [] vmList;
					do {
						vmList = host.getVms();
						if (vmList == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMs"));
						}
					} while (vmList == null);			
					
					if (SaUtil.doLog()) {
						conn.log("\tLooking for Correct VM [Host: " + hostName + "] [NumberAvailable: " + vmList.length + "] [VM ID: " + this.virtualMachineId + "]");
					}
					
					for(VirtualMachine v : vmList) {							
						VirtualMachineConfigInfo vmConfig = v.getConfig();
						if (vmConfig == null) {
							// Only one reconnect and re-read is tried here; a VM whose config
							// stays null is skipped.
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
							vmConfig = v.getConfig();
						}
						
						if (vmConfig == null) {							
							continue; 
						}
						
						//in case we pick up virtual appliance templates, continue
						if (vmConfig.isTemplate()) {
							continue;
						}
						
						String vmUuid;
						do {
							vmUuid = vmConfig.getUuid();
							if (vmUuid == null) {
								conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMUuid"));
							}			
						} while (vmUuid == null);	
									
						if (SaUtil.doLog()) {							
							conn.log("\t\tDisk [UUID: " + vmUuid + "] [DiskName: " + vmConfig.getName() +  "]");
						}
								
						// The first non-template VM on the host whose UUID matches is chosen.
						if (vmUuid.equalsIgnoreCase(this.virtualMachineId)) {
							vm = v;
							break;
						}
										
					}
				}
				
				// A host yields a result only when both the disk and the VM are known; otherwise
				// the scan moves to the next host.
				if (createDisk == null || vm == null) {
					continue;
				}
				else {
					break;
				}				
			}
			
			if (createDisk == null || vm == null) {
				continue;
			}
			else {
				break;
			}
		}
		
		// Reached after five passes, or earlier once both are found; the disk is checked first, so
		// that error wins when both are missing.
		if (createDisk == null) {
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_UnassignedDiskNotFoundWithDeviceId", this.deviceId));
		}
		
		if (vm == null) {
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_NoVMFoundWithCorrectId", this.virtualMachineId));
		}
		
		Datastore[] dsList;
		do {
			dsList =  vm.getDatastores();
			
			if (dsList == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMDatastores"));
			}
		} while (dsList == null);		
		
		VirtualMachineConfigInfo vmConfig = vm.getConfig();
		if (vmConfig == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
			// Unlike the looping reads, the config gets one reconnect and one retry, then the
			// method fails.
			vmConfig = vm.getConfig();
		}
		
		if (vmConfig == null) {
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
		}
		
		// Only the first datastore is used later, as the home of the mapping file.
		if (dsList.length == 0) {
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_NoDatastoresFoundOnVM", this.virtualMachineId, vmConfig.getName()));
		}
		
		//okay, setup VM to add the disk
		Datastore ds = dsList[0];
		VirtualDevice controller = null;		
		VirtualHardware vmHardware;
		do {
			vmHardware = vmConfig.getHardware(); 
			if (vmHardware == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMHardware"));
			}
		} while (vmHardware == null);	
		
		
		VirtualDevice[] virtualDeviceList;
		do {
			virtualDeviceList = vmHardware.getDevice();
			if (virtualDeviceList == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMDeviceList"));
			}
		} while (virtualDeviceList == null);	
		
		//The next LUN is one past the highest unit number in use by a virtual disk.
		int nextLun = 1; 
		for(VirtualDevice device : virtualDeviceList) {
             if (device instanceof VirtualLsiLogicController || device instanceof VirtualLsiLogicSASController) {
                 //the last LSI Logic controller found is used
            	 controller = device;
             }
        
             // Unit numbers are counted from every virtual disk, whatever controller it sits on.
             // Disks at units 0, 1 and 2 give nextLun 3, and a VM with no disks keeps 1.
             if (device instanceof VirtualDisk) {
            	 VirtualDisk disk = (VirtualDisk)device;            	 
            	 Integer unitNumber;
            	 do {
            		 unitNumber = disk.getUnitNumber();
            		 if (unitNumber == null) {
            			 conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingUnitNumber"));
            		 }            		 
            	 } while (unitNumber == null);  	
            	            	 
            	 if (unitNumber >= nextLun) {
            		 nextLun = unitNumber + 1;
            	 }            	 
             }
		}
		
		// Only LsiLogic and LsiLogic SAS controllers are recognised, so a VM with any other
		// controller type ends up here.
		if (controller == null) {
			//vm has no scsi controller
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_NoScsiControllerFoundForVM", this.virtualMachineId, vmConfig.getName()));
		}
		
		HostDiskDimensionsLba capacity;
		do {
			capacity = createDisk.getCapacity(); 
			if (capacity == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingUnitNumber"));
			}
		} while (capacity == null);
		
		String dsName;
		do {
			dsName = ds.getName();
			if (dsName == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreName"));
			}
			
		} while (dsName == null);
				
		// Block count times block size in KB; for example, 4,194,304 blocks of 512 bytes give 2,097,152.
		long size =  capacity.getBlock() * capacity.getBlockSize() / 1024; 
		// The mapping file sits at the datastore root, named after the LUN UUID, e.g.
		// "[datastore1] 0200ab.vmdk".
		String vmdkLoc = "[" + dsName + "] " + createDiskGuid + ".vmdk";
		
		if (SaUtil.doLog()) {
			
			Description controllerInfo;
			do {
				// The controller description is fetched only for this log output.
				controllerInfo = controller.getDeviceInfo();
				if (controllerInfo == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingControllerInfo"));
				}				
			} while (controllerInfo == null);
			
			conn.log("\tFound components for adding RDM to Virtual Machine [Disk: " + this.deviceId + "] [Virtual Machine: " + vmConfig.getName() + "] [Datastore: " + dsName + "]");
			conn.log("\t\tCreate Virtual Disk to add [CompatibilityMode: " + VirtualDiskCompatibilityMode.physicalMode.toString()  
					+ "] [DiskMode: " 
					+ VirtualDiskMode.independent_persistent.toString() 
					+ "] [SizeInKB: " + size + "] [BlockCount: " + capacity.getBlock() + "] [DeviceName: " + createDeviceName + "] [LunUuid: " + createDiskGuid + "]");	
			conn.log("\t\tAdd to controller [Type: " + controller.getClass().getCanonicalName() + "] [Name: " + controllerInfo.getLabel() + "] [Key: " + controller.getKey() + "] [NextLun: " + nextLun + "]");			
			conn.log("\t\tSet Location for VMDK in Datastore [Datastore: " + dsName + "] [VMDK Location: " + vmdkLoc + "]");
		}
		
		// Unit number 7 is reserved for the SCSI controller itself, so it is moved to 8. This runs
		// after the logging above, which therefore shows the value before the adjustment.
		if (nextLun == 7) {
			nextLun++; //skip unit number 7
			if (SaUtil.doLog()) {
				conn.log("\t\tNext LUN found was 7, increase it to 8");
			}			
		}
		
		ManagedObjectReference dsMor;
		do {
			dsMor = ds.getMOR();
			if (dsMor == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreMor"));
			}			
		} while (dsMor == null);				
		
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec vDeviceConfigSpec = new VirtualDeviceConfigSpec();	
		
		// The array holds the device spec object itself, so the settings made on it below are
		// still part of this spec.
		vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] {vDeviceConfigSpec});                             
	
        // add operation
        vDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        // need to create the disk
        vDeviceConfigSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);               
        
       // build the RDM disk to add
        VirtualDisk rdmDisk = new VirtualDisk();
        rdmDisk.setCapacityInKB(size);
        // A negative key marks a device that does not exist yet; the server assigns the real key.
        rdmDisk.setKey(-1);
        rdmDisk.setControllerKey(controller.getKey());
        // The controller key and unit number together choose the disk's slot on the VM.
        rdmDisk.setUnitNumber(nextLun);
        
        VirtualDiskRawDiskMappingVer1BackingInfo rdmBacking = new VirtualDiskRawDiskMappingVer1BackingInfo();
        // The compatibility and disk modes are passed as the enums' string forms, which is the
        // type these setters take.
        rdmBacking.setCompatibilityMode(VirtualDiskCompatibilityMode.physicalMode.toString());                      
        rdmBacking.setDatastore(dsMor);       
        rdmBacking.setFileName(vmdkLoc);                          
        rdmBacking.setDiskMode(VirtualDiskMode.independent_persistent.toString());
        // The LUN UUID and device name both come from the same matched HostScsiDisk, which ties
        // the mapping to that LUN.
        rdmBacking.setLunUuid(createDiskGuid);              
        rdmBacking.setDeviceName(createDeviceName);
        rdmDisk.setBacking(rdmBacking);
        vDeviceConfigSpec.setDevice(rdmDisk); 
                
        int retryCount = 0;
        // Up to five reconfigure attempts, stopping at the first task runTaskUtil reports as
        // successful. After five failures the method throws.
        while (retryCount < 5) {        	        
	        // Each attempt resubmits the same spec, with the same unit number and file name.
	        Task vmTask = vm.reconfigVM_Task(vmConfigSpec);                  
	        if (conn.runTaskUtil(vmTask, OsMessageCatalog.getMessage("OS_ErrorAddingVirtualDiskToVM", vm.getName()))) {
	        	break;
	        }
	        retryCount++;
        }
        if (retryCount == 5)
        	throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorAddingVirtualDiskToVM", vm.getName()));
	}	

	/**
	 * Gets the device id of the disk to add
	 * @return the device id of the disk
	 */
	public String getDeviceId() {
		return this.deviceId;
	}
	
	/**
	 * Gets the identifier of the VM to add the disk to
	 * @return VM's identifier
	 */
	public String getVirtualMachineId() {
		return this.virtualMachineId;
	}

	/**
	 * sets the deviceId for the disk
	 * @param deviceId the device id of the disk
	 */
	public void setDeviceId(String deviceId) {
		// Changes the substring the next runMethod matches disk UUIDs against; virtualMachineId is
		// final and has no setter.
		this.deviceId = deviceId;
		
	}	
	
}
