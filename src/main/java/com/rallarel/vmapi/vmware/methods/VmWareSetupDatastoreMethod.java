/*
 * Finds the unresolved VMFS volume on the device given by deviceID, resignatures it, and renames
 * the datastore on that device to datastoreName. runMethod lists all hosts and clusters, then
 * picks the hosts of the named cluster, the named host, or every host. For each chosen host it
 * rescans storage and matches an unresolved volume extent whose path contains the device ID. It
 * then resignatures all of that volume's extents, locates the datastore on the LUN whose UUID
 * contains the device ID, and renames it. The search runs up to five passes and stops at the first
 * rename; almost every property read that yields null is followed by conn.reconnect and a re-read
 * until a value arrives.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;

public class VmWareSetupDatastoreMethod extends VmWareMethod {
	private final String deviceID;
	private final String datastoreName;
	/**
	 * When true, uuid is matched against cluster names; when false, against host names.
	 */
	private boolean isCluster;
	/**
	 * Name of the host or cluster to search, compared case-insensitively after trimming; the empty
	 * default makes every pass search all hosts.
	 */
	private String uuid;
	/**
	 * Only stored and returned here; runMethod never reads it.
	 */
	private long objectIndex;

	/**
	 * Starts with an empty uuid and isCluster false, so unless setUuid and setCluster are called
	 * before runMethod, every host is searched.
	 */
	public VmWareSetupDatastoreMethod(String deviceId, String dsName) {
		super("Setup Datastore");
		datastoreName = dsName;
		deviceID = deviceId;
		uuid = "";
		isCluster = false;
	}

	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException {
		if (SaUtil.doLog()) {
			conn.log("Setup Datastore [DeviceId: " + deviceID + "] [Name: " + datastoreName + "] [Cluster: " + isCluster + "] [ObjectName: " + uuid + "]");
		}

		// Both lists are fetched once, before the retry passes, and reused by all five passes; a
		// null result triggers a reconnect and a fresh search.
		ManagedEntity[] meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
		while (meHostList == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
			meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
		}

		ManagedEntity[] meClusterList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("ClusterComputeResource");
		while (meClusterList == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingClusters"));
			meClusterList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("ClusterComputeResource");
		}

		// Passes one to four target the named host or cluster and the fifth covers every host.
		// Example: uuid " esx01 " becomes "esx01"; if no host has that name, selectedHosts stays
		// null and even the first pass searches all hosts.
		String objName = uuid.trim();
		int count = 0;
		while (count < 5) {
			// The final attempt searches every host instead of the named object
			if (count > 3)
				objName = "";
			count++;

			Object[] selectedHosts = null;

			if (objName.length() > 0) {
				if (isCluster) {
					// Only the first cluster whose name matches is used, and its hosts become the
					// selection.
					for (ManagedEntity entry : meClusterList) {
						ClusterComputeResource ccr = (ClusterComputeResource) entry;
						if (ccr.getName().equalsIgnoreCase(objName)) {
							selectedHosts = ccr.getHosts();
							while (selectedHosts == null) {
								conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostsFromCluster"));
								selectedHosts = ccr.getHosts();
							}

							break;
						}
					}
				} else {
					for (ManagedEntity entry : meHostList) {
						HostSystem host = (HostSystem) entry;
						if (host.getName().equalsIgnoreCase(objName)) {
							selectedHosts = new ManagedEntity[1];
							selectedHosts[0] = host;
							break;
						}
					}
				}
			}

			// Reached when objName is empty or names no known host or cluster.
			if (selectedHosts == null) {
				selectedHosts = meHostList;
			}

			// Hosts are handled in order; a host that yields no match falls through to the next,
			// and the first successful rename ends the whole method.
			for (Object resource : selectedHosts) {
				HostSystem host = (HostSystem) resource;

				String hostName = host.getName();
				while (hostName == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
					hostName = host.getName();
				}

				HostDatastoreSystem hds = host.getHostDatastoreSystem();
				while (hds == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostDatastoreSystem"));
					hds = host.getHostDatastoreSystem();
				}

				HostStorageSystem hss = host.getHostStorageSystem();
				while (hss == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostStorageSystem"));
					hss = host.getHostStorageSystem();
				}

				HostConfigInfo config = host.getConfig();
				while (config == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfig"));
					config = host.getConfig();
				}

				if (SaUtil.doLog()) {
					conn.log("\tRescan all HBAs and VMFS on Host [Name: " + hostName + "]");
				}

				// The rescan runs before the query so the host's list of unresolved volumes
				// reflects its current devices.
				conn.runRescanOnHost(host, hostName);

				if (SaUtil.doLog()) {
					conn.log("\t\tQuery Unresolved VMFS Volumes...");
				}

				HostUnresolvedVmfsVolume[] vmfsVols = null;
				// Repeats until a non-null array comes back; a RuntimeFault goes to
				// handleRuntimeFault, and if that returns, the query is tried again.
				while (vmfsVols == null) {
					try {
						vmfsVols = hds.queryUnresolvedVmfsVolumes();
					} catch (RuntimeFault ex) {
						conn.handleRuntimeFault(ex, OsMessageCatalog.getMessage("OS_ErrorQueryingUnresolvedVmfsVolumesOnHost"));
					}
				}

				if (SaUtil.doLog()) {
					conn.log("\t\tQueried Unresolved VMFS Volumes [Size: " + vmfsVols.length + "]");
				}

				HostUnresolvedVmfsVolume vmfsVolume = null;
				// The first volume with any extent whose device path contains deviceID is chosen;
				// the inner break ends the extent scan and the check after it ends the volume
				// scan.
				for (HostUnresolvedVmfsVolume vmfs : vmfsVols) {
					HostUnresolvedVmfsExtent[] extents = vmfs.getExtent();
					while (extents == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMExtents"));
						extents = vmfs.getExtent();
					}

					if (SaUtil.doLog()) {
						conn.log("\t\tCheck VMFS Volume [UUID: " + vmfs.getVmfsUuid() + "] [Label: " + vmfs.getVmfsLabel() + "] [# Extents: " + extents.length + "]");
					}

					for (HostUnresolvedVmfsExtent extent : extents) {
						HostScsiDiskPartition partition = extent.getDevice();
						while (partition == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMExtents"));
							partition = extent.getDevice();
						}

						String devicePath = extent.getDevicePath();
						while (devicePath == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingExtentDevicePath"));
							devicePath = extent.getDevicePath();
						}

						if (SaUtil.doLog()) {
							conn.log("\t\t\tCheck Extent [DevicePath: " + devicePath + "] [partition: " + partition.getDiskName() + "]");
						}

						// Matching is by substring, so deviceID "abc" would match a path such as
						// "/dev/xabcx:1".
						if (devicePath.contains(deviceID)) {
							vmfsVolume = vmfs;
							break;
						}
					}

					if (vmfsVolume != null)
						break;
				}

				if (vmfsVolume != null) {
					HostUnresolvedVmfsExtent[] extents = vmfsVolume.getExtent();
					while (extents == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMExtents"));
						extents = vmfsVolume.getExtent();
					}

					// Every extent path of the chosen volume goes into the spec, not only the one
					// that matched, so the resignature request names the whole volume.
					String[] devicePath = new String[extents.length];
					int extentIndex = 0;
					for (HostUnresolvedVmfsExtent extent : extents) {
						devicePath[extentIndex] = extent.getDevicePath();
						while (devicePath[extentIndex] == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingExtentDevicePath"));
							devicePath[extentIndex] = extent.getDevicePath();
						}
						extentIndex++;
					}

					if (SaUtil.doLog()) {
						conn.log("\tFound VMFS Volume resignature it [UUID: " + vmfsVolume.getVmfsUuid() + "] [Label: " + vmfsVolume.getVmfsLabel() + "] [# Extents: " + extents.length + "]");
					}

					HostUnresolvedVmfsResignatureSpec spec = new HostUnresolvedVmfsResignatureSpec();
					spec.setExtentDevicePath(devicePath);

					int retryCount = 0;

					String vmfsUuid = vmfsVolume.getVmfsUuid();
					while (vmfsUuid == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVmfsUuid"));
						vmfsUuid = vmfsVolume.getVmfsUuid();
					}

					String vmfsLabel = vmfsVolume.getVmfsLabel();
					while (vmfsLabel == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVmfsLabel"));
						vmfsLabel = vmfsVolume.getVmfsLabel();
					}

					// Up to five attempts; the loop ends early when runTaskUtil returns true, and
					// the LUN lookup below runs whichever way it ends.
					while (retryCount < 5) {
						Task task = hds.resignatureUnresolvedVmfsVolume_Task(spec);
						if (conn.runTaskUtil(task, OsMessageCatalog.getMessage("OS_ErrorResignaturing", vmfsUuid, vmfsLabel))) {
							break;
						}
						retryCount++;
					}

					// The config read before the rescan and resignature supplies the SCSI LUN list
					// searched here.
					HostStorageDeviceInfo hostStorage = config.getStorageDevice();
					while (hostStorage == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostStorageSystem"));
						hostStorage = config.getStorageDevice();
					}

					ScsiLun[] scsiLunList = hostStorage.getScsiLun();
					while (scsiLunList == null) {
						conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostStorageSystem"));
						scsiLunList = hostStorage.getScsiLun();
					}

					if (SaUtil.doLog()) {
						conn.log("\t\t\tFind the SCSI LUN [Name: " + hostName + "] [# SCSI Luns: " + scsiLunList.length + "] [DeviceId: " + deviceID + "]");
					}

					ScsiLun lun = null;
					// The first LUN whose UUID contains deviceID as a substring is taken.
					for (ScsiLun sLun : scsiLunList) {
						String lunUuid = sLun.getUuid();
						while (lunUuid == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingLunUuid"));
							lunUuid = sLun.getUuid();
						}
						if (lunUuid.contains(deviceID)) {
							lun = sLun;
							break;
						}
					}

					if (lun != null) {
						Datastore[] dsList = host.getDatastores();
						while (dsList == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastores"));
							dsList = host.getDatastores();
						}

						String lunCanonicalName = lun.getCanonicalName();
						while (lunCanonicalName == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingLunCanonicalName"));
							lunCanonicalName = lun.getCanonicalName();
						}

						if (SaUtil.doLog()) {
							conn.log("\t\tGet DataStores for Host [Name: " + hostName + "] [# Datastores: " + dsList.length + "] [# SCSI Luns: " + scsiLunList.length + "] [Lun: " + lunCanonicalName + "]");
						}

						Datastore datastore = null;
						// A datastore matches when one of its VMFS extents sits on a disk whose
						// name equals the LUN's canonical name, ignoring case; non-VMFS datastores
						// are skipped. The break leaves only the extent loop, so if several
						// datastores match, the last one in dsList is kept.
						for (Datastore ds : dsList) {
							DatastoreInfo dsInfo = ds.getInfo();
							while (dsInfo == null) {
								conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoreInfo"));
								dsInfo = ds.getInfo();
							}

							if (dsInfo instanceof VmfsDatastoreInfo) {
								VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) dsInfo;

								HostVmfsVolume vol = vmfsInfo.getVmfs();
								while (vol == null) {
									conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVmfsInfo"));
									vol = vmfsInfo.getVmfs();
								}

								HostScsiDiskPartition[] hdps = vol.getExtent();
								while (hdps == null) {
									conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVmfsExtents"));
									hdps = vol.getExtent();
								}

								for (HostScsiDiskPartition hdp : hdps) {
									String diskName = hdp.getDiskName();
									while (diskName == null) {
										conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingLunDiskName"));
										diskName = hdp.getDiskName();
									}

									if (diskName.equalsIgnoreCase(lunCanonicalName)) {
										datastore = ds;
										break;
									}
								}
							}
						}

						if (datastore == null) {
							if (SaUtil.doLog()) {
								conn.log("\t\tNo Datastore found for Scsi Lun not found with device id [DeviceId: " + deviceID + "] [Lun: " + lun.getCanonicalName() + "]");
							}

							// Moves on to the next selected host without renaming anything.
							continue;
						}

						String dsName = datastore.getName();
						while (dsName == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingLunDiskName"));
							dsName = datastore.getName();
						}

						if (SaUtil.doLog()) {
							conn.log("\t\tDatastore Found to setup [Name: " + dsName + "] [New-Name: " + getMethodName() + "]");
						}

						boolean error = true;
						// The rename is retried after a reconnect when the session was lost; any
						// other fault, such as a name already in use, is thrown.
						while (error) {
							try {
								datastore.renameDatastore(datastoreName);
								error = false;
							} catch (RuntimeFault fault) {
								conn.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorQueryingUnresolvedVmfsVolumesOnHost"));
							}
						}

						if (SaUtil.doLog()) {
							conn.log("\t\tSuccessfully renamed Datastore [New Name: " + datastoreName + "] [Old Name: " + dsName + "]");
						}

						// Extra rescans run only when a whole set of hosts was searched, either
						// all hosts or a named cluster; for a single named host nothing more is
						// rescanned.
						if (objName.length() == 0 || isCluster) {
							for (final Object rescanEntry : selectedHosts) {
								// The loop variable is final so the anonymous thread can capture
								// it; each rescan runs on its own thread and runMethod does not
								// wait for any of them.
								Thread thread = new Thread() {
									@Override
									public void run() {
										try {
											String hostName = ((HostSystem) rescanEntry).getName();
											while (hostName == null) {
												conn.reconnect(OsMessageCatalog.getMessage("OS_ErrorGettingHostName"));
												hostName = ((HostSystem) rescanEntry).getName();
											}

											conn.runRescanOnHost((HostSystem) rescanEntry, hostName);
										} catch (Exception ex) {
										}
									}
								};

								thread.start();
							}
						}

						// Returning here skips every remaining host and pass; if no pass reaches
						// this line, runMethod ends normally after five passes with nothing
						// renamed.
						return;
					}

					if (SaUtil.doLog()) {
						conn.log("\t\tScsi Lun not found with device id [DeviceId: " + deviceID + "]");
					}
				}

				else if (SaUtil.doLog()) {
					conn.log("\tVMFS Volume not found, continue [DeviceId: " + deviceID + "]");
				}
			}
		}
	}

	public void setObjectIndex(long i) {
		objectIndex = i;
	}

	public long getObjectIndex() {
		return objectIndex;
	}

	/**
	 * Takes effect on the next runMethod call, which trims the value; it is stored untrimmed here.
	 */
	public void setUuid(String str) {
		uuid = str;
	}

	/**
	 * Changes how runMethod reads uuid: as a cluster name when true, a host name when false.
	 */
	public void setCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public boolean isCluster() {
		return isCluster;
	}

	public String getUuid() {
		return uuid;
	}
}
