package com.rallarel.vmapi.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.serveragentapi.OsBestPractice;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.vmware.methods.VmWareConnectToIscsiTargetMethod;
import com.rallarel.vmapi.vmware.methods.VmWareSetHostBestPracticesMethod;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VmWareIscsiMethodsTest {

	private VmWareViJavaConnection conn;

	@Before
	public void connect() throws Exception {
		conn = StandInVCenter.connect();
	}

	@After
	public void disconnect() {
		conn.disconnect();
	}

	private void connectToTargets(String host) throws Exception {
		// Binds the Management Network port group on vmk0 and adds two target addresses, with no
		// initiator map.
		VirtualPortGroup management = new VirtualPortGroup();
		management.setAttribute(VirtualPortGroup.ATTRIndex_PortName, "Management Network");
		management.setAttribute(VirtualPortGroup.ATTRIndex_VnicDevice, "vmk0");
		conn.runMethod(new VmWareConnectToIscsiTargetMethod(host, null,
				Arrays.asList("iscsi-a.example", "iscsi-b.example"), Arrays.asList(management)));
	}

	/**
	 * Returns the first port flagged iSCSI; a host with none fails the test.
	 */
	private static VirtualPort iscsiPort(VirtualHost host) {
		for (VirtualPort port : host.getPortList()) {
			if (port.getAttributeBoolean(VirtualPort.ATTRIndex_iSCSI)) {
				return port;
			}
		}
		throw new AssertionError("no iSCSI port");
	}

	/**
	 * Practice indexes in the host's order, with duplicates kept, which the exact list comparison
	 * at the end relies on.
	 */
	private static List<String> practices(VirtualHost host) {
		ArrayList<String> ret = new ArrayList<String>();
		for (OsBestPractice practice : host.getBestPracticeList()) {
			ret.add(practice.getAttributeString(OsBestPractice.ATTRIndex_Index));
		}
		return ret;
	}

	/** The send targets of the host's iSCSI adapters, as address:port, sorted. */
	private static List<String> sendTargets(HostSystem hostSystem) throws Exception {
		// Sorted so the comparison does not depend on the order in which the adapter reports its
		// targets.
		ArrayList<String> targets = new ArrayList<String>();
		for (HostHostBusAdapter hba : hostSystem.getConfig().getStorageDevice().getHostBusAdapter()) {
			if (hba instanceof HostInternetScsiHba) {
				for (HostInternetScsiHbaSendTarget target : ((HostInternetScsiHba) hba).getConfiguredSendTarget()) {
					targets.add(target.getAddress() + ":" + target.getPort());
				}
			}
		}
		Collections.sort(targets);
		return targets;
	}

	@Test
	public void connectsAHostToIscsiTargetsWithSoftwareIscsi() throws Exception {
		connectToTargets("DC0_H0");
		VirtualHost host = StandInVCenter.host(conn, "DC0_H0");
		VirtualPort port = iscsiPort(host);
		assertEquals("Management Network", port.getBoundPortGroupList().get(0).getAttributeString(VirtualPortGroup.ATTRIndex_PortName));
		// The bound port group reports an MTU of 1500 even though the port group passed in set
		// none.
		assertEquals(1500, port.getBoundPortGroupList().get(0).getAttributeInt(VirtualPortGroup.ATTRIndex_MTUSize));
		assertEquals(1, host.getNicList().size());
		List<String> practices = practices(host);
		// Before best practices are applied, these five indexes must be among the host's
		// practices.
		for (String expected : Arrays.asList("iscsiLogintimeout", "delayedAck", "nicFaultTolerance", "mtuSize", "mpioPolicy")) {
			assertTrue(expected, practices.contains(expected));
		}

		HostSystem hostSystem = (HostSystem) new InventoryNavigator(conn.getRootFolder()).searchManagedEntity("HostSystem", "DC0_H0");
		// Neither address gave a port, so both targets show 3260.
		assertEquals(Arrays.asList("iscsi-a.example:3260", "iscsi-b.example:3260"), sendTargets(hostSystem));
		for (HostFirewallRuleset ruleset : hostSystem.getHostFirewallSystem().getFirewallInfo().getRuleset()) {
			// Only a ruleset with this label is checked.
			if (ruleset.getLabel().equals("Software iSCSI Client")) {
				assertTrue(ruleset.isEnabled());
			}
		}

		// An initiator name with no matching adapter on the host fails, with that name in the
		// message.
		HashMap<String, List<String>> unknown = new HashMap<String, List<String>>();
		unknown.put("iqn.1998-01.com.example:nobody", Arrays.asList("iscsi-a.example"));
		StandInVCenter.assertFailsWith(conn, new VmWareConnectToIscsiTargetMethod("DC0_H0", unknown, null, null),
				OsMessageCatalog.getMessage("OS_IscsiHbaNotFoundForInitiators", "iqn.1998-01.com.example:nobody"));
		StandInVCenter.assertFailsWith(conn, new VmWareConnectToIscsiTargetMethod("no-such-host", null, null, null),
				OsMessageCatalog.getMessage("OS_HostSystemNotFound", "no-such-host"));
	}

	@Test
	public void addsAnInitiatorsTargetsWithoutBoundPorts() throws Exception {
		// The first call passes no initiators, targets or port groups. After it, the loop below
		// must find an iSCSI adapter, whose iSCSI name then becomes the key of the initiator map;
		// if several are listed, the last one is taken.
		conn.runMethod(new VmWareConnectToIscsiTargetMethod("DC0_C0_H1", null, null, null));
		HostSystem hostSystem = (HostSystem) new InventoryNavigator(conn.getRootFolder()).searchManagedEntity("HostSystem", "DC0_C0_H1");
		HostInternetScsiHba hba = null;
		for (HostHostBusAdapter adapter : hostSystem.getConfig().getStorageDevice().getHostBusAdapter()) {
			if (adapter instanceof HostInternetScsiHba) {
				hba = (HostInternetScsiHba) adapter;
			}
		}
		HashMap<String, List<String>> initiators = new HashMap<String, List<String>>();
		initiators.put(hba.getIScsiName(), Arrays.asList("iscsi-c.example"));
		conn.runMethod(new VmWareConnectToIscsiTargetMethod("DC0_C0_H1", initiators, null, null));
		// Exactly one target, with the default port 3260, so this host must have had no other send
		// targets.
		assertEquals(Arrays.asList("iscsi-c.example:3260"), sendTargets(hostSystem));
	}

	@Test
	public void appliesHostBestPractices() throws Exception {
		connectToTargets("DC0_C0_H2");
		conn.runMethod(new VmWareSetHostBestPracticesMethod("DC0_C0_H2"));
		VirtualHost host = StandInVCenter.host(conn, "DC0_C0_H2");
		VirtualPort port = iscsiPort(host);
		// After the best-practice method, the login timeout is 60, delayed ACK is off and every
		// LUN uses Round Robin.
		assertEquals(60, port.getAttributeInt(VirtualPort.ATTRIndex_LoginTimeout));
		assertFalse(port.getAttributeBoolean(VirtualPort.ATTRIndex_DelayedAck));
		for (VirtualScsiLun lun : host.getLunList()) {
			assertEquals("Round Robin", lun.getAttributeString(VirtualScsiLun.ATTRIndex_MpioPolicy));
		}
		// The list must match exactly and in order. iscsiLogintimeout, delayedAck and mpioPolicy,
		// which the first test finds after connectToTargets, are gone here, while
		// nicFaultTolerance appears twice.
		assertEquals(Arrays.asList("nicFaultTolerance", "mtuSize", "nicFailOver", "nicFaultTolerance"), practices(host));
	}
}
