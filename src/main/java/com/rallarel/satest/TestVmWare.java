/*
 * Command-line test that connects to a VMware server from host, user and password arguments, with
 * an optional fourth argument giving the number of runs. Each run builds a fresh connection
 * description, connects, then walks clusters, hosts, virtual machines, datastores and SCSI LUNs,
 * plus each host's own volumes, LUNs, ports and NICs, printing every object's debug string. The
 * connection is closed after every run, and an exception stops the remaining runs.
 */
package com.rallarel.satest;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.VirtualCluster;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualMachine;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.VirtualServerConnection;
import com.rallarel.vmapi.VirtualVolume;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.rallarel.vmapi.vmware.methods.VmWareMethodException;

import java.util.ArrayList;

public class TestVmWare
{
    /**
     * Passed to the connection as its HTTPS attribute.
     */
    private static boolean useHttps = true;
    /**
     * Chooses between setPassword and writing the password straight into the attribute slot.
     */
    private static boolean setPassword = true;
    /**
     * Replaced by the fourth argument when it is given, otherwise reset to 1.
     */
    private static int numberRuns = 1;

    public static void main(String[] args) throws Exception
    {

        // Host, user and password are all required; fewer arguments print usage and exit.
        if (args.length < 3)
        {
            System.out.println("Requires 3 argument [Usage: server user password]");
            return;
        }
        SaUtil.setDebug(true);
        try
        {
            // Certificate trust is set up before any connection; if it fails the test exits
            // without connecting.
            Util.trustHttpsCertificates();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        // This parse is outside the try blocks, so a non-numeric fourth argument throws out of
        // main.
        numberRuns = args.length >= 4 ? Integer.parseInt(args[3]) : 1;

        System.err.println("Test VMware with Number of Runs: " + numberRuns);
        int i = 0;

        try
        {
            for (; i < numberRuns; i+=1)
            {
                // A new description object each run keeps attributes from leaking between runs.
                VirtualServerConnection connObject = new VirtualServerConnection();
                connObject.setAttribute(VirtualServerConnection.ATTRIndex_HostName, args[0]);
                connObject.setAttribute(VirtualServerConnection.ATTRIndex_UserName, args[1]);
                connObject.setAttribute(VirtualServerConnection.ATTRIndex_UseHttps, useHttps);
                if (setPassword)
                {
                    connObject.setPassword(args[2]);
                }
                else
                {
                    connObject.setAttribute(VirtualServerConnection.ATTRIndex_Password, args[2]);
                }
                // The connection is created from the attributes and password just set, so those
                // must be filled first.
                VmWareViJavaConnection conn = VmWareViJavaConnection.createVMWareConnection(connObject);
                try
                {
                    conn.connect(false);
                    getAllInformation(connObject, conn);
                }
                finally
                {
                    // Disconnecting in finally closes the session even when reading fails; the
                    // exception then reaches the outer catch and stops later runs.
                    conn.disconnect();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    /**
     * Returns false only when the cluster list is null, and then prints nothing; otherwise prints
     * the whole tree and returns true, while failures from the connection propagate. The indent
     * passed to toDebugString grows by two per level (cluster 0, host 2, VM 4, datastore 6, LUN
     * 8), matching the tab count on each header line.
     */
    protected static boolean getAllInformation(VirtualServerConnection connObject, VmWareViJavaConnection conn) throws VmWareMethodException
    {
        final ArrayList<VirtualCluster> dcList = conn.getClusterInformation();
       
        if (dcList == null)
        {
            return false;
        }

        log("\n\n");

        // The connection description is printed first so the output shows which server it came
        // from.
        log(connObject.toDebugString());

        log("\n\n");

        log("Clusters: " + dcList.size());

        for (VirtualCluster dc : dcList)
        {
            log("");
            log(dc.toDebugString(0));
            
            final ArrayList<VirtualHost> hostList = dc.getHostList();
            {
                log("\n\tHosts: " + hostList.size());

                for (VirtualHost host : hostList)
                {
                    log(host.toDebugString(2));
                    {
                        final ArrayList<VirtualMachine> vmList = host.getMachineList();
                        log("\n\t\t\tVirtual Machines: " + vmList.size());

                        for (VirtualMachine vm : vmList)
                        {
                            log(vm.toDebugString(4));
                            {
                                // Datastores seen through a VM sit one level deeper than the
                                // host's own datastores printed below.
                                final ArrayList<VirtualVolume> dsList = vm.getDatastoreList();
                                {
                                    log("\n\t\t\t\t\tData Stores: " + dsList.size());

                                    for (VirtualVolume ds : dsList)
                                    {
                                        // Null entries in a VM's datastore list are skipped rather
                                        // than printed.
                                        if (ds == null)
                                        {
                                            continue;
                                        }
                                        log(ds.toDebugString(6));
                                        {
                                            final ArrayList<VirtualScsiLun> scLuns = ds.getLunList();
                                            {
                                                log("\n\t\t\t\t\t\t\tSCSI Luns: " + scLuns.size());

                                                for (VirtualScsiLun lun : scLuns)
                                                {
                                                    log(lun.toDebugString(8));
                                                }
                                            }

                                        }
                                    }
                                }

                                {
                                    // A VM's virtual disks are printed at the same depth as its
                                    // datastores.
                                    final ArrayList<VirtualFileDisk> fvList = vm.getDiskList();
                                    {
                                        log("\n\t\t\t\t\tVirtual Disks: " + fvList.size());

                                        for (VirtualFileDisk fd : fvList)
                                        {
                                            log(fd.toDebugString(6));
                                        }

                                    }
                                }

                            }
                        }//vm List
                    }

                    {
                        // The host's datastores are printed at indent 4, with their LUNs at 6.
                        final ArrayList<VirtualVolume> dsList = host.getVolumeList();

                        {
                            log("\n\t\t\tData Stores: " + dsList.size());

                            for (VirtualVolume ds : dsList)
                            {
                                log(ds.toDebugString(4));
                                {
                                    final ArrayList<VirtualScsiLun> scLuns = ds.getLunList();
                                    {
                                        log("\n\t\t\t\t\tSCSI Luns: " + scLuns.size());

                                        for (VirtualScsiLun lun : scLuns)
                                        {
                                            log(lun.toDebugString(6));
                                        }
                                    }
                                }
                            }
                        }

                    }
                    {
                        // LUNs attached to the host are listed on their own, apart from those
                        // reached through datastores.
                        final ArrayList<VirtualScsiLun> scLuns = host.getLunList();
                        {
                            log("\n\t\t\tSCSI Luns: " + scLuns.size());

                            for (VirtualScsiLun lun : scLuns)
                            {
                                log(lun.toDebugString(4));
                            }
                        }
                    }
                    {

                        // Each port is followed by the port groups bound to it, at indent 5.
                        final ArrayList<VirtualPort> ports = host.getPortList();
                        
                        {
                            log("\n\t\t\tPorts: " + ports.size());

                            for (VirtualPort port : ports)
                            {
                                log(port.toDebugString(4));

                                final ArrayList<VirtualPortGroup> nicList = port.getBoundPortGroupList();
                                {
                                    log("\n\t\t\t\tNics: " + nicList.size());

                                    for (VirtualPortGroup nic : nicList)
                                    {
                                        log(nic.toDebugString(5));
                                    }

                                }
                            }
                        }

                        // The host's complete NIC list comes after the per-port bindings, at
                        // indent 4.
                        final ArrayList<VirtualPortGroup> nicList = host.getNicList();
                        {
                            log("\n\t\t\tNics: " + nicList.size());

                            for (VirtualPortGroup nic : nicList)
                            {
                                log(nic.toDebugString(4));
                            }

                        }
                    }

                }
            }
        }
        
        return true;
    }

    /**
     * Prints straight to standard output, so the report appears whatever the SaUtil debug flag
     * holds.
     */
    private static void log(String message)
    {
        System.out.println(message);
    }

}
