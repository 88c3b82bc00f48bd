/*
 * Creates a snapshot of one virtual machine, found by scanning each host's VMs for a non-template
 * whose config UUID equals virtualMachineId, ignoring case. A blank snapshot name is first
 * replaced by a timestamped "Restore Point" name. The search stops at the first match and throws
 * VmWareMethodException when nothing matches. Otherwise the snapshot task is started and handed to
 * conn.runTaskUtil together with an error message naming the VM.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.common.util.DateUtil;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Date;

public class VmWareCreateSnapshotOnVmMethod extends VmWareMethod {
    private final String virtualMachineId;
    /**
     * Optional; when null or blank at run time it is replaced, and the generated name stays in
     * this field, so a later run reuses it.
     */
    private String snapshotName;

    public VmWareCreateSnapshotOnVmMethod(String vm) {
        super(OsMessageCatalog.getMessage("OS_CreateVMSnapshot"));
        virtualMachineId=vm;
    }

    public void setSnapshotName(String value) {
        snapshotName = value;
    }

    @Override
    public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException, InterruptedException {
        // The generated name is "Restore Point " followed by the current time in DateUtil's
        // yyyymmddhhmmss form.
        if (snapshotName == null || snapshotName.trim().length() == 0)
            snapshotName = "Restore Point " + DateUtil.dateAs_yyyymmddhhmmss(new Date());

        if(SaUtil.doLog()) {
            conn.log("Creating Snapshot on Virtual Machine Datastore [VirtualMachineID:" + virtualMachineId + "] [Name:" + snapshotName + "]");
        }

        VirtualMachine vm = null;
        HostSystem host = null;
        ManagedEntity[] meHostList;
        // Still holds the name of the last host examined after the loop, which is the VM's host
        // when a match is found, and is used in the log line below.
        String hostName = null;

        meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
        while (meHostList == null ) {
            conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));
            meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
        }

        for (ManagedEntity entry : meHostList) {
            host = (HostSystem) entry;

            hostName = host.getName();
            while (hostName == null ) {
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostName"));
                hostName = host.getName();
            }

            VirtualMachine vms[] = host.getVms();
            while (vms == null) {
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMs"));
                vms = host.getVms();
            }
            
            if(SaUtil.doLog()) {
                conn.log("\tLooking for Correct VM [Host: " + hostName + "] [NumberAvailable: " + vms.length + "]");
            }
            for (VirtualMachine vi : vms) {
                VirtualMachineConfigInfo viConfig = vi.getConfig();

                // Unlike the other lookups, a null config is retried only once; a VM that still
                // has no config is skipped, and so are templates.
                if (viConfig == null) {
                    conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
                    viConfig = vi.getConfig();
                }

                if (viConfig == null || viConfig.isTemplate())
                    continue;

                String viUuid = viConfig.getUuid();
                // Fetches the config again on each retry, because the viConfig already read would
                // only return the same null UUID.
                while (viUuid == null) {
                    conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingVMConfig"));
                    viUuid = vi.getConfig().getUuid();
                }

                if(SaUtil.doLog()) {
                    conn.log("\t\tDisk [UUID: " + viUuid + "]" +
                            " [Virtual Machine Name: " + viConfig.getName() + "]");
                }

                if (viUuid.equalsIgnoreCase(virtualMachineId)) {
                    vm = vi;
                    break;
                }

            } // end for loop going through virtual machines

            // Leaves the host loop as well, so the first matching VM across all hosts is the one
            // snapshotted.
            if (vm != null) {
                break;
            }
        }

        // if we cannot find the VM there is no reason to continue;
        if (vm == null)
            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_VMNotFoundForID", virtualMachineId));

        if (SaUtil.doLog()) {
            conn.log("\tCreate Snapshot on Virtual Machine [Host: " + hostName + "] [VirtualMachine: " + vm.getName() + "]");
        }

        // In the vim25 argument order snapshotName is the snapshot name and the VM id its
        // description. The two trues request memory capture and guest quiescing.
        Task vmTask = vm.createSnapshot_Task(snapshotName,
                virtualMachineId,
                true,
                true);

        conn.runTaskUtil(vmTask, OsMessageCatalog.getMessage("OS_ErrorCreatingSnapshotOnVM", vm.getName()));
    }
}
