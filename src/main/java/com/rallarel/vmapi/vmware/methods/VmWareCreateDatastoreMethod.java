/*
 * Creates a VMFS datastore named datastoreName on the first available SCSI disk whose UUID
 * contains deviceID. The disk is searched on the hosts of a named cluster, on one named host, or
 * on every host in the inventory. runMethod reads the host and cluster lists once, then makes up
 * to 20 passes. Each pass narrows the hosts by uuid and isCluster, rescans each candidate and
 * queries its disks available for VMFS; on the first match it fetches create options, sets the
 * volume name, creates the datastore and returns. The setters must run before runMethod, because
 * uuid is trimmed without a null check and isCluster decides how uuid is matched.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.common.util.Release;
import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class VmWareCreateDatastoreMethod extends VmWareMethod {
    private final String datastoreName;
    /**
     * Matched against each disk UUID with indexOf, so any disk whose UUID merely contains this
     * text is accepted; the comparison is case-sensitive.
     */
    private String deviceID;
    /**
     * Block size in MB, written into the create spec only for hosts whose major release is below
     * 5; a value of 0 becomes 2 in the setter.
     */
    private int blockSize;
    private boolean isCluster;
    /**
     * Name of the target host or cluster, compared case-insensitively with getName(); it is not
     * compared with disk UUIDs.
     */
    private String uuid;
    private long objectIndex;
    public VmWareCreateDatastoreMethod(String deviceId, String dsName) {
        super(OsMessageCatalog.getMessage("OS_CreateDatastore"));
        deviceID=deviceId;
        datastoreName=dsName;
        blockSize=2;
    }
    @Override
    public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException {
        if(blockSize==0)
            blockSize=2;
        // Trimmed copy used for matching, while the log lines show the untrimmed uuid; it is
        // blanked after pass 10 so that the later passes search every host.
        String objName = uuid.trim();
        if(SaUtil.doLog()) {
            conn.log("Creating Datastore [DeviceId: " + deviceID +"]" +
                    " [Name: " + datastoreName + "]" +
                    " [BlockSize: " + blockSize +" MB]" +
                    " [Cluster: " + isCluster +"]" +
                    " [ObjectName: " + uuid +"]");
        }

        // lets get the hosts
        ManagedEntity[] meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
        // Repeats the inventory search until it returns non-null, with a reconnect between tries;
        // the same pattern guards every null answer below.
        while (meHostList == null) {
            conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
            meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
        }

        // The cluster list is always fetched, but it is only searched when isCluster is set and
        // objName is not blank.
        ManagedEntity[] meClusterList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("ClusterComputeResource");
        while (meClusterList == null) {
            conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingClusters"));
            meClusterList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("ClusterComputeResource");
        }

        // attempt is incremented in the loop test, so the body sees 1 to 20; pass 1 skips the
        // wait, giving at most 19 waits of 5 s (95 s) plus rescan time.
        int attempt = 0;
        int MAX_TO_TRY = 20;

        while ((attempt++) < MAX_TO_TRY) {

            if (attempt != 1) {
                if (SaUtil.doLog()) {
                    conn.log("\tWait for 5 seconds to try rescan and find device again" +
                            " [# of Clusters: " + meClusterList.length + "]" +
                            " [# of Host: " + meHostList.length + "]" +
                            " [ObjectName: " + uuid +"]" +
                            " [IsCluster: " + isCluster +"]" +
                            " [Count: " + attempt + " of " + MAX_TO_TRY + "]" +
                            "...");
                }

                Util.sleepInSeconds(5);
            }

            // if attempts are over 10 lets just set the object name to blank
            if (attempt > 10)
                objName = "";

            // Stays null when objName is blank or no name matches, and then falls back to the full
            // host list; a cluster match yields that cluster's hosts, and a host match yields a
            // one-element array.
            ManagedEntity[] targetHosts = null;
            if (objName.length() > 0) {
                if (isCluster) {
                    for (ManagedEntity entry : meClusterList) {
                        ClusterComputeResource ccr = (ClusterComputeResource) entry;
                        String hostName = ccr.getName();

                        while (hostName == null) {
                            conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
                            hostName = ccr.getName();
                        }

                        // The first cluster whose name matches ignoring case wins, and the loop
                        // stops there.
                        if (hostName.equalsIgnoreCase(objName)) {
                            targetHosts = ccr.getHosts();
                            while (targetHosts == null) {
                                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostsFromCluster"));
                                targetHosts = ccr.getHosts();
                            }

                            break;
                        }
                    }
                } else {
                    for (ManagedEntity entry : meHostList) {
                        HostSystem host = (HostSystem) entry;

                        String hostName = host.getName();
                        while (hostName == null) {
                            conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
                            hostName = host.getName();
                        }

                        if (hostName.equalsIgnoreCase(objName)) {
                            targetHosts = new ManagedEntity[1];
                            targetHosts[0] = host;
                            
                            break;
                        }
                    }
                }
            }
    
            if (targetHosts == null)
                targetHosts = meHostList;

            if (SaUtil.doLog()) {
                conn.log("\t\tFound Hosts to look for Device on" +
                        " [Host Count: "+targetHosts.length + "]" +
                        " [Available Host Count: "+ meHostList.length + "]");
            }
    
            // Hosts are tried in order; the first one exposing a matching disk receives the
            // datastore and the method returns, so later hosts and passes are skipped.
            for (ManagedEntity entry : targetHosts) {
                HostSystem host = (HostSystem) entry;
                HostScsiDisk createDisk = null;
                String createDiskGuid = null;
                String createDiskDeviceName = null;
                String createDiskDevicePath = null;

                String hostName = host.getName();

                while (hostName == null) {
                    conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
                    hostName = host.getName();
                }

                HostDatastoreSystem hds =  host.getHostDatastoreSystem();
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

                Release release = null;

                // The product version decides below whether the block size is written into the
                // spec.
                AboutInfo info = config.getProduct();
                while (info == null) {
                    conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfig"));
                    // Reads the config again on each retry rather than reusing the old config
                    // object.
                    info = host.getConfig().getProduct();
                }

                release = new Release(info.version);

                if(SaUtil.doLog()) {
                    conn.log("\t\tRescan all HBAs and VMFS on Host [Name: " + hostName + "]");
                }

                /// rescan so that the disks are available
                conn.runRescanOnHost(host, hostName);

                if(SaUtil.doLog()) {
                    conn.log("\t\tQuery Available Disks for VMFS Volumes...");
                }

                // A null datastore argument asks for disks that can hold a new VMFS datastore, as
                // opposed to disks for extending an existing one.
                HostScsiDisk[] scsiDiskList = hds.queryAvailableDisksForVmfs(null);

                // A null or empty disk list skips only this host; the pass goes on with the next
                // host.
                if (scsiDiskList == null) {
                    if(SaUtil.doLog()) {
                        conn.log("Error getting SCSI Disks available via queryAvailableDisksForVmfs()");
                    }
                    continue;
                }

                if(SaUtil.doLog()) {
                    conn.log("\tLooking for Available Disks for VMFS [Host: " + hostName + "] [NumberAvailable: " + scsiDiskList.length + "]");
                }
                
                if(scsiDiskList.length == 0) {
                    continue;
                }

                for (HostScsiDisk disk : scsiDiskList) {
                    // handle any missing data
                    String guid = disk.getUuid();
                    // A missing UUID is recovered by querying the disk list again and copying the
                    // UUID of the entry with the same canonical name; this repeats until one is
                    // found.
                    while (guid == null) {
                        conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDiskGuid"));
                        for (HostScsiDisk again : hds.queryAvailableDisksForVmfs(null)) {
                            if (disk.getCanonicalName().equals(again.getCanonicalName())) guid = again.getUuid();
                        }
                    }

                    String deviceName = disk.getDeviceName();
                    while (deviceName == null) {
                        conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDiskDeviceName"));
                        deviceName = disk.getDeviceName();
                    }

                    String devicePath = disk.getDevicePath();
                    while (devicePath == null) {
                        conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDiskDevicePath"));
                        devicePath = disk.getDevicePath();
                    }

                    if(SaUtil.doLog()) {
                        conn.log("\t\tDisk [UUID: " + guid + "]" +
                                " [DiskName: " + deviceName + "]" +
                                " [DevicePath: " + devicePath + "]");
                    }

                    // Example: with deviceID "ABC", a disk whose UUID contains "ABC" is taken,
                    // while one that contains only "abc" is not.
                    if (guid.indexOf(deviceID) >= 0) {
                        createDisk = disk;
                        createDiskGuid = guid;
                        createDiskDeviceName = deviceName;
                        createDiskDevicePath = devicePath;
                        break;
                    }
                } // end for each device

                if (createDisk != null) {
                    if(SaUtil.doLog()) {
                        conn.log("\tFound Disk to create VMFS Datastore on [UUID: " + createDiskGuid +"]" +
                                " [DiskName: " + createDiskDeviceName + "]" +
                                " [DevicePath: " + createDiskDevicePath + "]" +
                                " [BlockSize: " + blockSize +" MB]");
                    }

                    try
                    {
                        // The result is discarded; a failure is logged and triggers a reconnect,
                        // but creation still goes ahead.
                        hds.queryUnresolvedVmfsVolumes();
                    } catch (Exception ex) {
                        if(SaUtil.doLog()) {
                            conn.log("\tError returned when Query Unresolved VMFS Volumes on host [Message: " + ex.toString() +"]");
                        }
                        conn.reconnect(OsMessageCatalog.getMessage("OS_ErrorQueryingUnresolvedVmfsVolumesOnHost"));
                    }

                    if(SaUtil.doLog()) {
                        conn.log("\tQuery VMFS Host for Datastore Create Options on device [Release: " + release + "]" +
                                " [DevicePath: " + createDiskDevicePath + "]");
                    }

                    VmfsDatastoreOption[] datastoreOptions = hds.queryVmfsDatastoreCreateOptions(createDiskDevicePath);
                        
                    // An empty option array is handled like null, because element 0 is read right
                    // after this loop.
                    while((datastoreOptions == null) || (datastoreOptions.length == 0)) {
                        conn.reconnect(OsMessageCatalog.getMessage("OS_ErrorQueryingDatastoreOptions", hostName, createDiskDevicePath));
                        datastoreOptions = hds.queryVmfsDatastoreCreateOptions(createDiskDevicePath);
                    }

                    // Takes the first option the host proposes; only the volume name and, on older
                    // releases, the block size are changed, and every other field keeps the host's
                    // value.
                    VmfsDatastoreCreateSpec createOptions = (VmfsDatastoreCreateSpec) datastoreOptions[0].getSpec();
                    createOptions.getVmfs().setVolumeName(datastoreName);

                        // Example: a host reporting 4.1 gets blockSize (2 MB by default), while a
                        // 5.0 host keeps the block size from the proposed spec.
                        if (release.getMajor() < 5)
                        createOptions.getVmfs().setBlockSizeMb(blockSize);

                    if(SaUtil.doLog()) {
                        conn.log("\tRun create Datastore" +
                                " [Release: " + release + "]" +
                                " [Datastore Name: " + datastoreName +"]" +
                                " [Host Name: " + hostName +"]" +
                                " [Disk UUID: " + createDiskGuid +"]" +
                                " [Disk Name: " + createDiskDeviceName +"]" +
                                " [Disk Device Path: " + createDiskDevicePath + "]");
                    }
                    
                    Datastore dataStore = null;

                    // A RuntimeFault goes to conn.handleRuntimeFault and, if that returns,
                    // creation is tried again; a null result raises VmWareMethodException instead
                    // of looping.
                    while (dataStore == null) {
                        try {
                            dataStore = hds.createVmfsDatastore(createOptions);
                            if (dataStore == null) {
                                throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_DatastoreNotCreatedProperlyOnHost",
                                        hostName, createDiskGuid, createDiskDeviceName, createDiskDevicePath));
                            }
                        } catch(RuntimeFault rfe) {
                            conn.handleRuntimeFault(rfe, OsMessageCatalog.getMessage("OS_ErrorCreatingDatastore"));
                        }
                    }

                    if(SaUtil.doLog()) {
                        conn.log("\tSuccessfully created VMFS Datastore [UUID: " + createDiskGuid + "]" +
                                " [DiskName: " + createDiskDeviceName + "]" +
                                " [DevicePath: " + createDisk.getDevicePath() + "]");
                    }
                    
                    // rescan all target hosts in parallel
                    if (objName.length() == 0 || isCluster) {
                        // Runs only when the search covered all hosts or a cluster, so that every
                        // target host rescans and sees the new datastore; a single named host
                        // skips this step.
                        ArrayList<Thread> threadList = new ArrayList<Thread>();
                        for (ManagedEntity entry2 : targetHosts) {
                            // Each host gets its own thread, and exceptions are swallowed inside
                            // run so that one failing host cannot stop the rescans of the others.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        String hostName = ((HostSystem) entry2).getName();

                                        while (hostName == null) {
                                            conn.reconnect(OsMessageCatalog.getMessage("OS_ErrorGettingHostName"));
                                            hostName = ((HostSystem) entry2).getName();
                                        }

                                        conn.runRescanOnHost((HostSystem) entry2, hostName);
                                    } catch(Exception ignored) {
                                    }
                                } // end of run
                            };
                            
                            thread.start();
                            threadList.add(thread);
                        } // end for each host

                        // lets join all the threads
                        for (Thread thread : threadList) {
                            try {
                                // Waits for every rescan before returning; an interrupt is
                                // ignored, and joining moves on to the next thread.
                                thread.join();
                            } catch (InterruptedException ignored) {
                            }
                        } // end for each thread

                    }

                    // Exactly one datastore is created per call; returning here ends both the host
                    // loop and the retry loop.
                    return;
                } // end if we found the disk

                // Unlike most messages, this one is logged even when SaUtil.doLog() is false.
                conn.log("\t\tDisk not found on Host [Name: " + hostName + "] [DeviceId:" + deviceID + "]");
            }
        }

        // we only get to here where a successful creation has not occurred within the loop
        throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_DiskNotAvailableToCreateDatastore", deviceID));
    }

    public void setObjectIndex(long value) {
        objectIndex = value;
    }

    public long getObjectIndex() {
        return objectIndex;
    }

    public void setDeviceId(String value) {
        deviceID = value;
    }

    /**
     * Maps 0 to the 2 MB default; any other value, negative included, is stored as given.
     */
    public void setBlockSize(int value) {
        if (value == 0)
            blockSize = 2;
        else
            blockSize = value;
    }

    public void setUuid(String value) {
        uuid = value;
    }

    public void setCluster(boolean value) {
        isCluster = value;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public boolean isCluster() {
        return isCluster;
    }

    public String getUuid() {
        return uuid;
    }
}
