/*
 * Command-line test that asks a Windows server agent on port 27355 for the server's information
 * and prints it. It shows the agent, its volumes, and its cluster volumes when the agent reports a
 * cluster. For Hyper-V hosts it then lists virtual machines with their disks and OS volumes, and
 * every virtual disk file with the OS volume it maps to. Any exception leaves main unhandled.
 */
package com.rallarel.satest;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.serveragentapi.OsClusterVolume;
import com.rallarel.serveragentapi.OsEmServerAgent;
import com.rallarel.serveragentapi.OsServerAgentUtil;
import com.rallarel.serveragentapi.OsServerInformation;
import com.rallarel.serveragentapi.OsVolume;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualMachine;

import java.util.ArrayList;

public class TestWinServerAgent
{
    
    /**
     * Replaced by the first argument when one is given.
     */
    private static String server = "agent-host.example";
    public static void main(String[] args) throws Exception
    {
        
        if (args.length > 0)
        {
            server = args[0];
        }
        SaUtil.setDebug(true);
        // Certificate trust is set before the agent is queried; a failure here ends the test.
        Util.trustHttpsCertificates();
        
        log("START WINDOWS TEST: "+server);

        // The same server string is passed as both of the first two arguments.
        OsServerAgentUtil infoGather = new OsServerAgentUtil(server, server, 27355);
        
        OsServerInformation serverInfo = infoGather.getServerInformationXml(300);

        // The Hyper-V flag is read now but decides only after the volume sections whether the VM
        // output runs.
        boolean isHyperV = serverInfo.getServerAgent().getAttributeBoolean(OsEmServerAgent.ATTRIndex_IsHyperV);
        
        log("\n\n");
        log(serverInfo.getServerAgent().toDebugString());
        
        
        ArrayList<OsVolume> volList = serverInfo.getVolumeList();
        log("\tFound Volumes "+volList.size());
        for (OsVolume vol: volList)
        {
            log("");
            log(vol.toDebugString(2));
        }

        // Cluster volumes are printed only when the agent reports the server as a cluster.
        if (serverInfo.getServerAgent().getAttributeBoolean(OsEmServerAgent.ATTRIndex_IsCluster))
        {
            ArrayList<OsClusterVolume> cvolList = serverInfo.getClusterVolumeList();
            log("\tFound Cluster Volumes "+cvolList.size());
            for (OsClusterVolume cvol: cvolList)
            {
                log("");
                log(cvol.toDebugString(2));
            }
       
        }
        // Servers that are not Hyper-V stop here, so neither the VM section nor the virtual disk
        // section runs.
        if (!isHyperV)
        {
            return;
        }
        log("\n\n");
        ArrayList<VirtualMachine> vmList = serverInfo.getVirtualMachineList();
        log("\tFound Virtual Machines "+vmList.size());
        for (VirtualMachine vm: vmList)
        {
            log("");
            log(vm.toDebugString(2));
            
            {
                final ArrayList<VirtualFileDisk> fvList = vm.getDiskList();
                {
                    log("\n\t\t\tVirtual Disks: " + fvList.size());

                    for (VirtualFileDisk fd : fvList)
                    {
                        log(fd.toDebugString(4));
                    }

                }
            }
            {
                
                // Each VM's OS volumes print at the same indent as its disks.
                final ArrayList<OsVolume> osvolList =  vm.getOsVolumeList();
                {
                    log("\n\t\t\tOs Volumes: " + osvolList.size());

                    for (OsVolume os : osvolList)
                    {
                        log(os.toDebugString(4));
                    }

                }
            }
        }//vm List
        
        log("\n\n");
        ArrayList<VirtualFileDisk> vhdList = serverInfo.getVirtualDiskList();
        log("\tFound Virtual File Disk "+vhdList.size());
        for (VirtualFileDisk vhd: vhdList)
        {
            log("");
            log(vhd.toDebugString(2));
            OsVolume vol =  vhd.getOsVolume();
            // A null volume means the disk file has no matched OS volume, and only a marker line
            // is printed.
            if (vol == null)
            {
                log("\n\t\t\tNo OS Volume found");
            }   
            else
            {
                log("\n\t\t\tOS Volume found");
                
                log(vol.toDebugString(4));
                
            }
        }
    }
    
    private static void log(String message)
    {
        System.out.println(message);
    }
}
