/*
 * Turns a vSphere host bus adapter into a VirtualPort. Fibre Channel adapters get their world wide
 * name, type, speed and state. iSCSI adapters get their address, advanced options, iSCSI name and
 * a list of IP addresses. Those addresses are collected through the host's IscsiManager from the
 * bound and then the candidate virtual NICs, and addVirtualPorts also fills the port's portgrpList
 * and boundPortgrpList. Host reads that come back null go through conn.reconnect followed by a
 * fresh read.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.vmware.methods.VmWareMethodException;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaParamValue;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.IscsiPortInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.IscsiManager;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class VmWareHostBusAdapter extends VirtualPort {
    /**
     * Option keys are compared against these names ignoring case, in getIscsiHbaAdvOpt.
     */
    public static final String ISCSILOGINTIMEOUT = "LoginTimeout";
    public static final String TCPDELAYEDACK = "DelayedAck";    
    
    /**
     * Returns null for any adapter that is neither Fibre Channel nor iSCSI. For iSCSI, a null read
     * from the host makes conn reconnect before the value is read again from the host.
     */
    public static VmWareHostBusAdapter setProperties(HostHostBusAdapter hba, HostSystem host, 
            String hostname, VmWareViJavaConnection conn)
            throws VmWareMethodException, RemoteException {
        VmWareHostBusAdapter port = null;
        if (hba instanceof HostFibreChannelHba){
            //Ok Let's set up the HBA.
            port = new VmWareHostBusAdapter();
            HostFibreChannelHba fhba = (HostFibreChannelHba)hba;
            port.setAttribute(VirtualPort.ATTRIndex_iSCSI, false);
            // The WWN is stored as lowercase hex without leading zeros. For example, 255 becomes
            // "ff".
            port.setAttribute(VirtualPort.ATTRIndex_WWName, Long.toHexString(fhba.getPortWorldWideName()));
            port.setAttribute(VirtualPort.ATTRIndex_TransportType, fhba.getPortType().toString());
            port.setAttribute(VirtualPort.ATTRIndex_Key, fhba.getKey());
            port.setAttribute(VirtualPort.ATTRIndex_Device, fhba.getDevice());
            port.setAttribute(VirtualPort.ATTRIndex_Host, host.getName());
            port.setAttribute(VirtualPort.ATTRIndex_Model, fhba.getModel());
            port.setAttribute(VirtualPort.ATTRIndex_PortSpeed, fhba.getSpeed());
            port.setAttribute(VirtualPort.ATTRIndex_PortState, fhba.getStatus());
        } else if (hba instanceof HostInternetScsiHba){
            port = new VmWareHostBusAdapter();
            HostInternetScsiHba iscsiHba = (HostInternetScsiHba) hba;
            port.setAttribute(VirtualPort.ATTRIndex_iSCSI, true);
            port.setAttribute(VirtualPort.ATTRIndex_Key, iscsiHba.getKey());
            port.setAttribute(VirtualPort.ATTRIndex_Device, iscsiHba.getDevice());
            port.setAttribute(VirtualPort.ATTRIndex_Model, iscsiHba.getModel());
            port.setAttribute(VirtualPort.ATTRIndex_IPAdress, iscsiHba.getIpProperties().getAddress());
            port.setAttribute(VirtualPort.ATTRIndex_Host, host.getName());

            HostInternetScsiHbaParamValue[] ihbaAdvOptions = iscsiHba.getAdvancedOptions();
            // Repeats reconnect and a fresh read from the host until the options are non-null,
            // within conn's reconnect limit. The same loop pattern is used for each host value below.
            while (ihbaAdvOptions == null) {
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiOptionsFromHost", hostname));
                ihbaAdvOptions = readIscsiHba(host, iscsiHba.getDevice()).getAdvancedOptions();
            }

            // A missing LoginTimeout option leaves the attribute unset; Integer.parseInt throws if
            // it is not numeric. Boolean.parseBoolean gives false unless the value is "true" in any case.
            String loginTimeout = getIscsiHbaAdvOpt(ihbaAdvOptions, VmWareHostBusAdapter.ISCSILOGINTIMEOUT);
            if (loginTimeout != null) {
                port.setAttribute(VirtualPort.ATTRIndex_LoginTimeout, Integer.parseInt(loginTimeout));
            }
            // A missing DelayedAck option passes null to parseBoolean, so the stored value is
            // false.
            port.setAttribute(VirtualPort.ATTRIndex_DelayedAck, Boolean.parseBoolean(getIscsiHbaAdvOpt(ihbaAdvOptions, VmWareHostBusAdapter.TCPDELAYEDACK)));
            String iscsiName = iscsiHba.getIScsiName();
            while (iscsiName == null) {
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", hostname));
                iscsiName = readIscsiHba(host, iscsiHba.getDevice()).getIScsiName();
            }
            port.setAttribute(VirtualPort.ATTRIndex_iSCSIName, iscsiName);

            //Get Other Information from the ESX Host
            IscsiManager iscsiManager = host.getIscsiManager();
            while (iscsiManager == null) {
               conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", hostname));
               // After a reconnect, the manager is fetched again from the same HostSystem object.
               iscsiManager = host.getIscsiManager();
            }

            //Get Host Config
            HostConfigInfo hConfigInfo = host.getConfig();
            while (hConfigInfo == null){
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfig", hostname));
                hConfigInfo = host.getConfig();
            }
            
            HostNetworkInfo hNtwrkInfo = hConfigInfo.getNetwork(); 
            while (hNtwrkInfo == null){
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfig", hostname));
                // The retry re-reads the whole chain from host.getConfig() instead of reusing
                // hConfigInfo.
                hNtwrkInfo = host.getConfig().getNetwork();
            }
            
            HostPortGroup[] hpGrps = hNtwrkInfo.getPortgroup(); 
            while (hpGrps == null){
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostConfig", hostname));
                hpGrps = host.getConfig().getNetwork().getPortgroup();
            }
            String iScsiDevice = iscsiHba.getDevice();
            while (iScsiDevice == null){
                conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", hostname));
                iScsiDevice = iscsiHba.getDevice();
            }
            conn.log("\t\t\t\tGet IPs for for iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"]");
            //Get List Of All IPs
            ArrayList<String> ipAddrList = new ArrayList<String>();

            //Add Bound nics to list
            try {
                // Bound NICs are queried first, so their addresses come before candidate addresses
                // in ipAddrList. Any Exception here, including one from reading the length of a
                // null result, is logged, and the step is skipped with the list left as it was.
                IscsiPortInfo[] boundIscsiPorts = iscsiManager.queryBoundVnics(iScsiDevice);
                conn.log("\t\t\t\t\tFound Bound Vnics for iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"] [Count: "+ boundIscsiPorts.length +"]");
                addVirtualPorts(boundIscsiPorts, port, hpGrps,ipAddrList, true);
            } catch (Exception ex) {
                conn.log("\t\t\t\t\tRuntime Fault quering Bound Vnics iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"] [Ex: "+ ex.toString() +"] [iscsiManager.queryBoundVnics(queryCandidateNics); line is most likely not valid]");
            }

            //Add Candidate adapters to list
            IscsiPortInfo[] candidateIscsiPorts;
            try {
                candidateIscsiPorts = iscsiManager.queryCandidateNics(iScsiDevice);
                conn.log("\t\t\t\t\tFound Candidate Nics for iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"] [Count: "+ candidateIscsiPorts.length +"]");
                // Passing false means candidate groups go into portgrpList but not into
                // boundPortgrpList.
                addVirtualPorts(candidateIscsiPorts, port, hpGrps, ipAddrList, false);
            } catch (Exception ex) {
                conn.log("\t\t\t\t\tRuntime Fault quering Candidate Nics ESX Host for iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"] [Ex: "+ ex.toString() +"] [iscsiManager.queryCandidateNics(queryCandidateNics); line is most likely not valid]");
            }
            conn.log("\t\t\t\t\tIP Address for iSCSI [host: "+ hostname+"] [iSCSI Name: "+iscsiName+"] [iSCSI Device: "+iScsiDevice+"] [IP Address List: "+ Util.listToString(ipAddrList, false, true) +"]");
            // The list is stored even when empty, for example when both queries failed.
            port.setAttribute(VirtualPort.ATTRIndex_IpAdressList, ipAddrList);
        }         
        return port;        
    }    
    
    /**
     * Creates one VirtualPortGroup per port info. It is attached to the port only when the vnic,
     * port key, spec, IP config and IP address are all present. Nothing is de-duplicated, so an
     * address returned by both the bound and the candidate query appears twice. A null array adds
     * nothing.
     */
    private static void addVirtualPorts(IscsiPortInfo[] iscsiPorts, VmWareHostBusAdapter port, HostPortGroup[] hpGrps, ArrayList<String> ipAddrList, boolean bound){
        if (iscsiPorts == null){
            return;
        }
        for (IscsiPortInfo iscsiPort : iscsiPorts){
            //We Create  Port Group It May not have an IP Address.
            VirtualPortGroup vpgrp = new VirtualPortGroup();
            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_PortName, iscsiPort.getPortgroupName());
            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_PortKey, iscsiPort.getPortgroupKey());
            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_VnicDevice, iscsiPort.getVnicDevice());

            HostVirtualNic vnic = iscsiPort.getVnic();
            if (vnic != null){
                // This port key is compared, ignoring case, with each host port group's key in the
                // loop below.
                String portGrpKey = iscsiPort.getPortKey(); 
                if (portGrpKey != null ){
                    HostVirtualNicSpec vnicSpec = vnic.getSpec();
                    if (vnicSpec != null){
                        Integer mtu = vnicSpec.getMtu();            
                        if (mtu != null){
                            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_MTUSize, mtu.intValue());
                        }
                        HostIpConfig hostipconfig = vnicSpec.getIp();
                        if (hostipconfig != null) {
                            String hostIpAddr = hostipconfig.getIpAddress();
                            if (hostIpAddr != null) {
                                vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_IpAddress, hostIpAddr);
                                if (ipAddrList != null) {
                                    ipAddrList.add(hostIpAddr);
                                }
                                // The group is added before the teaming counts are set below.
                                // Because the list holds this same object, the counts set later
                                // still show through the port's lists.
                                port.portgrpList.add(vpgrp);
                                if (bound) {
                                    port.boundPortgrpList.add(vpgrp);   
                                }
                            }

                            // There is no break, so if several host port groups match the key, the
                            // counts from the last match remain.
                            for (HostPortGroup hpGrp : hpGrps) {
                                if (hpGrp.getKey() != null) {
                                    if (portGrpKey.equalsIgnoreCase(hpGrp.getKey())) {
                                        HostPortGroupSpec hpGrpSpec = hpGrp.getSpec();
                                        HostNetworkPolicy hnetPolicy = hpGrpSpec.getPolicy();
                                        HostNicTeamingPolicy hnicTeamPolicy = hnetPolicy.getNicTeaming();
                                        HostNicOrderPolicy hnicOrderPolicy = hnicTeamPolicy.getNicOrder();
                                        // For example, a NIC order with two active and one standby
                                        // adapter stores 2 and 1.
                                        String[] activeNics = hnicOrderPolicy.getActiveNic();
                                        if (activeNics != null) {
                                            // Active and standby adapters are stored as counts.
                                            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_ActiveAdapters, activeNics.length);
                                        }
                                        String[] standByNics = hnicOrderPolicy.getStandbyNic();
                                        if (standByNics != null) {
                                            vpgrp.setAttribute(VirtualPortGroup.ATTRIndex_StandbyAdapters, standByNics.length);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The adapter's data as the host reports it now, read again from the host.
     */
    private static HostInternetScsiHba readIscsiHba(HostSystem host, String device) {
        // Scans the host's current storage config on each call. It returns the first iSCSI adapter
        // whose device name matches exactly, with case counting, or null when none matches.
        for (HostHostBusAdapter hba : host.getConfig().getStorageDevice().getHostBusAdapter()) {
            if (hba instanceof HostInternetScsiHba && hba.getDevice().equals(device)) {
                return (HostInternetScsiHba) hba;
            }
        }
        return null;
    }

    /**
     * Returns the value of the first option whose key matches ignoring case, converted with
     * toString. For example, looking up "logintimeout" in the options [LoginTimeout=5] gives "5".
     * It returns null when no key matches.
     */
    private static String getIscsiHbaAdvOpt(HostInternetScsiHbaParamValue[] ihbaAdvOptions, String attribute) {
        String retVal = null;
        for (HostInternetScsiHbaParamValue advOpt : ihbaAdvOptions) {
            if (advOpt.getKey().equalsIgnoreCase(attribute)) {
                retVal = advOpt.getValue().toString();
                break;
            }
        }
        return retVal;
    }
}
