/*
 * Wraps one login to a vCenter or ESXi SDK endpoint through the vim25 managed-object API and turns
 * its inventory into the program's own model: clusters, hosts, ports, datastores, virtual
 * machines, disks and SCSI LUNs with multipath data. Instances come only from the synchronized
 * factory, which numbers them for logging. The constructor reads host, user, password and scheme
 * from the VirtualServerConnection and writes the SDK URL back to it. connect must succeed before
 * any call that uses si or rootFolder. getClusterInformation resets the reconnect budget,
 * refreshes server attributes, then walks clusters and hosts through setupHost, setHostInformation
 * and getVirtualDisksForVm. Many remote reads that return null are retried through reconnect,
 * which sleeps, counts, rebuilds the session and gives up once the count reaches 100.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.common.net.UriHelper;
import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.serveragentapi.OsBestPractice;
import com.rallarel.serveragentapi.OsMpioPath;
import com.rallarel.vmapi.VirtualCluster;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.VirtualServerConnection;
import com.rallarel.vmapi.VirtualVolume;
import com.rallarel.vmapi.vmware.methods.VmWareMethod;
import com.rallarel.vmapi.vmware.methods.VmWareMethodException;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.Capability;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds mutable session state (si, rootFolder, reconnectCount) that all methods share. Several
 * public entry points are synchronized on the instance, and rescanAll starts worker threads that
 * call back into it.
 */
public class VmWareViJavaConnection
{

    private String serverName = "";
    
    private String userName = "";
    
    private String password = "";

    /**
     * SDK endpoint built by the constructor from serverName with the /sdk path. connect uses it,
     * and it appears in every log line.
     */
    private String url = "";

    /**
     * Chooses the scheme for url. The initial true is replaced in the constructor by the
     * connection's UseHttps attribute.
     */
    private boolean useHttps = true;

    /**
     * Snapshot of totalConnectionsCount taken at construction, so the first instance logs Count 1,
     * the second Count 2, and so on. It identifies the instance in log lines only.
     */
    private int thisConnectionCount = 0;
    
    /**
     * Reconnects since the last reset in getClusterInformation. reconnect picks its sleep from
     * this count and refuses further attempts once it reaches 100.
     */
    private int reconnectCount = 0;
    
    /**
     * Live session. It is null before connect, after a failed connect and after disconnect, and
     * methods that dereference it assume connect has succeeded.
     */
    private ServiceInstance si;

    /**
     * Inventory root that every InventoryNavigator search starts from. A successful connect sets
     * it and a failed connect nulls it.
     */
    private Folder rootFolder;
    
    /**
     * Program-side connection record. This class reads credentials from it and writes the URL,
     * capability and product attributes into it.
     */
    private final VirtualServerConnection vmConn;

    /**
     * Count of instances created so far in this JVM. Only the synchronized factory changes it, so
     * increments do not race.
     */
    private static int totalConnectionsCount = 0;

    /** Static Synchronized factory method to generate new VmWareViJavaConnection. */
    public static synchronized VmWareViJavaConnection createVMWareConnection(VirtualServerConnection serverConn)
    {
	    // The count is incremented before the constructor runs, so the new instance copies the
	    // updated value into thisConnectionCount.
	    VmWareViJavaConnection.totalConnectionsCount++;
	    return new VmWareViJavaConnection(serverConn);
    }

    /* Constructor, private, requires VirtualServerConnection */
    private VmWareViJavaConnection(final VirtualServerConnection serverConn)
    {
        // Only the factory calls this. Host, user and password are read once here, so later
        // changes to them on the VirtualServerConnection are not seen by this instance.
        this.vmConn = serverConn;

        this.thisConnectionCount =  VmWareViJavaConnection.totalConnectionsCount;

        this.serverName = serverConn.getAttributeString(VirtualServerConnection.ATTRIndex_HostName);
        this.userName = serverConn.getAttributeString(VirtualServerConnection.ATTRIndex_UserName);
        this.password = serverConn.getPassword();
		this.useHttps = serverConn.getAttributeBoolean(VirtualServerConnection.ATTRIndex_UseHttps);

        // With UseHttps true the URL comes from the HTTPS helper, otherwise from the HTTP helper.
        // Both add the /sdk path, which is where the vim25 web service is reached.
        if (this.useHttps)
        {
			this.url = UriHelper.getHttpsUrlAsString(this.serverName, "/sdk");
        }
        else
        {
        	this.url = UriHelper.getHttpUrlAsString(this.serverName, "/sdk");
        }

        // Publishes the derived URL on the shared connection record so that it is visible outside
        // this class.
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_Url, this.url);

        if (SaUtil.doLog()) this.log("Create New VmWareConnection [Host:" + this.serverName + "] [UseHttps:" + this.useHttps + "] [User:" + this.userName + "]...");
    }

    /** Connect to vCenter or ESXi Server. */
    public synchronized void connect(final boolean reconnect) throws VmWareMethodException
    {
        // Opens a new ServiceInstance session with the stored URL and credentials and caches its
        // root folder. The reconnect flag only changes how failures are logged. Any failure leaves
        // si and rootFolder null and throws a VmWareMethodException.
        try
        {
        	if (SaUtil.doLog()) this.log("Connecting to VMware Server [User:" + this.userName + "]...");
            // The fourth argument is vijava's ignore-certificate flag, passed here as false.
            this.si = new ServiceInstance(new URL(this.url), this.userName, this.password, false);
            // The root folder is read once per connect. Every later search uses this cached
            // reference until the next connect.
            this.rootFolder = this.si.getRootFolder();
            if (SaUtil.doLog()) this.log("Connected to VMware Server [Root Folder: " + this.rootFolder + "]");
        }
        catch (RuntimeException ex)
        {
            // RuntimeExceptions are caught first so that they get their own message text. Both
            // branches clear the session before rethrowing, so a failed connect never leaves an
            // old si in place.
            if (SaUtil.doLog())
            {
            	if (reconnect)
            	{
            		this.log("RuntimeException on Reconnect to VMware Server [ErrorMessage:" + ex.toString() + "]");
            	}
            	else
            	{
            		// On a reconnect only the message is logged. A first connect also logs a short
            		// stack trace.
            		this.log("RuntimeException Connecting to VMware Server [ErrorMessage:" + ex.toString() + "]\r\n" + Util.createExceptionStackStringShort(ex));
            	}
            }
            this.si = null;
            this.rootFolder = null;
            // The original exception text is embedded in the message, which lets reconnect search
            // the result for InvalidLogin.
            throw new VmWareMethodException("Error Connecting to VMware Server [Message:" + ex.toString() + "]");
        }
        catch (Exception ex)
        {
            if (SaUtil.doLog())
            {
            	if (reconnect)
            	{
            		this.log("Exception on Reconnect to VMware Server [ErrorMessage:" + ex.toString() + "]");
            	}
            	else
            	{
                    this.log("Exception Connecting to VMware Server [ErrorMessage:" + ex.toString() + "]\r\n" + Util.createExceptionStackStringShort(ex));
            	}
            }
            this.si = null;
            this.rootFolder = null;
            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorConnectingToVmwareServer", ex.toString()));
        }
    }

    /** Disconnect, log out, from vCenter or ESXi Server. */
    public synchronized void disconnect()
    {
        // A second call to disconnect is harmless: it finds si null, logs and returns.
        if (this.si == null)
        {
            if (SaUtil.doLog()) this.log("Don't Disconnect, connection is NULL");
            return;
        }

        try
        {
        	if (SaUtil.doLog()) this.log("Disconnecting/Logging out from VMware Server...");
            // A logout failure is only logged, so disconnect never throws and always ends with si
            // cleared.
            this.si.getServerConnection().logout();
            if (SaUtil.doLog()) this.log("Disconnected from VMware Server");
        }
        catch (Exception ex)
        {
        	if (SaUtil.doLog()) this.log("Exception Disconnecting to VMware Server [ErrorMessage:" + ex.toString() + "]\r" + "\r" + Util.createExceptionStackStringShort(ex));
        }

        this.si = null;
    }

    /**
     * Rebuilds the session after a lost or unauthenticated connection. The delay grows with
     * reconnectCount: counts 0 to 10 sleep 50 ms, 11 to 50 sleep 100 ms, and above 50 sleep 1000
     * ms. Once the count has reached 100 it throws OS_VmwareConnectionLost instead of connecting,
     * which ends the null-retry loops elsewhere. The method is not synchronized itself, but
     * connect, which it calls, is.
     */
    public void reconnect(final String logMessage) throws VmWareMethodException
    {
        // For example, reconnectCount 10 sleeps 50 ms, 11 sleeps 100 ms and 51 sleeps 1000 ms. The
        // sleep also happens on the call that then throws.
        Util.sleep(this.reconnectCount <= 10 ? 50L : this.reconnectCount <= 50 ? 100L : 1000L);
        if (SaUtil.doLog()) this.log("[Reconnect Count: " + (this.reconnectCount + 1)  + "] Reconnect Message: " + logMessage);
        // The check comes before the increment, so attempts 1 through 100 run and the 101st call
        // throws.
        if (this.reconnectCount >= 100)
        {
        	throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_VmwareConnectionLost"));
        }

        this.reconnectCount++;

        try
        {
            // Passing true makes connect log a failure without a stack trace.
            this.connect(true);
        }
        catch (VmWareMethodException ex)
        {
            // Only an InvalidLogin failure, found by searching the exception text, is retried
            // here, after an extra second. The recursive call increments the counter again, so it
            // is still bounded by the 100-attempt limit. Any other failure goes to the caller.
            if (!ex.toString().contains("com.vmware.vim25.InvalidLogin"))
            {
                throw ex;
            }
            Util.sleep(1000L);
            this.reconnect("Invalid Login to ESXi");
        }
    }

    /**
     * Blocks until the task ends. It returns true when the task's state is not error. If the error
     * text mentions NotAuthenticated, it reconnects and returns false so the caller can submit the
     * task again. Any other error throws a VmWareMethodException that carries message and the
     * error text.
     */
    public boolean runTaskUtil(final Task vmTask, final String message) throws VmWareMethodException, RemoteException, InterruptedException
    {
        vmTask.waitForTask();
        TaskInfo ti = vmTask.getTaskInfo();
        TaskInfoState tis = ti.getState();
        if (TaskInfoState.error.equals(tis))
        {
            // The localized message may be null. The null check below keeps such errors on the
            // throwing path, with null in the message text.
            String errorMessage = ti.getError().getLocalizedMessage();
            if (errorMessage != null && errorMessage.contains("NotAuthenticated"))
            {
                this.reconnect(message + ": " + errorMessage);
                return false;
            }
            throw new VmWareMethodException(message + ": " + errorMessage);
        }
        return true;
    }

    /**
     * Classifies a fault thrown synchronously the same way runTaskUtil classifies a task error. On
     * an unauthenticated session it reconnects and returns normally, leaving the retry to the
     * caller. Anything else becomes a VmWareMethodException.
     */
    public void handleRuntimeFault(final RuntimeFault fault, final String message) throws VmWareMethodException
    {
        String errorMessage = fault.getLocalizedMessage();
        if (errorMessage != null && errorMessage.contains("NotAuthenticated"))
        {
            this.reconnect(message + ": " + errorMessage);
            return;
        }
        throw new VmWareMethodException(message + ": " + errorMessage);
    }

    /**
     * Builds advisory entries from attributes already stored on the host model, with no remote
     * calls. It checks only ports that are iSCSI and are VmWareHostBusAdapter instances: a login
     * timeout under 60, delayed ACK on, and a single bound port group. For each port group it
     * checks an MTU of 1500 or less, no standby adapters, and no standby with at most one active
     * adapter. With hostOnly false, each LUN whose MPIO policy is not Round Robin adds one entry.
     */
    public ArrayList<OsBestPractice> getBestPracticeList(final VirtualHost host, final boolean hostOnly)
    {
        ArrayList<OsBestPractice> retList = new ArrayList<OsBestPractice>();
        // These locals hold only the latest entry made. Each finding is a new object appended to
        // retList, so the same check can appear once per port or per group.
        OsBestPractice iscsiLoginTimeout = null;
        OsBestPractice delayedack = null;
        OsBestPractice faultTolerance = null;
        OsBestPractice mtuSize = null;
        OsBestPractice standByAdapters = null;
        OsBestPractice activeAdapters = null;
        OsBestPractice roundrobin = null;
        for (VirtualPort vport : host.getPortList())
        {
            if (!vport.getAttributeBoolean(VirtualPort.ATTRIndex_iSCSI)) continue;
            if (!(vport instanceof VmWareHostBusAdapter)) continue;

            if (SaUtil.doLog()) this.log("\t\t\t\tChecking Best Practices on Virtual Port [Name: " + vport.getAttributeString(VirtualPort.ATTRIndex_Host) + "] [iSCSIName: " + vport.getAttributeString(VirtualPort.ATTRIndex_iSCSIName) + "] [Device: " + vport.getAttributeString(VirtualPort.ATTRIndex_Device) + "]");


            // Example: a login timeout of 30 gives an entry naming the device and the figure 60,
            // while a timeout of 60 gives none.
            if (vport.getAttributeInt(VirtualPort.ATTRIndex_LoginTimeout) < 60)
            {
                iscsiLoginTimeout = new OsBestPractice();
                iscsiLoginTimeout.setAttribute(OsBestPractice.ATTRIndex_Index, "iscsiLogintimeout");
                iscsiLoginTimeout.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_IscsiTimeout"));
                iscsiLoginTimeout.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                iscsiLoginTimeout.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_IscsiTimeoutMess", vport.getAttributeString(VirtualPort.ATTRIndex_Device), Integer.toString(60)));

                retList.add(iscsiLoginTimeout);
            }
            if (vport.getAttributeBoolean(VirtualPort.ATTRIndex_DelayedAck))
            {
                delayedack = new OsBestPractice();
                delayedack.setAttribute(OsBestPractice.ATTRIndex_Index, "delayedAck");
                delayedack.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_DelayedACK"));
                delayedack.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                delayedack.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_DelayedACKMess", vport.getAttributeString(VirtualPort.ATTRIndex_Device)));
                retList.add(delayedack);
            }

            // A null list skips the rest of this port's checks, port groups included. An empty
            // list reaches the loop below, which then does nothing.
            ArrayList<VirtualPortGroup> vpgrps = vport.getBoundPortGroupList();
            if (vpgrps == null)
            {
                if (SaUtil.doLog()) this.log("\\t\t\t\t\tVirtual Port Group List is empty ..moving on");
                continue;
            }

            // Only exactly one bound group is reported. Zero, or two or more, are not.
            if (vpgrps.size() == 1)
            {
                if (SaUtil.doLog()) this.log("\t\t\t\t\tNumber of Virtual Port Group List bound to iSCSIHBA is 1 is set Nic Fit");
                faultTolerance = new OsBestPractice();
                faultTolerance.setAttribute(OsBestPractice.ATTRIndex_Index, "nicFaultTolerance");
                faultTolerance.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_FaultTolerance_IscsiHBA"));
                faultTolerance.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                faultTolerance.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_FaultTolerance_IscsiHBAMess", vport.getAttributeString(VirtualPort.ATTRIndex_Device)));
                retList.add(faultTolerance);
            }

            for(VirtualPortGroup vpgrp : vpgrps)
            {
                if (SaUtil.doLog()) this.log("\t\t\t\t\tPopulating Best practices based on Virtual Port Group setting [Name: " + vpgrp.getAttributeString(VirtualPortGroup.ATTRIndex_PortName) + "] [Key: " + vpgrp.getAttributeString(VirtualPortGroup.ATTRIndex_PortKey) + "]");
                // A fresh object is made for every group, but it is added only when the MTU test
                // below holds.
                mtuSize = new OsBestPractice();
                // Example: an MTU of 1500 or 1400 is reported, while 9000 is not.
                if (vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_MTUSize) <= 1500)
                {
                    if (SaUtil.doLog()) this.log("\t\t\t\t\t\tMTU Check for port [MTU Size: " + vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_MTUSize) + "]");

                    mtuSize.setAttribute(OsBestPractice.ATTRIndex_Index, "mtuSize");
                    mtuSize.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_MTUSize"));
                    mtuSize.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                    mtuSize.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_MTUSizeMess", vpgrp.getAttributeString(VirtualPortGroup.ATTRIndex_PortName)));
                    retList.add(mtuSize);
                }

                if (vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_StandbyAdapters) == 0)
                {
                    if (SaUtil.doLog()) this.log("\t\t\t\t\t\tStandbyAdapters for port [Standby Adapters: " + vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_StandbyAdapters) + "]");

                    standByAdapters = new OsBestPractice();
                    standByAdapters.setAttribute(OsBestPractice.ATTRIndex_Index, "nicFailOver");
                    standByAdapters.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_NICStandByAdapters"));
                    standByAdapters.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                    standByAdapters.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_NICStandByAdaptersMess", vpgrp.getAttributeString(VirtualPortGroup.ATTRIndex_PortName)));
                    retList.add(standByAdapters);
                }

                // A group with 0 standby and 1 active adapter yields both the standby entry above
                // and this entry. A group with 0 standby and 2 active adapters yields only the
                // standby entry.
                if (vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_StandbyAdapters) == 0 &&
                        vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_ActiveAdapters) <= 1
                        )
                {
                    if (SaUtil.doLog()) this.log("\t\t\t\t\t\tActive Adapters for port [StandbyAdapters: " + vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_StandbyAdapters) + "] [ActiveAdapters: " + vpgrp.getAttributeInt(VirtualPortGroup.ATTRIndex_ActiveAdapters) + "]");
                    activeAdapters = new OsBestPractice();
                    activeAdapters.setAttribute(OsBestPractice.ATTRIndex_Index, "nicFaultTolerance");
                    activeAdapters.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_NICActiveAdapters"));
                    activeAdapters.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
                    activeAdapters.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_NICActiveAdaptersMess", vpgrp.getAttributeString(VirtualPortGroup.ATTRIndex_PortName)));
                    retList.add(activeAdapters);
                }
            }
        }

        // LUN checks are skipped for hostOnly because setHostInformation gathers LUNs only when
        // full information is requested.
        if (!hostOnly)
        {
        	for (VirtualScsiLun scsiLun : host.getLunList())
        	{
        		// The policy compared here is the display text stored by setHostInformation, where
        		// VMW_PSP_RR becomes Round Robin. Any other text is reported, including the empty
        		// string stored for unrecognised policies.
        		if(!(scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_MpioPolicy).equalsIgnoreCase("Round Robin")))
        		{
        			roundrobin = new OsBestPractice();
        			roundrobin.setAttribute(OsBestPractice.ATTRIndex_Index, "mpioPolicy");
        			roundrobin.setAttribute(OsBestPractice.ATTRIndex_Name, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_LunMpio"));
        			roundrobin.setAttribute(OsBestPractice.ATTRIndex_RequiresUserIntervention, false);
        			roundrobin.setAttribute(OsBestPractice.ATTRIndex_Message, OsMessageCatalog.getMessage("OS_VMwareHostBestPractices_LunMpioMess", scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_Name), scsiLun.getAttributeString(VirtualScsiLun.ATTRIndex_MpioPolicy)));
        			retList.add(roundrobin);
        		}
        	}
        }

        return retList;
    }


    /**
     * Runs on the worker threads of rescanAll. It tries up to five times to rescan every HBA and
     * then VMFS on one host, and reconnects before attempts 2 to 5. Every exception is caught and
     * logged, including a VmWareMethodException from that reconnect, so the loop always continues.
     * The result is true after the first complete rescan and false after five failed attempts.
     */
    public boolean runRescanOnHost(final HostSystem host, final String hostName)
    {
        for (int count = 1; count <= 5; count++)
        {
            if (SaUtil.doLog()) this.log("\tRescan all HBAs and VMFS on Host [Host: " + hostName + "] [Count: " + count + "]");
            try
            {
                if (count > 1) this.reconnect(OsMessageCatalog.getMessage("OS_ReconnectForRescan"));
                // If either call throws, the attempt counts as failed and both calls run again on
                // the next pass.
                host.getHostStorageSystem().rescanAllHba();
                host.getHostStorageSystem().rescanVmfs();
                return true;
            }
            catch (RuntimeFault fault)
            {
                try
                {
                    // A NotAuthenticated fault reconnects here, and the next pass reconnects again
                    // before it retries. Other faults come back as an exception that is only
                    // logged.
                    this.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorAddingIscsiTargetHost", hostName));
                }
                catch (Exception ex)
                {
                	if (SaUtil.doLog()) this.log("Exception Rescanning information [Name: " + hostName + "] [ErrorMessage:" + ex.toString() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex));
                }
            }
            catch (RuntimeException ex)
            {
            	if (SaUtil.doLog()) this.log("Runtime Exception Rescanning information [Name: " + hostName + "] [ErrorMessage:" + ex.toString() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex));
            }
            catch (Exception ex)
            {
            	if (SaUtil.doLog()) this.log("Exception Rescanning information [Name: " + hostName + "] [ErrorMessage:" + ex.toString() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex));
            }
        }
        return false;
    }

    /* Set Server Capabilities and product information (Vendor, Version, etc.) */
    public void setVmWareServerAttributes() throws VmWareMethodException
    {
        // Copies capability flags and product facts from the session into vmConn. Each null read
        // triggers reconnect and a fresh read, and the reconnect limit ends the wait with an
        // exception. A prior successful connect is required because si is dereferenced at once.
        Capability cap = this.si.getCapability();
        while (cap == null) {
            this.reconnect(OsMessageCatalog.getMessage("OS_NullCapabilities"));
            cap = this.si.getCapability();
        }
        if (SaUtil.doLog()) this.log("Setting Connection Capabilites [ProvisioningSupported: " + cap.isProvisioningSupported() + "] [MultiHostSupported: " + cap.isMultiHostSupported() + "]");
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_ProvisioningSupported, cap.isProvisioningSupported());
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_MulitHost, cap.isMultiHostSupported());
        ServiceContent sc = this.si.getServiceContent();
        while (sc == null) {
            this.reconnect(OsMessageCatalog.getMessage("OS_NullServiceContent"));
            sc = this.si.getServiceContent();
        }
        AboutInfo about = sc.getAbout();
        while (about == null) {
            this.reconnect(OsMessageCatalog.getMessage("OS_NullAbout"));
            // The retry reads the about info through si rather than through sc, so it does not
            // rely on the ServiceContent fetched before the reconnect.
            about = this.si.getAboutInfo();
        }
        if (SaUtil.doLog()) this.log("Setting Connection Service Content [Vendor: " + about.getVendor() + "] [AppVersion: " + about.getVersion()+ "] [AppName: " + about.getName() + "] [OsType: " + about.getOsType() + "]");
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_Vendor, about.getVendor());
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_AppVersion, about.getVersion());
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_AppName, about.getName());
        this.vmConn.setAttribute(VirtualServerConnection.ATTRIndex_OsType, about.getOsType());
    }

    /* Run VMWare Method. */
    public synchronized void runMethod(final VmWareMethod method) throws VmWareMethodException
    {
        // Runs one VmWareMethod against this connection while holding the instance lock. Every
        // failure is logged and rethrown as a VmWareMethodException whose catalog message names
        // the method. A method failure passes its message and other exceptions pass their
        // toString; the original is kept as the cause.
        try
        {
            VmWareMethod.runMethod(method, this);
        }
        catch (VmWareMethodException ex)
        {
        	if (SaUtil.doLog()) this.log("Error running VMware method [Method: " + method.getMethodName() + "] [ErrorMessage: " + ex.toString() + "]" + "\r\n" +
                    Util.createExceptionStackStringShort(ex));

            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorRunningVmwareMethod", method.getMethodName(), ex.getMessage()), ex);
        }
        catch (RuntimeException ex)
        {
            if (SaUtil.doLog()) this.log("Exception running VMware method [Method: " + method.getMethodName() + "] [ErrorMessage: " + ex.toString() + "]" + "\r\n" +
                    Util.createExceptionStackStringShort(ex));

            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorRunningVmwareMethod", method.getMethodName(), ex.toString()), ex);
        }
        catch (Exception ex)
        {
        	if (SaUtil.doLog()) this.log("Exception running VMware method [Method: " + method.getMethodName() + "] [ErrorMessage: " + ex.toString() + "]" + "\r\n" +
                    Util.createExceptionStackStringShort(ex));

            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorRunningVmwareMethod", method.getMethodName(), ex.toString()), ex);
        }
    }

    // Function to run rescan All HBAs on all Hosts Parallelly
    public synchronized boolean rescanAll() throws VmWareMethodException, RemoteException
    {
        //Get all hosts known to the server
        ManagedEntity[] meHostList = new InventoryNavigator(this.rootFolder).searchManagedEntities("HostSystem");

        // A null host array is treated as a lost session: the code reconnects and searches again
        // until it gets a non-null array or reconnect gives up by throwing.
        while (meHostList == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostsforRescanAll"));
            meHostList = new InventoryNavigator(this.rootFolder).searchManagedEntities("HostSystem");
        }

        if (SaUtil.doLog()) this.log("Rescan all HBAs and VMFS on all Host [Hosts: " + meHostList.length + "]");
        // One thread is made per host, and all are started before any is waited on, so rescans of
        // different hosts run at the same time.
        ArrayList<Thread> threadList = new ArrayList<Thread>();
        // A one-element array lets the anonymous threads set a flag captured from this method. Any
        // host whose five attempts all fail sets it, and no thread clears it.
        final boolean[] failed = { false };
        for (ManagedEntity entry : meHostList)
        {
            // The search asked for HostSystem entities, which is why this cast holds.
            HostSystem hs = (HostSystem) entry;

            String hostName = hs.getName();
            while (hostName == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ErrorGettingHostName"));
                hostName = hs.getName();
            }
            if (SaUtil.doLog()) this.log("\tRescan all HBAs and VMFS on Host [Name: " + hostName + "]");

            // The anonymous thread below captures this, so it must be a final copy.
            final String hsName = hostName;

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    if (!runRescanOnHost(hs, hsName)) failed[0] = true;
                }
            };
            thread.start();
            threadList.add(thread);
        }

        //wait for completion
        for (Thread thread : threadList)
        {
            try
            {
                // Waits for every thread. Waiting releases this connection's lock, so a thread
                // that reconnects can take it. An interrupt stops the wait and is kept. True
                // means every host's rescan returned.
                while (thread.isAlive()) this.wait(100);
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                // Returns false without waiting for the remaining threads, which keep running.
                return false;
            }
        }
        // Example: with three hosts, one of which fails all five attempts, the result is false. A
        // host whose rescan succeeds on a retry still counts as a success.
        return !failed[0];
    }

    /* Get Cluster Objects and Information. */
    public synchronized ArrayList<VirtualCluster> getClusterInformation() throws VmWareMethodException
    {
        // Full gathering across all hosts, with VMs, datastores and LUNs included.
        return getClusterInformation(false);
    }

    public synchronized ArrayList<VirtualCluster> getClusterInformation(final boolean hostInformationOnly) throws VmWareMethodException
    {
        // A null singleHost means every host.
        return getClusterInformation(hostInformationOnly, null);
    }

    /**
     * Returns one VirtualCluster per cluster, each holding its hosts, followed by one
     * VmWareDataCenter that holds every host belonging to no cluster. With singleHost set,
     * clusters are skipped and the host whose name matches, ignoring case, is returned inside the
     * data center entry. hostInformationOnly limits each host to ports and port best practices.
     */
    public synchronized ArrayList<VirtualCluster> getClusterInformation(final boolean hostInformationOnly, final String singleHost) throws VmWareMethodException
    {
        ArrayList<VirtualCluster> clusterList = new ArrayList<VirtualCluster>();

        try
        {
            // Each gathering pass starts with a fresh budget of 100 reconnects, which all the
            // helper calls below draw from.
            this.reconnectCount = 0;
            // Refreshes capability and product attributes and also shows early whether the session
            // answers.
            this.setVmWareServerAttributes();

            if (SaUtil.doLog()) this.log("Gather all information from the Clusters of vCenter or ESXi Server");

            ManagedEntity[] meClusterList = new InventoryNavigator(this.rootFolder).searchManagedEntities("ClusterComputeResource");

            while (meClusterList == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingClusterList"));
                meClusterList = new InventoryNavigator(this.rootFolder).searchManagedEntities("ClusterComputeResource");
            }

            if (SaUtil.doLog()) this.log("\tGet Host Infromation");

            ManagedEntity[] meHostList = new InventoryNavigator(this.rootFolder).searchManagedEntities("HostSystem");

            while (meHostList == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostList"));
                meHostList = new InventoryNavigator(this.rootFolder).searchManagedEntities("HostSystem");
            }

            if (SaUtil.doLog()) this.log("\tConfigure all Cluster Information [Clusters: " + meClusterList.length + "] [Hosts: " + meHostList.length + "]");

            // Getting neither clusters nor hosts is treated as a bad read, not an empty inventory.
            // The code reconnects and reads both lists again, within the reconnect limit.
            while (meClusterList.length == 0 && meHostList.length == 0)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostList"));
                meClusterList = new InventoryNavigator(this.rootFolder).searchManagedEntities("ClusterComputeResource");
                meHostList = new InventoryNavigator(this.rootFolder).searchManagedEntities("HostSystem");
            }

            // The map is keyed by host name. If two hosts report the same name, the later entry
            // replaces the earlier one here.
            HashMap<String, HostSystem> hostsMap = new HashMap<String, HostSystem>(meHostList.length);
            for (ManagedEntity entry : meHostList)
            {
                HostSystem hs = (HostSystem) entry;
                String hostName = hs.getName();
                while (hostName == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingNameFromHost"));
                    hostName = hs.getName();
                }
                hostsMap.put(hostName, hs);
            }

            // A set singleHost bypasses the cluster walk, so every host, clustered or not, stays
            // in hostsMap and is filtered by name below.
            if (singleHost == null)
            {
	            for (ManagedEntity entry : meClusterList)
	            {
	                ClusterComputeResource ccr = (ClusterComputeResource)entry;
	                // The cluster goes into the result before its hosts are set up, and addHost
	                // fills it in place.
	                VmWareCluster cluster = VmWareCluster.setVmProperties(ccr);
	                clusterList.add(cluster);
	
	                HostSystem[] hostList = ccr.getHosts();
	                while (hostList == null)
	                {
	                    this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostListFromCluster"));
	                    hostList = ccr.getHosts();
	                }
	
	                if (SaUtil.doLog()) this.log("\tFound Cluster [Name: " + cluster.getAttributeString(VirtualCluster.ATTRIndex_Name) + "] [# Hosts: " + hostList.length + "]");
	
	                for (HostSystem hs : hostList)
	                {
	                	String hostName = hs.getName();
	                	while (hostName == null)
	                	{
	                    	this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingNameFromHost"));
	                    	hostName = hs.getName();
	                	}

	                    VmWareHost host = this.setupHost(hostName, hs, hostInformationOnly);
	                    cluster.addHost(host);
	                    // Removing each clustered host by name leaves only unclustered hosts in
	                    // the map for the data center below.
	                    hostsMap.remove(hs.getName());
	                }
	            }
            }
            //Now do any hosts that were not part of cluster. Place them in a dummy data center
            if (hostsMap.size() > 0)
            {
                // The data center entry is appended even when singleHost matches none of the
                // remaining hosts. In that case it holds no hosts.
                if (SaUtil.doLog()) this.log("\tFound Hosts not in a cluster [# Hosts: " + hostsMap.size() + "]");
                Iterator<Map.Entry<String,HostSystem>> hsIter = hostsMap.entrySet().iterator();
                VmWareDataCenter dataCenter = new VmWareDataCenter();
                while (hsIter.hasNext())
                {
                    Map.Entry<String,HostSystem> hs = hsIter.next();
                    String hostname = hs.getKey();
                    // Example: a singleHost of esx1 matches a host named ESX1, and every other
                    // name is skipped.
                    if (singleHost != null && !singleHost.equalsIgnoreCase(hostname))
                    {
                    	continue;
                    }

                    VmWareHost host = this.setupHost(hostname, hs.getValue(), hostInformationOnly);
                    dataCenter.addHost(host);
                }
                clusterList.add(dataCenter);
            }
        }
        catch (VmWareMethodException ex)
        {
            // Failures that are already VmWareMethodExceptions, including the reconnect limit,
            // pass through unchanged. Anything else is logged with its cause and wrapped.
            throw ex;
        }
        catch (Exception ex)
        {
        	if (SaUtil.doLog())
        	{
	            this.log("Exception Gathering Information [ErrorMessage: " + ex.toString() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex));
	            if (ex.getCause() != null)
	            {
	                this.log("Cause of exception [ErrorMessage: " + ex.getCause().toString() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex.getCause()));
	            }
        	}

            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ExceptionGatheringInfo", ex.getMessage()), ex);
        }
        return clusterList;
    }

    /**
     * Reads the host's configuration, product, summary, runtime, connection state and status
     * values, retrying each null read through reconnect. It builds the VmWareHost from them, then
     * fills in ports, datastores, VMs and LUNs through setHostInformation.
     */
    private VmWareHost setupHost(final String hostName, final HostSystem hs, final boolean hostInformationOnly) throws VmWareMethodException, RemoteException
    {
        if (SaUtil.doLog()) this.log("\t\tGet Informaiton from Host [Name: " + hostName + "]");
        //Collect Host Information
        HostConfigInfo config = hs.getConfig();
        while (config == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingConfigInfo", hostName));
            config = hs.getConfig();
        }
        AboutInfo info = config.getProduct();
        while (info == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingConfigInfo", hostName));
            info = config.getProduct();
        }
        HostListSummary summary = hs.getSummary();
        while (summary == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingSummaryFromHost", hostName));
            summary = hs.getSummary();
        }
        HostRuntimeInfo runTime = hs.getRuntime();
        while (runTime == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostRuntimeInfo"));
            runTime = hs.getRuntime();
        }
        HostSystemConnectionState state = runTime.getConnectionState();
        while (state == null) 
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostRuntimeState"));
            state = runTime.getConnectionState();
        }
        ManagedEntityStatus configStatus = hs.getConfigStatus();
        while (configStatus == null) 
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfigStatus"));
            configStatus = hs.getConfigStatus();
        }
        ManagedEntityStatus overall = hs.getOverallStatus();
        while (overall == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostOverallStatus"));
            overall = hs.getOverallStatus();
        }

        VmWareHost host = VmWareHost.setVmProperties(hostName, hs, config, info, summary, runTime, state, configStatus, overall);
        if (SaUtil.doLog()) this.log("\t\tFound Host [Name: " + hostName + "]");

        this.setHostInformation(hostName, host, hs, config, hostInformationOnly);
        return host;
    }

    /**
     * Fills a host model from its storage device info in a fixed order. Ports and port groups come
     * first, followed by an initial best-practice list. Unless hostInformationOnly is set, it then
     * adds datastores with their VMFS extents, virtual machines with their disks, and SCSI LUNs
     * with multipath data and links to datastores, and ends with a best-practice list that
     * includes LUN checks. It always returns true, and failures arrive as exceptions.
     */
    private boolean setHostInformation(final String hostName, final VirtualHost host, final HostSystem hs, final HostConfigInfo config, final boolean hostInformationOnly) throws VmWareMethodException, RemoteException
    {
        HostStorageDeviceInfo storageInfo = config.getStorageDevice();
        while (storageInfo == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingStorageInfo", hostName));
            storageInfo = config.getStorageDevice();
        }
        HostHostBusAdapter[] hhbas = storageInfo.getHostBusAdapter();
        while (hhbas == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHbaInfoFromHost", hostName));
            hhbas = storageInfo.getHostBusAdapter();
        }

        if (SaUtil.doLog()) this.log("\t\t\tGet HBAs [# HBA's: " + hhbas.length + "] [Host: " + hostName + "]");

        ArrayList<VirtualPort> portList = new ArrayList<VirtualPort>(hhbas.length);
        for (HostHostBusAdapter hba : hhbas)
        {
            // setProperties receives this connection, so it can make its own remote calls. A null
            // result means the adapter type is not handled, and the adapter is left out of the
            // port list.
            VmWareHostBusAdapter vmHba = VmWareHostBusAdapter.setProperties(hba, hs, hostName, this);
            if (vmHba == null)
            {
            	if (SaUtil.doLog()) this.log("\t\t\t\tUnknown VMware Port Type found, not iSCSI or FC [Class: " + hba.getClass().getCanonicalName() + "]");
                continue;
            }
            else
            {
                // Port groups collected from each adapter are added to the host's NIC list.
                // Adapters without port groups add nothing.
                if (vmHba.getPortGroupList() != null)
                {
                    host.addNicsToList(vmHba.getPortGroupList());
                }
                portList.add(vmHba);
                if (SaUtil.doLog()) this.log("\t\t\t\tFound Port [WWN: " + vmHba.getAttributeString(VirtualPort.ATTRIndex_WWName) + "] [iSCSI: " + vmHba.getAttributeString(VirtualPort.ATTRIndex_iSCSIName) + "] [IPAdress: " + vmHba.getAttributeString(VirtualPort.ATTRIndex_IPAdress) + "] [Key: " + vmHba.getAttributeString(VirtualPort.ATTRIndex_Key) + "]");
            }
        }
        // Ports must be stored before the best-practice pass that follows, which reads them from
        // the host. When full information is gathered, that list is replaced at the end once LUNs
        // exist.
        host.setPortList(portList);

        //Best Practices for Port, needs to be run once we get the Port Groups for the VMWare
        host.setBestPracticeList(this.getBestPracticeList(host, hostInformationOnly));

        if (!hostInformationOnly)
        {
            // Datastores are gathered before VMs because getVirtualDisksForVm matches each VM's
            // datastores against this host list by URL.
            Datastore[] dsList = hs.getDatastores();
            while (dsList == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingDatastoresFromHost", hostName));
                dsList = hs.getDatastores();
            }
            
            if (SaUtil.doLog()) this.log("\t\t\tGet DataStores for Host [Name: " + hostName + "] [# Datastores: " + dsList.length + "]");
    
            ArrayList<VirtualVolume> volList = new ArrayList<VirtualVolume>(dsList.length);
            for (Datastore ds : dsList)
            {
                DatastoreInfo info = ds.getInfo();
                while (info == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingInfoForDatastore", hostName));
                    info = ds.getInfo();
                }
                DatastoreSummary summary = ds.getSummary();
                while (summary == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingInfoForDatastore", hostName));
                    summary = ds.getSummary();
                }
                VmWareDataStore vmDs = VmWareDataStore.setVmProperties(ds, info, summary);
                volList.add(vmDs);   
                if (SaUtil.doLog()) this.log("\t\t\t\tFound Datastore [Name: " + vmDs.getAttributeString(VirtualVolume.ATTRIndex_Name) + "] [URL: " + info.getUrl() + "]");
    
                // Only VMFS datastores carry extents. Their disk names are kept on the datastore
                // so that LUNs can be attached below by canonical name, and other datastore kinds
                // get no DiskName attribute here.
                if (info instanceof VmfsDatastoreInfo)
                {
                    VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo)info;
                    HostVmfsVolume vol = vmfsInfo.getVmfs();
                    while (vol == null)
                    {
                        this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVmfsInfoFromDatastore", hostName));
                        vol = vmfsInfo.getVmfs();
                    }
                    HostScsiDiskPartition[] hdp = vol.getExtent();
                    while (hdp == null)
                    {
                        this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingExtentInfoFromDatastore", hostName));
                        hdp = vol.getExtent();
                    }
                    // Example: a VMFS volume spanning two extents yields a two-element array of
                    // disk names in extent order.
                    String[] diskNames = new String[hdp.length];
                    for (int k = 0; k < hdp.length; k++)
                    {
                        diskNames[k] = hdp[k].getDiskName();
                        if (SaUtil.doLog()) this.log("\t\t\t\t\t\tFound Extent for VMFS [DiskName: " + diskNames[k] + "]");
                    }
                    vmDs.setAttribute(VirtualVolume.ATTRIndex_DiskName, diskNames);
                }
            }
            host.setVolumeList(volList);
            ArrayList<VirtualVolume> dataStores =  host.getVolumeList();
    
            //Build Virtual Machine List
            VirtualMachine[] vms = hs.getVms();
            while (vms == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHbaInfoFromHost", hostName));
                vms = hs.getVms();
            }
    
            if (SaUtil.doLog()) this.log("\t\t\tGet Vitual Machines [# Vms: " + vms.length + "] [Host: " + hostName + "]");
    
            ArrayList<com.rallarel.vmapi.VirtualMachine> vmList = new ArrayList<com.rallarel.vmapi.VirtualMachine>();
            for (VirtualMachine vm : vms)
            {
                String vmName = vm.getName();
                VirtualMachineConfigInfo vmConfig  = vm.getConfig();
    
                // VMs without a config are skipped, as are templates, so neither appears in the
                // machine list or gets disks.
                if (vmConfig == null)
                {
                	if (SaUtil.doLog()) this.log("\t\t\t\tVirtual Machine Config is NULL [Name: " + vmName + "]");
                    continue;
                }
                else if (vmConfig.isTemplate())
                {
                	if (SaUtil.doLog()) this.log("\t\t\t\tVirtual Machine Config is Template [Name: " + vmName + "]");
                    continue;
                }
    
                VirtualMachineSummary summary = vm.getSummary();
                while (summary == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_VMSummaryIsNull", vmName));
                    summary = vm.getSummary();
                }
    
                VirtualMachineRuntimeInfo runTime = summary.getRuntime();
                while (runTime == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_VMSummaryIsNull", vmName));
                    runTime = summary.getRuntime();
                }
    
                GuestInfo guest = vm.getGuest();
                while (guest == null)
                {
                    this.reconnect(OsMessageCatalog.getMessage("OS_VMGuestInfoIsNull", vmName));
                    guest = vm.getGuest();
                }
    
                VmWareVirtualMachine vmVm = VmWareVirtualMachine.setVmProperties(vm, runTime, vmConfig, guest);
                vmList.add(vmVm);
                if (SaUtil.doLog()) this.log("\t\t\t\tFound VM [Name: " + vmVm.getAttributeString(com.rallarel.vmapi.VirtualMachine.ATTRIndex_Name) + "]");
    
                // Disks are resolved right away, while the host's datastore list is complete. Raw
                // mappings found there can add new raw-device volumes to the host.
                this.getVirtualDisksForVm(vmVm, vm, host, dataStores, vmConfig);
    
            }
    
            host.setMachineList(vmList);
    
            HostMultipathInfoLogicalUnit[] mpioLuns = null;
            // Multipath data is optional. A null result or any exception gives an empty array, so
            // LUNs are still listed, just without a policy or paths.
            try
            {
                mpioLuns = hs.getHostStorageSystem().getStorageDeviceInfo().getMultipathInfo().getLun();
                if(mpioLuns == null)
                {
                	mpioLuns = new HostMultipathInfoLogicalUnit[0];
                }
            }
            catch (Exception ex)
            {
            	mpioLuns = new HostMultipathInfoLogicalUnit[0];
            	if (SaUtil.doLog()) this.log("\t\t\t\tException found getting MPIO Lun Units [Message: " + ex.toString() + "]");
            }
    
            ScsiLun[] scsiLunList = storageInfo.getScsiLun();
            while (scsiLunList == null)
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_HostScsiLunIsNull", hostName));
                scsiLunList = storageInfo.getScsiLun();
            }
            ArrayList<VirtualScsiLun> vmLunList = new ArrayList<VirtualScsiLun>(scsiLunList.length);
    
            //go through each Lun, and organize it into a data store
            if (SaUtil.doLog()) this.log("\t\t\t\tGo Through all SCSI Luns and attach them to Datastores [ScsiLuns: " + scsiLunList.length + "] [MPIO Luns: " + mpioLuns.length + "] [Datastores: " + dataStores.size() + "]");
    
            String mpioPolicy = "";
    
            for (ScsiLun sLun : scsiLunList)
            {
                VirtualScsiLun lun = new VirtualScsiLun();
                lun.setAttribute(VirtualScsiLun.ATTRIndex_DevicePath, sLun.getDeviceName());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_Key, sLun.getKey());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_Model, sLun.getModel());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_Name, sLun.getCanonicalName());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_UUID, sLun.getUuid());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_Vendor, sLun.getVendor());
                lun.setAttribute(VirtualScsiLun.ATTRIndex_Host, hostName);
                vmLunList.add(lun);
                if (SaUtil.doLog()) this.log("\t\t\t\t\tSCSI LUN [Key: " + sLun.getKey() + "] [UUID: " + sLun.getUuid() + "] [Vendor: " + sLun.getVendor() + "]");
    
                // The policy is reset for each LUN, so a LUN without a matching multipath entry
                // does not take the previous LUN's policy onto the datastores below.
                mpioPolicy = "";
                for (HostMultipathInfoLogicalUnit mpio : mpioLuns)
                {
                    // The multipath entry is matched to the LUN by key, ignoring case. The break
                    // after the first match means later entries with the same key are ignored.
                    if(!mpio.getLun().equalsIgnoreCase(sLun.getKey())) continue;
    
                    //lets get the policy
                    HostMultipathInfoLogicalUnitPolicy mpioLuPolicy = mpio.getPolicy();
                    if (mpioLuPolicy != null)
                    {
                        String mpioPolicyStr = mpioLuPolicy.getPolicy();
                        if (mpioPolicyStr != null && mpioPolicyStr.length() > 0)
                        {
                            // Example: VMW_PSP_RR becomes Round Robin, which the LUN best-practice
                            // check accepts. An unrecognised policy name leaves the policy empty.
                            if (mpioPolicyStr.equalsIgnoreCase("VMW_PSP_FIXED")) mpioPolicy = "Fixed";
                            else if (mpioPolicyStr.equalsIgnoreCase("VMW_PSP_RR")) mpioPolicy = "Round Robin";
                            else if (mpioPolicyStr.equalsIgnoreCase("VMW_PSP_MRU")) mpioPolicy = "Most Recently Used";
                        }
                    }
                    // Only LUNs with a matching multipath entry get the MpioPolicy attribute and a
                    // path list.
                    lun.setAttribute(VirtualScsiLun.ATTRIndex_MpioPolicy, mpioPolicy);
    
                    if (SaUtil.doLog()) this.log("\t\t\t\t\t\tMPIO LUN [ID: " + mpio.getId() + "] [Key: " + mpio.getKey() + "] [Lun: " + mpio.getLun() + "] [Policy: " + (mpioLuPolicy == null ? null : mpioLuPolicy.getPolicy()) + "]");
    
                    ArrayList<OsMpioPath> pathList = new ArrayList<OsMpioPath>();
                    HostMultipathInfoPath[] hmips = mpio.getPath();
                    if(hmips != null)
                    {
                    	for (HostMultipathInfoPath path : hmips)
                    	{
                    		if (path == null)
                    		{
                    			continue;
                    		}
    
                    		if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tMPIO Path [Adpator: " + path.getAdapter() + "] [Key: " + path.getLun() + "] [Name: " + path.getName() + "] [PathState: " + path.getPathState() + "] [State: " + path.getState() + "] [Transport: " + (path.getTransport() == null ? "[NotAvailable]" : path.getTransport().getClass().getName()) + "] [WorkingPath: " + path.getIsWorkingPath() + "]");
                    		OsMpioPath ospath = new OsMpioPath();
                    		// A null working-path flag counts as inactive, and a null state or
                    		// transport is recorded as "[NotAvailable]".
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_Active, path.getIsWorkingPath() == null ? false : path.getIsWorkingPath());
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_Name, path.getName());
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_State, path.getState() == null ? "[NotAvailable]": path.getState());
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_PathState, path.getPathState());
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_Transport, path.getTransport() == null ? "[NotAvailable]" : path.getTransport().getClass().getName());
                    		ospath.setAttribute(OsMpioPath.ATTRIndex_Adaptor, path.getAdapter());
                    		pathList.add(ospath);
                    	}
                    }
                    lun.setMpioPathsList(pathList);
                    break;
                }
    
                // A LUN is attached to every datastore that claims it: a raw-device volume whose
                // UUID equals the LUN's UUID, or any volume whose disk names include the LUN's
                // canonical name. One LUN can therefore join several datastores.
                for (VirtualVolume ds : dataStores)
                {
                    boolean add = false;
                    //check raw devices
                    if (ds.getAttributeBoolean(VirtualVolume.ATTRIndex_IsRawDevice))
                    {
                        if( ds.getAttributeString(VirtualVolume.ATTRIndex_UUID).equalsIgnoreCase(sLun.getUuid()))
                        {
                            add = true;
                        }
                    }
    
                    if (ds.containsDiskName(sLun.getCanonicalName()))
                    {
                        add = true;
                    }
                
                    if (add)
                    {
                        if (SaUtil.doLog()) this.log("\t\t\t\t\t\tAdd SCSI Lun to Data Store [Name: " + ds.getAttributeString(VirtualVolume.ATTRIndex_Name) + "] [UUID: " + ds.getAttributeString(VirtualVolume.ATTRIndex_UUID) + "] [MPIO Policy: " + mpioPolicy + "] [Current # Luns: " + ds.getLunList().size() + "]");
                        // Each attached LUN overwrites the datastore's policy, so a datastore with
                        // several extents ends up with the policy of the last matching LUN in
                        // scsiLunList order.
                        ds.setAttribute(VirtualVolume.ATTRIndex_MpioPolicy, mpioPolicy);
                        ds.addLun(lun);
                    }
                }
            }
    
            // LUNs are stored before the final best-practice pass, which reads them through
            // getLunList.
            host.setLunList(vmLunList);
            host.setBestPracticeList(this.getBestPracticeList(host, hostInformationOnly));
        }
        return true;
    }

    /* Set Information for a Virtual Machine. */
    private void getVirtualDisksForVm(final VmWareVirtualMachine vmVm, final VirtualMachine vm, final VirtualHost host, ArrayList<VirtualVolume> hostDataStores, final VirtualMachineConfigInfo config) throws VmWareMethodException, RemoteException
    {
        // Links a VM to host datastores and builds a VirtualFileDisk for each of its virtual
        // disks. VM datastores are matched to hostDataStores by URL, ignoring case, and appended
        // to the VM's list, and controllers are collected so each disk can be paired with its bus.
        // Raw device mappings reuse or create a raw-device volume on the host, while file-backed
        // disks are matched through their datastore URL. Disks whose volume cannot be resolved are
        // not added.
        if (vmVm == null)
        {
        	if (SaUtil.doLog()) this.log("\t\t\t\t\t\tNo Virtual Machine Found to get config from");
            return;
        }
        Datastore[] dsList = vm.getDatastores();
        while (dsList == null)
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_DatastoresNotFoundFromVM", vm.getName()));
            dsList = vm.getDatastores();
        }

        if (SaUtil.doLog()) this.log("\t\t\t\t\tGetting Datastores for VM [# Datastores: " + dsList.length + "]");
    
        for (Datastore ds : dsList)
        {
            DatastoreInfo dsInfo = ds.getInfo();
            while (dsInfo == null) 
            {
                this.reconnect(OsMessageCatalog.getMessage("OS_DatastoreInfoIsNull", ds.getName()));
                dsInfo = ds.getInfo();
            }
            VirtualVolume vmVol = null;

            for (VirtualVolume datas : hostDataStores)
            {
                if (datas.getAttributeString(VirtualVolume.ATTRIndex_Url).equalsIgnoreCase(dsInfo.getUrl()))
                {
                    vmVol = datas;
                    break;
                }
            }
            if (vmVol == null)
            {
                if (SaUtil.doLog()) this.log("\t\t\t\t\t\tError Datastore not found on host, skip it [Name: " + dsInfo.getName() + "]");
                    
                continue;
            }
    
            if (SaUtil.doLog()) this.log("\t\t\t\t\t\tAdding Datastore to VM [Name: " + dsInfo.getName() + "]");
    
            // Inserting at the current size appends the volume to the end of the VM's list.
            vmVm.getDatastoreList().add(vmVm.getDatastoreList().size(), vmVol);
        }
    
        // From here on hostDataStores means the VM's own datastores, so file-backed disks match
        // only volumes linked to the VM above.
        hostDataStores = vmVm.getDatastoreList();
    
        VirtualHardware hardware =  config.getHardware();
        while (hardware == null) 
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_VMHardwareIsNull"));
            hardware =  config.getHardware();
        }

        VirtualDevice[] virtualDeviceList = hardware.getDevice();
        while (virtualDeviceList == null) 
        {
            this.reconnect(OsMessageCatalog.getMessage("OS_VMVirtualDeviceIsNull"));
            virtualDeviceList = hardware.getDevice();
        }

        if (SaUtil.doLog()) this.log("\t\t\t\t\tGetting Virtual Devices for VM [# Datastores: " + virtualDeviceList.length + "]");
    
        // Only LSI Logic, LSI Logic SAS and IDE controllers are collected. A disk on any other
        // controller type finds no controller and is recorded as Unknown.
        ArrayList<VirtualDevice> controllerList = new ArrayList<VirtualDevice>();
        for (VirtualDevice device : virtualDeviceList)
        {
            if ((device instanceof VirtualLsiLogicController) || (device instanceof VirtualIDEController) || (device instanceof VirtualLsiLogicSASController))
            {
                if (SaUtil.doLog())
                {
                	String className = device.getClass().getCanonicalName();
                	this.log("\t\t\t\t\t\tFound Controller [ControllerKey: " + device.getKey() + "] [Name: " + device.getDeviceInfo().getLabel() + "] [Class: " + className + "]");
                }
    
                controllerList.add(device);

            }
        }
    
        // In this second pass, null devices and controllers are skipped, as are devices with no
        // device info or that are not a VirtualDisk.
        for (VirtualDevice device : virtualDeviceList)
        {
            if (device == null 
            		|| (device instanceof VirtualLsiLogicController) 
            		|| (device instanceof VirtualIDEController) 
            		|| (device instanceof VirtualLsiLogicSASController)
            		)
            {
                continue;
            }
    
            Description description = device.getDeviceInfo();
            if (description == null) continue;
    
            if ((device instanceof VirtualDisk) == false)
            {
            	if (SaUtil.doLog())
            	{
            		String className = device.getClass() == null ? "No Device Class" : device.getClass().getCanonicalName();
                	this.log("\t\t\t\t\t\tUnknown VMware Device Type found, not VirtualDisk [ControllerKey: " + device.getKey() + "] [Name: " + description.getLabel() + "] [Class: " + className +"]");
            	}

                continue;
            }
    
            VirtualDisk vdisk = (VirtualDisk) device;
    
            if (SaUtil.doLog()) this.log("\t\t\t\t\t\tFound Virtual Disk [ControllerKey: " + device.getKey() + "] [Name: " + description.getLabel() + "] ");
    
            VirtualDeviceBackingInfo bi = device.getBacking();
            // Only file-backed disks are handled, and any other backing is skipped.
            if (bi == null || !(bi instanceof VirtualDeviceFileBackingInfo))
            {
            	if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tUnknown VMware Device Backing Info, not VirtualDeviceFileBackingInfo [Class: " + ((bi == null) ? "Unknown" : bi.getClass().getCanonicalName()) + "] ");
                continue;
            }
    
            VirtualDeviceFileBackingInfo backingInfo = (VirtualDeviceFileBackingInfo) bi;
    
            VirtualVolume datastore = null;
            boolean isRaw = false;
            // Raw mappings are looked up among the host's raw-device volumes by name, ignoring
            // case, so several VMs that map the same device share one volume object.
            if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo)
            {                       
                VirtualDiskRawDiskMappingVer1BackingInfo rawInfo = (VirtualDiskRawDiskMappingVer1BackingInfo) backingInfo;
                isRaw = true;

                //must be a raw disk
                String diskName = rawInfo.getDeviceName();

                boolean found = false;
                ArrayList<VirtualVolume> volList = host.getVolumeList();
                if (volList != null)
                {
                    for (VirtualVolume vol : volList)
                    {
                        if (vol.getAttributeBoolean(VirtualVolume.ATTRIndex_IsRawDevice) && vol.getAttributeString(VirtualVolume.ATTRIndex_Name).equalsIgnoreCase(diskName))
                        {
                            datastore = vol;
                            found = true;
                            break;
                        }
                    }
                }
                // The first time a device is seen, a new raw-device volume is created and added to
                // the host, so later VMs find it in the lookup above.
                if (!found)
                {
                    datastore = new VmWareDataStore();
                    datastore.setAttribute(VirtualVolume.ATTRIndex_IsRawDevice, true);
                    datastore.setAttribute(VirtualVolume.ATTRIndex_Name, diskName);
                    datastore.setAttribute(VirtualVolume.ATTRIndex_Type, rawInfo.getCompatibilityMode());
                    datastore.setAttribute(VirtualVolume.ATTRIndex_DiskName, diskName);
                    datastore.setAttribute(VirtualVolume.ATTRIndex_Url, rawInfo.getFileName());
                    datastore.setAttribute(VirtualVolume.ATTRIndex_UUID, rawInfo.getLunUuid());
                    // Capacity is stored in bytes: 1048576 KB times 1024 gives 1073741824. Free
                    // space is set to the same figure.
                    datastore.setAttribute(VirtualVolume.ATTRIndex_TotalSpace, vdisk.getCapacityInKB() * 1024L);
                    datastore.setAttribute(VirtualVolume.ATTRIndex_FreeSpace, vdisk.getCapacityInKB() * 1024L);
                    datastore.setAttribute(VirtualVolume.ATTRIndex_OperStatus, true);
                    host.addVolume(datastore);
                }
                vmVm.addDatastore(datastore);
            }
            else
            {
                // A file-backed disk names its datastore by reference. The datastore's info.url is
                // fetched with a property-collector call and compared with the stored volume URLs.
                ManagedObjectReference vmDatastore = backingInfo.getDatastore();
                if (vmDatastore != null)
                {
                    Object dsUrlValue = this.getObjectProperty(vmDatastore, "info.url");
                    if (dsUrlValue == null)
                    {
                    	if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tError Getting Datastore URL");
                        // With no URL the disk is skipped entirely, before the controller and disk
                        // objects are built.
                        continue;
                    }
                    String dsUrl = dsUrlValue.toString();

                    for (VirtualVolume datas : hostDataStores)
                    {
                        if (datas != null && datas.getAttributeString(VirtualVolume.ATTRIndex_Url).equalsIgnoreCase(dsUrl))
                        {
                            datastore = datas;
                            if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tDatastore found [Name: " + datastore.getAttributeString(VirtualVolume.ATTRIndex_Name) + "] [URL: " + dsUrl + "]");
                            break;
                        }
                    }
                    if (datastore == null)
                    {
                        if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tNO Datastore found [URL: " + dsUrl + "]");
                    }
                }
                else
                {
                	if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tDatastore does not exist for VirtualDeviceFileBackingInfo");
                }
            }
    
            //Now get the controller
            VirtualDevice controller = null;
            // Key 0 is logged when the disk has no controller key. A disk whose key matches no
            // collected controller is still built, with its controller recorded as Unknown.
            int controllerKey = 0;
            if (vdisk.getControllerKey() != null)
            {
                controllerKey = vdisk.getControllerKey().intValue();
                for (VirtualDevice lsi : controllerList)
                {
                    if (lsi.getKey() == controllerKey)
                    {
                        controller = lsi;
                        break;
                    }
                }
            }
            if (controller == null)
            {
                if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tNO Controller Found [ControllerKey: " + controllerKey + "]");
            }
            else
            {
                if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tController Found [ControllerKey: " + controllerKey + "] [Name: " + controller.getDeviceInfo() + "]");
            }

            VirtualFileDisk disk = new VirtualFileDisk();
            disk.setAttribute(VirtualFileDisk.ATTRIndex_Name, description.getLabel());
            disk.setAttribute(VirtualFileDisk.ATTRIndex_Location, backingInfo.getFileName());
            disk.setAttribute(VirtualFileDisk.ATTRIndex_Capacity, vdisk.getCapacityInKB());

            // A disk is Thin only when its flat version-2 backing reports thinProvisioned as true.
            // A null or false flag, or any other backing type such as a raw mapping, is marked
            // Thick.
            if (vdisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo)
            {
                VirtualDiskFlatVer2BackingInfo diskbi = (VirtualDiskFlatVer2BackingInfo) vdisk.getBacking();
                if (diskbi == null)
                {
                	if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tDisk is VirtualDiskFlatVer2BackingInfo is NULL");
                }
                else
                {
                    if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tDisk is VirtualDiskFlatVer2BackingInfo [ThinProvisioned: " + diskbi.getThinProvisioned() + "]");
                    if (diskbi.getThinProvisioned() != null && diskbi.getThinProvisioned())
                    {
                        disk.setAttribute(VirtualFileDisk.ATTRIndex_Type, "Thin");
                    }
                    else
                    {
                        disk.setAttribute(VirtualFileDisk.ATTRIndex_Type, "Thick");
                    }
                }
            }
            else
            {
            	if (SaUtil.doLog()) this.log("\t\t\t\t\t\t\tDisk is not a VirtualDiskFlatVer2BackingInfo, mark as Thick [Class: " + ((bi.getClass() == null) ? "Unknown" : bi.getClass().getCanonicalName()) + "]");
                disk.setAttribute(VirtualFileDisk.ATTRIndex_Type, "Thick");
            }
    
            // Disks whose datastore stayed null are dropped here, so the VM's disk list holds only
            // disks tied to a known volume.
            if (datastore != null)
            {
                disk.setAttribute(VirtualFileDisk.ATTRIndex_VolumeName, datastore.getAttributeString(VirtualVolume.ATTRIndex_Name));
    
                int busNumber = 0;
                // Only an LSI Logic parallel controller supplies a bus number. SAS, IDE or no
                // controller gives bus 0.
                if (controller instanceof VirtualLsiLogicController) 
                {
                    busNumber = ((VirtualLsiLogicController) controller).getBusNumber();
                }
                disk.setAttribute(VirtualFileDisk.ATTRIndex_ScsiBus, busNumber);
                // The unit number becomes the target ID, or 0 when it is absent.
                disk.setAttribute(VirtualFileDisk.ATTRIndex_ScsiTargetId, vdisk.getUnitNumber() == null ? 0 : vdisk.getUnitNumber());
                disk.setAttribute(VirtualFileDisk.ATTRIndex_IsPhysicalDrive, isRaw);
                disk.setAttribute(VirtualFileDisk.ATTRIndex_Controller, controller == null ? "Unknown" : controller.getDeviceInfo().getLabel());
    
                // The SCSI name joins bus, logical unit, port and target ID with colons. The
                // logical unit and port are not set in this method, so they come from whatever the
                // disk already holds. Example: bus 1 and target 3 give 1:L:P:3, and the full name
                // is SCSI (1:L:P:3) followed by the disk label.
                String scsi = disk.getAttributeInt(VirtualFileDisk.ATTRIndex_ScsiBus)
                        + ":" + disk.getAttributeInt(VirtualFileDisk.ATTRIndex_ScsiLogicalUnit)
                        + ":" + disk.getAttributeInt(VirtualFileDisk.ATTRIndex_ScsiPort)
                        + ":" + disk.getAttributeInt(VirtualFileDisk.ATTRIndex_ScsiTargetId);
                disk.setAttribute(VirtualFileDisk.ATTRIndex_SCSIName, scsi);
                String full = "SCSI (" + disk.getAttributeString(VirtualFileDisk.ATTRIndex_SCSIName) + ") " + disk.getAttributeString(VirtualFileDisk.ATTRIndex_Name);
                disk.setAttribute(VirtualFileDisk.ATTRIndex_FullName, full);
                disk.setVolume(datastore);
                vmVm.addDisk(disk);
            }
        }
    }

    /* Get Methods */
    public String getServerName()
    {
        return this.serverName;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public boolean isUseHttps()
    {
        return this.useHttps;
    }

    public String getUrl()
    {
        return this.url;
    }

    /**
     * Every message is prefixed with this instance's creation number and URL so that output from
     * several connections can be told apart. The server name is passed on to SaUtil.log.
     */
    public void log(final String message)
    {
        SaUtil.log("[VmWare] [Count: " + this.thisConnectionCount + "] [URL:" + this.url + "] " + message, this.serverName, 1);
    }

    // Some Utility methods for handling Queries
    private Object getObjectProperty(final ManagedObjectReference moRef, final String propertyName) throws RuntimeFault, RemoteException
    {
        // Single-property form of getProperties. It returns null when the server sends no value
        // for that property.
        return this.getProperties(moRef, new String[] { propertyName })[0];
    }

    /**
     * Asks the property collector for the named properties of one managed object and returns them
     * in the order requested. Each returned property goes to the index whose requested name equals
     * it exactly, and names the server leaves out stay null. Example: a request for info.url on a
     * datastore reference returns a one-element array holding the URL or null. A live si is
     * required.
     */
    private synchronized Object[] getProperties(final ManagedObjectReference moRef, final String[] properties) throws RuntimeFault, RemoteException
    {
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(moRef.getType());
        pSpec.setPathSet(properties);

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] { pSpec });
        pfSpec.setObjectSet(new ObjectSpec[] { oSpec });

        // This is one round trip to the server. ocs is null when nothing comes back, which leaves
        // every slot null.
        ObjectContent[] ocs = this.si.getServerConnection().getVimService().retrieveProperties(this.si.getServiceContent().getPropertyCollector(), new PropertyFilterSpec[] { pfSpec });
        Object[] ret = new Object[properties.length];
        if (ocs != null)
        {
            for (int i = 0; i < ocs.length; ++i)
            {
                ObjectContent oc = ocs[i];
                DynamicProperty[] dps = oc.getPropSet();
                if (dps != null)
                {
                    for (int j = 0; j < dps.length; ++j)
                    {
                        DynamicProperty dp = dps[j];
                        for (int p = 0; p < ret.length; ++p)
                        {
                            if (properties[p].equals(dp.getName()))
                            {
                                ret[p] = dp.getVal();
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the current session, which is null before connect, after a failed connect and after
     * disconnect.
     */
    public ServiceInstance getSi()
    {
        return this.si;
    }

    /**
     * Returns the root folder cached by the last successful connect.
     */
    public Folder getRootFolder()
    {
        return this.rootFolder;
    }
}
