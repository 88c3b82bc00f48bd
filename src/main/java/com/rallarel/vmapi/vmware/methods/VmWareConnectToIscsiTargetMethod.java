/*
 * Connects a host's iSCSI adapters to iSCSI send targets and binds vnics to them. runMethod first
 * finds the named host and checks that it is connected. It then picks the iSCSI HBAs to use: the
 * ones named as initiators, or every one when no initiators were given. If no iSCSI HBA exists at
 * all, it turns on software iSCSI, opens the matching firewall ruleset and polls for the new
 * adapter. For each chosen HBA it binds the requested port groups' vnics, builds the list of send
 * targets, adds them, and then rescans and refreshes the host's storage.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.IscsiFault;
import com.vmware.vim25.IscsiPortInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostFirewallSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.IscsiManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance carries a single request; runMethod does all the work against the host named in the
 * constructor.
 */
public class VmWareConnectToIscsiTargetMethod extends VmWareMethod {

	private final String hostname;
	/**
	 * Keys are iSCSI initiator names and values are their target addresses. In no-initiator mode
	 * runMethod adds entries to this same map, so the caller's map, which is stored without
	 * copying, is changed too.
	 */
	private final Map<String, List<String>> initatorToTargetHash;
	/**
	 * Target addresses used for each HBA picked when no initiators were given.
	 */
	private final List<String> targetListForNoInitator ;
	/**
	 * Port groups whose vnic device is bound to every chosen HBA; in no-initiator mode they also
	 * gate whether targets are added.
	 */
	private final List<VirtualPortGroup> portGroupToBindList ;
	
	/**
	 * Null arguments become empty collections, so runMethod can call size, keySet and iteration
	 * without null checks.
	 */
	public VmWareConnectToIscsiTargetMethod(String host, Map<String, List<String>> initatorTargetHash, List<String> targetList, List<VirtualPortGroup> vpgList) {
		super("ConnectHostToIscsiTarget");
		this.hostname = host;		
		this.initatorToTargetHash = (initatorTargetHash == null) ? new HashMap<String, List<String>>() : initatorTargetHash;		
		this.targetListForNoInitator = (targetList == null) ? new ArrayList<String>() : targetList;
		this.portGroupToBindList = (vpgList == null) ? new ArrayList<VirtualPortGroup>() : vpgList;
	}

	/**
	 * Throws VmWareMethodException when the host is missing, not connected, has no usable iSCSI
	 * HBA, or a firewall ruleset can't be enabled; faults from bind and add calls go through
	 * conn.handleRuntimeFault.
	 */
	@Override
	public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException {
		conn.log("Connecting to the iSCSI Initiators to Targets [Hostname: " + this.hostname + "] [iSCSI Initiator Names: " + Util.listToString(this.initatorToTargetHash.keySet(), false, true) + "] [iSCSI Target Names: " + Util.listToString(this.initatorToTargetHash.values(), false, true) + "] [iSCSI Target Names No Initiator: " + Util.listToString(this.targetListForNoInitator, false, true) + "] [PortGroups to Bind: " + Util.listToString(this.portGroupToBindList, false, true) + "]");
		// If the host is still not found after one reconnect, the method throws.
		HostSystem hostSystem = this.findHost(conn, this.hostname);
		if (hostSystem == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_HostSystemNotConnected"));
			hostSystem = this.findHost(conn, this.hostname);
			if (hostSystem == null)
				throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_HostSystemNotFound", this.hostname));
		}
		// Each of these null checks reconnects and reads again with no retry limit, so a value
		// that stays null keeps the method looping.
		HostRuntimeInfo runTime = hostSystem.getRuntime();
		while (runTime == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostRuntimeInfo"));
			runTime = hostSystem.getRuntime();
		}
		HostSystemConnectionState state = runTime.getConnectionState();
		while (state == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHostRuntimeState"));
			state = runTime.getConnectionState();
		}
		// Any state other than connected, for example disconnected or notResponding, ends the
		// method with the state's name in the message.
		if (state != HostSystemConnectionState.connected) {
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_HostSystemNotConnected", this.hostname, state.name()));
		}
		
		HostConfigInfo config = hostSystem.getConfig();
		while (config == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingConfigInfoFromHost", this.hostname));
			config = hostSystem.getConfig();
		}		
		HostStorageDeviceInfo storageInfo = config.getStorageDevice();
		while (storageInfo == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingStorageInfoFromHost", this.hostname));
			storageInfo = config.getStorageDevice();
		}
		HostStorageSystem storageSystem = hostSystem.getHostStorageSystem();
		while (storageSystem == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingStorageSystemFromHost", this.hostname));
			storageSystem = hostSystem.getHostStorageSystem();
		}

		HostHostBusAdapter[] hbaList = storageInfo.getHostBusAdapter();
		// On retry the adapters are read through a fresh getConfig chain rather than the cached
		// storageInfo.
		while (hbaList == null) {
			conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHbaInfoFromHost", this.hostname));
			hbaList = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
		}
		ArrayList<HostInternetScsiHba> iscsiHbaList = new ArrayList<HostInternetScsiHba>();
	    boolean noInitiatorsList = false;
		// An empty initiator map switches the method into no-initiator mode for the rest of the
		// run, including target selection further down.
		if (this.initatorToTargetHash.size() == 0) {
			conn.log("No initiators List found ");
			noInitiatorsList = true;
			
		
		}
		// Only HostInternetScsiHba adapters are considered. With initiators, an HBA is kept only
		// when its iSCSI name equals a map key; names that match no HBA are silently ignored here.
		for (HostHostBusAdapter hba : hbaList) {
			if (hba instanceof HostInternetScsiHba) {
				HostInternetScsiHba iscsiHba = (HostInternetScsiHba) hba;
				String iscsiName = iscsiHba.getIScsiName();
				while (iscsiName == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", this.hostname));
					iscsiName = ((HostInternetScsiHba)hba).getIScsiName();
				}
				if (noInitiatorsList) {
					conn.log("Use iSCSI HBA (No Initiators passed in) [iSCSI Name: " + iscsiName + "]");
					iscsiHbaList.add(iscsiHba);
					this.initatorToTargetHash.put(iscsiName, this.targetListForNoInitator);
				} else {
					for(String inIscsiName : this.initatorToTargetHash.keySet()) {
						if(iscsiName.equals(inIscsiName)){
							conn.log("Use iSCSI HBA (Initiator found) [iSCSI Name: " + iscsiName + "]");
							iscsiHbaList.add(iscsiHba);
							break;
						}
					}
				} 
			}
		}
		// Both sizes are zero only in no-initiator mode with no iSCSI HBA on the host, because
		// each HBA picked in that mode also adds a map entry. If initiators were given but none
		// matched, the map is non-empty, this block is skipped and the check below throws.
		if (this.initatorToTargetHash.size() == 0 && iscsiHbaList.size() == 0) {
			// There is no iSCSI HBA, so we need to create one, then look again.
			conn.log("No iSCSI HBAs found, need to create one");
			conn.log("Update the Host Storage System to enable iSCSI");
			// Enabling software iSCSI is what makes the host create the software iSCSI adapter
			// that the loop below waits for.
			storageSystem.updateSoftwareInternetScsiEnabled(true);
			HostFirewallSystem firewallSystem = hostSystem.getHostFirewallSystem();
			while (firewallSystem == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingFirewallSystemFromHost", this.hostname));
				firewallSystem = hostSystem.getHostFirewallSystem();
			}
			HostFirewallInfo firewallInfo = firewallSystem.getFirewallInfo();
			while (firewallInfo == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingFirewallSystemFromHost", this.hostname));
				firewallInfo = firewallSystem.getFirewallInfo();
			}
			HostFirewallRuleset[] firewallRuleset = firewallInfo.getRuleset();
			while (firewallRuleset == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingFirewallSystemFromHost", this.hostname));
				firewallRuleset = firewallInfo.getRuleset();
			}
			for (HostFirewallRuleset ruleSet : firewallRuleset) {
				String label = ruleSet.getLabel();
				while (label == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingFirewallRuleSetLabel", this.hostname));
					label = ruleSet.getLabel();
				}
				// The ruleset is matched by its exact display label, not by its key.
				if (label.equals("Software iSCSI Client")) {
					if (!ruleSet.isEnabled()) {
						String key = ruleSet.getKey();
						while (key == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingFirewallRuleSetKey", this.hostname));
							key = ruleSet.getKey();
						}
						conn.log("Setup the firewall rules [RuleSet Key: " + key + "] [RuleSet Label: " + label + "]");
						// A failure to enable is logged and stops the method.
						try {
							firewallSystem.enableRuleset(key);
						} catch (Exception ex) {
			                if (SaUtil.doLog()) 

			                	conn.log("\tError returned when Enablng RuleSet [Message: " + ex.toString() + "]");

							throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ErrorEnablingRuleset", ex.toString()));
						}
					}
					// Only the first ruleset with this label is handled, whether or not it was
					// already enabled.
					break;
				}
			}


			// Polls up to 5 times for the new adapter. Every iSCSI HBA found in a pass is used and
			// mapped to the no-initiator targets. The loop stops after the first pass that finds
			// one.
			for(int count = 0; count < 5 && iscsiHbaList.size() == 0; count ++) {

				config = hostSystem.getConfig();
				while (config == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingConfigInfoFromHost", this.hostname));
					config = hostSystem.getConfig();
				}		
				storageInfo = config.getStorageDevice();
				while (storageInfo == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingStorageInfoFromHost", this.hostname));
					storageInfo = config.getStorageDevice();
				}
				hbaList = storageInfo.getHostBusAdapter();
				while (hbaList == null) {
					conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHbaInfoFromHost", this.hostname));
					hbaList = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
				}
				conn.log("Reget the HBAs to find the new iSCSI HBA [HBA Count: " + hbaList.length + "]");

				for (HostHostBusAdapter hba : hbaList) {
					if (hba instanceof HostInternetScsiHba) {
						HostInternetScsiHba iscsiHba = (HostInternetScsiHba) hba;
						String iscsiName = iscsiHba.getIScsiName();
						while (iscsiName == null) {
							conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", this.hostname));
							iscsiName = iscsiHba.getIScsiName();
						}
						conn.log("Use iSCSI HBA (Initiator found after reget) [iSCSI Name: " + iscsiName + "]");
						iscsiHbaList.add(iscsiHba);
						this.initatorToTargetHash.put(iscsiName, this.targetListForNoInitator);
					} else if (SaUtil.doLog()) 
						conn.log("\t\tHBA is not iSCSI [Class: " + hba.getDevice() + "] [Class: " + hba.getClass().getCanonicalName() + "]");
				}	
				// The sleep runs after every pass, including a successful one. An adapter found on
				// the first pass still costs 3 seconds; five empty passes cost about 15.
				Util.sleepInSeconds(3L);
			}
		}


		// Here the message lists the given initiator names, or is empty when the adapter never
		// appeared.
		if (iscsiHbaList.size() == 0)
			throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_IscsiHbaNotFoundForInitiators", Util.listToString(this.initatorToTargetHash.keySet(), false, true)));

		for (HostInternetScsiHba iscsiHba : iscsiHbaList) {
			String iscsiName = iscsiHba.getIScsiName();
			while (iscsiName == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", this.hostname));
				iscsiName = iscsiHba.getIScsiName();
			}
			// The IscsiManager is fetched once per HBA and is used for both binding and querying
			// the bound vnics.
			IscsiManager iscsiManager = hostSystem.getIscsiManager();
			while (iscsiManager == null) {
				conn.reconnect(OsMessageCatalog.getMessage("OS_ReturnedNullGettingIscsiNameFromHost", this.hostname));
				iscsiManager = hostSystem.getIscsiManager();
			}
			if (this.portGroupToBindList.size() > 0) {
				for (VirtualPortGroup vpg : this.portGroupToBindList) {
					conn.log("Bind Virtual Port Group to Initiator [iSCSI Name: " + iscsiName + "] [HBA Device: " + iscsiHba.getDevice() + "] [Name: " + vpg.getAttributeString(VirtualPortGroup.ATTRIndex_PortName) + "] [IP Address: " + vpg.getAttributeString(VirtualPortGroup.ATTRIndex_IpAddress) + "] [Vnic Device: " + vpg.getAttributeString(VirtualPortGroup.ATTRIndex_VnicDevice) + "]");
					// An IscsiFault, which includes a bind that the host rejects, is logged and
					// that port group is skipped. A RuntimeFault goes to handleRuntimeFault, and
					// if that returns, the same bind is tried again.
					while (true) {
						try {
							iscsiManager.bindVnic(iscsiHba.getDevice(), vpg.getAttributeString(VirtualPortGroup.ATTRIndex_VnicDevice));
							break;
						} catch (IscsiFault fault) {	//this is a fault class with a message
							conn.log("Iscsi Fault Exception during bind of HBA Device: [" + iscsiHba.getDevice() + "] and Vnic Device:  [ " + vpg.getAttributeString(VirtualPortGroup.ATTRIndex_VnicDevice) +" ] FaultMessage + [" + fault.getMessage() + "] ");
							break;
						}catch (RuntimeFault fault) {
							conn.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorAddingIscsiTarget", iscsiName));
						}
					}
				}
			}
			// In no-initiator mode every HBA maps to targetListForNoInitator; otherwise the HBA's
			// name matched a key, so the lookup finds that initiator's list.
			List<String> targetList = this.initatorToTargetHash.get(iscsiName);
			conn.log("Add Targets to Initiator [iSCSI Name: " + iscsiName + "] [Targets: " + targetList + "]");
			ArrayList<HostInternetScsiHbaSendTarget> hostTargets = new ArrayList<HostInternetScsiHbaSendTarget>();
			conn.log("Checking to see if there are any ports bound to the iSCSI HBA  : " + iscsiHba.getDevice() );
			
			
			try {
				// The bound vnics are read after the binds above, so ports bound in this call are
				// included.
				IscsiPortInfo[] boundPortList = iscsiManager.queryBoundVnics(iscsiHba.getDevice());
				
				// An HBA with no bound vnics gets no targets when no initiators were given; the
				// targets listed for an initiator are still added below.
				if (boundPortList == null || boundPortList.length == 0) {
					conn.log("Skipping Ports bound to " + iscsiHba.getDevice() + "because they are either null or length is zero");
					boundPortList = new IscsiPortInfo[0];
				} 

				conn.log("Port List bound to " + iscsiHba.getDevice() + "and the length is " + boundPortList.length);
				if(noInitiatorsList) {
					
					for (IscsiPortInfo iscsiPortInfo : boundPortList) {
						String portName = iscsiPortInfo.getPortgroupName();
						conn.log("IscsiPortList has the port group [" + portName + " ] checking to see is in NIC's to bindlist..");
						// This probe only has the port name set, so whether it matches depends on
						// how VirtualPortGroup.equals compares. The first bound port that matches
						// adds the list of targets, once.
						VirtualPortGroup vpg = new VirtualPortGroup();
						vpg.setAttribute(VirtualPortGroup.ATTRIndex_PortName, portName);
	
						if (this.portGroupToBindList.contains(vpg)) {
							// Port List returned from ISCSI HBA
							conn.log("PortGroupToBindlist  [PortGroups to Bind: " + Util.listToString(this.portGroupToBindList, false, true) + "] contains portgroup [" + vpg + "]");
							for (String iscsiTarget : this.targetListForNoInitator) {
								HostInternetScsiHbaSendTarget target = new HostInternetScsiHbaSendTarget();
								target.setAddress(iscsiTarget);
								// 3260 is the standard iSCSI port; every target gets it, and
								// authentication is left unset.
								target.setPort(3260);
								target.setAuthenticationProperties(null);
								hostTargets.add(target);
							}
							break;
						}
	
					}
						
					
				}
			} catch (RuntimeFault fault) {
				// A fault while querying bound vnics is handed off without a retry, and the method
				// goes on to the explicit targets and the add step.
				conn.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorAddingIscsiTarget", iscsiName));
			}
			
			
			
			// With initiators given, the initiator's listed targets are always added, whether or
			// not any vnic is bound. For example, initiator A with targets [t1, t2] yields two
			// send targets on A's HBA.
			if(!noInitiatorsList) {
			for (String iscsiTarget : targetList) {
				HostInternetScsiHbaSendTarget target = new HostInternetScsiHbaSendTarget();
				target.setAddress(iscsiTarget);
				target.setPort(3260);
				target.setAuthenticationProperties(null);
				hostTargets.add(target);
			}
			}
			// An HBA that ends up with no targets is skipped entirely, including the rescan and
			// the refresh.
			if (hostTargets.size() > 0) {
				while (true) {
					try {
						// All targets for the HBA go in one call. It is retried after each
						// RuntimeFault for as long as handleRuntimeFault returns.
						storageSystem.addInternetScsiSendTargets(iscsiHba.getDevice(), hostTargets.toArray(new HostInternetScsiHbaSendTarget[hostTargets.size()]));
						break;
					} catch (RuntimeFault fault) {
						conn.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorAddingIscsiTarget", iscsiName));
					}
				}
				// The rescan runs before the refresh, so the refreshed storage info reflects the
				// newly added targets.
				conn.runRescanOnHost(hostSystem, this.hostname);	
				try {
					storageSystem.refreshStorageSystem();
				} catch (RuntimeFault fault) {
					conn.handleRuntimeFault(fault, OsMessageCatalog.getMessage("OS_ErrorRefreshingStorageSystem"));
				}
			}


		}
	}
}
