/*
 * Builds a VirtualHost from vSphere data objects the caller has already read. The OS name, version
 * and type come from AboutInfo, and the management IP comes from the list summary. Operational and
 * alert status are derived from the connection state and the two health colors.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualHost;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.mo.HostSystem;

public class VmWareHost extends VirtualHost {
    public static final String propertyName = "HostSystem";
    
    public static VmWareHost setVmProperties(String hostName, HostSystem host, HostConfigInfo config,
            AboutInfo info, HostListSummary summary, HostRuntimeInfo runtime,
            HostSystemConnectionState state, ManagedEntityStatus configStatus,
            ManagedEntityStatus overallStatus){
        VmWareHost vmHost = new VmWareHost();
        vmHost.setAttribute(VmWareHost.ATTRIndex_Name, hostName);
        vmHost.setAttribute(VmWareHost.ATTRIndex_FullOsName, info.fullName);
        vmHost.setAttribute(VmWareHost.ATTRIndex_OsVersion, info.version);
        vmHost.setAttribute(VmWareHost.ATTRIndex_OsType, info.osType);
        vmHost.setAttribute(VmWareHost.ATTRIndex_OsName, info.name);
        vmHost.setAttribute(VmWareHost.ATTRIndex_ManagementIpAddress, summary.getManagementServerIp());
        // Operational only in the connected state. Disconnected and not-responding hosts both
        // count as down.
        vmHost.setAttribute(VmWareHost.ATTRIndex_OperStatus, (state == HostSystemConnectionState.connected));
        // The alert flag stays true unless either the overall status or the config status is red.
        // Yellow and gray do not clear it.
        vmHost.setAttribute(VirtualHost.ATTRIndex_AlertStatus, (overallStatus != ManagedEntityStatus.red && 
                configStatus != ManagedEntityStatus.red));
        // A status message is set only for a host that is not connected, and it carries the
        // state's enum constant name.
        if (state != HostSystemConnectionState.connected){
            vmHost.setAttribute(VmWareHost.ATTRIndex_OperStatusMessage, OsMessageCatalog.getMessage("OS_HostNotConnected", state.name()));
        }
        return vmHost;  
    }
 
    
    

}
