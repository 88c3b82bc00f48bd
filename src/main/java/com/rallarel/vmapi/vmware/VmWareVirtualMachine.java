/*
 * Builds a VirtualMachine attribute record from vSphere data. A static factory reads the VM's name
 * and statuses, the config's UUID and guest name, the runtime power state, and the guest's family,
 * state, host name and NIC addresses. It stores each value under an ATTRIndex key through
 * setAttribute. Status and power-state names are translated through the superclass's
 * managedEntityStatus and virtualMachinePowerState lookups. Addresses are split into de-duplicated
 * IPv4 and IPv6 lists, and the private constructor leaves this factory as the only way to create
 * instances.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.common.net.InetAddressHelper;
import com.rallarel.vmapi.VirtualMachine;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.NetIpConfigInfo;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.util.ArrayList;

public class VmWareVirtualMachine extends VirtualMachine {
	
	/**
	 * Creates an object holding the attribute/value pairs for a specific vm
	 * @param vm
	 * @param runTime
	 * @param config
	 * @param guest
	 */
	public static VmWareVirtualMachine setVmProperties(com.vmware.vim25.mo.VirtualMachine vm, VirtualMachineRuntimeInfo runTime, VirtualMachineConfigInfo config, GuestInfo guest)
	{
		VmWareVirtualMachine vmVm = new VmWareVirtualMachine();
		Integer oper;
		{
			String name = vm.getName();
			// A null or whitespace-only name is stored as "Unknown", so the name attribute is
			// never blank.
			if (name == null || name.trim().length() == 0) {
				name = "Unknown";
			}
			vmVm.setAttribute(ATTRIndex_Name, name);
		}
		
		ManagedEntityStatus status = vm.getConfigStatus();
		if( status == null ) {
			vmVm.setAttribute(ATTRIndex_OperStatus, 0);
		}
		else {
			// The enum's string form is the lookup key; a name missing from the map stores 0, the
			// same value as a null status.
			oper = managedEntityStatus.get(status.toString());
			vmVm.setAttribute(ATTRIndex_OperStatus, (oper == null) ? 0 : oper.intValue());
		}			
		
		// With a null config, the UUID and guest-name attributes are left unset rather than set to
		// null.
		if (config != null) {
			vmVm.setAttribute(ATTRIndex_UUID, config.getUuid());
			vmVm.setAttribute(ATTRIndex_GuestName, config.getGuestFullName());
		}
		status = vm.getOverallStatus();
		if( status == null ) {
			vmVm.setAttribute(ATTRIndex_OverallStatus, 0);
		}
		else {
			oper = managedEntityStatus.get(status.toString());
			vmVm.setAttribute(ATTRIndex_OverallStatus, (oper == null) ? 0 : oper.intValue());	
		}
		

		VirtualMachinePowerState powerStatus = runTime.getPowerState();
		if( powerStatus == null ) {
			// A null power state stores VirtualMachinePowerState_Off, while a non-null state
			// missing from the map stores 0, so the two cases can differ.
			vmVm.setAttribute(ATTRIndex_PowerState, VirtualMachinePowerState_Off);
		}
		else {
			oper = virtualMachinePowerState.get(powerStatus.toString());
			vmVm.setAttribute(ATTRIndex_PowerState, (oper == null) ? 0 : oper.intValue());	
		}
		
			
		vmVm.setAttribute(ATTRIndex_GuestFamily, guest.getGuestFamily());
		vmVm.setAttribute(ATTRIndex_GuestState, guest.getGuestState());
		
		ArrayList<String> ipAddressList = new ArrayList<String>();
		ArrayList<String> ipAddressV6List = new ArrayList<String>();
		
		vmVm.setAttribute(ATTRIndex_HostName, guest.getHostName());
			
		try 
		{
			GuestNicInfo[] netInfoList = guest.getNet();		
			for (GuestNicInfo info : netInfoList) {
	           NetIpConfigInfo ipConfig = info.getIpConfig();
	           NetIpConfigInfoIpAddress[] netIpRoute = ipConfig.getIpAddress();
	           for (NetIpConfigInfoIpAddress ipAddr : netIpRoute) {
	               
	               String ip = ipAddr.getIpAddress();
	               if ( (ip != null) && !InetAddressHelper.isAnyLocalAddress(ip) && !ip.equalsIgnoreCase("null")) {
	                   
	                   if (ip.contains(":")) { //IPV6
	                       if (!ipAddressV6List.contains(ip)) {
	                           ipAddressV6List.add(ip);
	                       }	                       	                       
	                   }
	                   else if (ip.contains(".")) {	                       
	                       if (!ipAddressList.contains(ip)) {
	                           ipAddressList.add(ip);
	                       }
	                   }
	               }	       
	           }				            
	        }			
		}
		catch(Exception ex)
		{
			// Any exception while walking the NICs, such as a null net array failing in the
			// for-each, appends the guest's primary address to the IPv4 addresses already
			// collected.
			ipAddressList.add(guest.getIpAddress());
		}
		// Both lists are always stored, even when empty.
		vmVm.setAttribute(ATTRIndex_IpAddress, ipAddressList);
		vmVm.setAttribute(ATTRIndex_IpAddressV6, ipAddressV6List);
		return vmVm;
	}
		
	private VmWareVirtualMachine(){
		super();
	}
		
}
