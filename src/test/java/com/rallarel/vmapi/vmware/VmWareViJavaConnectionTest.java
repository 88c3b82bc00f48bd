/*
 * Tests that VmWareViJavaConnection reads the inventory of clusters, hosts, VMs, datastores, LUNs
 * and ports, and that it refuses a server whose certificate is not trusted. Other tests check that
 * the rescan methods make newly presented LUNs visible only on the hosts they reach, that
 * snapshots are created by config UUID, that power states are mapped, and that iSCSI ports and
 * LUNs are flagged against best practices. Each test that calls StandInVCenter.connect disconnects
 * in a finally block, so a failed assertion still closes the session. The best-practice test
 * builds its host in memory and never calls connect.
 */
package com.rallarel.vmapi.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.serveragentapi.OsBestPractice;
import com.rallarel.vmapi.VirtualCluster;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualMachine;
import com.rallarel.vmapi.VirtualPort;
import com.rallarel.vmapi.VirtualPortGroup;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.VirtualServerConnection;
import com.rallarel.vmapi.VirtualVolume;
import com.rallarel.vmapi.vmware.methods.VmWareCreateSnapshotOnVmMethod;
import com.rallarel.vmapi.vmware.methods.VmWareRescanAllMethod;
import com.rallarel.vmapi.vmware.methods.VmWareRescanHostMethod;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.InventoryNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class VmWareViJavaConnectionTest {

	@Test
	public void readsClustersHostsVmsDatastoresAndLuns() throws Exception {
		VmWareViJavaConnection conn = StandInVCenter.connect();
		try {
			ArrayList<VirtualCluster> clusters = conn.getClusterInformation();
			// Clusters are keyed by name so later lookups don't depend on the order
			// getClusterInformation returns them; a duplicated name would keep only the last
			// cluster.
			HashMap<String, VirtualCluster> byName = new HashMap<String, VirtualCluster>();
			for (VirtualCluster cluster : clusters) {
				byName.put(cluster.getAttributeString(VirtualCluster.ATTRIndex_Name), cluster);
			}
			// DC0_C0 is expected to hold three hosts, the same DC0_C0_H0 to DC0_C0_H2 that the
			// rescan test walks.
			assertEquals(3, byName.get("DC0_C0").getHostList().size());
			assertTrue(byName.get("DC0_C0").getAttributeBoolean(VirtualCluster.ATTRIndex_IsCluster));

			// A host with no VMs must give an empty machine list, not null, or size() would throw.
			VirtualHost host = StandInVCenter.host(conn, "DC0_C0_H2");
			assertEquals(0, host.getMachineList().size());
			host = StandInVCenter.host(conn, "DC0_H0");
			assertEquals(2, host.getMachineList().size());
			VirtualMachine vm = host.getMachineList().get(0);
			assertEquals("LocalDS_0", vm.getDatastoreList().get(0).getAttributeString(VirtualVolume.ATTRIndex_Name));
			assertEquals("LocalDS_0", vm.getDiskList().get(0).getAttributeString(VirtualFileDisk.ATTRIndex_VolumeName));
			assertEquals("LocalDS_0", host.getVolumeList().get(0).getAttributeString(VirtualVolume.ATTRIndex_Name));
			// disk stays null when no LUN has that name, and the assertion below then fails with a
			// NullPointerException rather than an assertion message.
			VirtualScsiLun disk = null;
			for (VirtualScsiLun lun : StandInVCenter.host(conn, "DC0_C0_H1").getLunList()) {
				if (lun.getAttributeString(VirtualScsiLun.ATTRIndex_Name).equals("mpx.vmhba0:C0:T0:L0")) {
					disk = lun;
				}
			}
			assertEquals("Fixed", disk.getAttributeString(VirtualScsiLun.ATTRIndex_MpioPolicy));
			assertEquals(1, disk.getMpioPathsList().size());
			// host still refers to DC0_H0 here, not DC0_C0_H1, so this checks DC0_H0's first port.
			VirtualPort fibreChannel = host.getPortList().get(0);
			assertEquals("vmhba2", fibreChannel.getAttributeString(VirtualPort.ATTRIndex_Device));
		} finally {
			conn.disconnect();
		}
	}

	@Test
	public void refusesAServerWhoseCertificateIsNotTrusted() throws Exception {
		// clearProperty returns the earlier value so the finally block can put it back; while the
		// property is absent, connect is expected to throw a VmWareMethodException whose message
		// names the SSL handshake failure.
		String store = System.clearProperty("javax.net.ssl.trustStore");
		try {
			StandInVCenter.connect();
			org.junit.Assert.fail("connected to a server whose certificate nothing trusts");
		} catch (com.rallarel.vmapi.vmware.methods.VmWareMethodException expected) {
			assertTrue(expected.getMessage().contains("SSLHandshakeException"));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", store);
			com.rallarel.common.util.Util.trustHttpsCertificates();
		}
	}

	@Test
	public void rescansShowNewLunsOnTheHostsRescanned() throws Exception {
		// The nanoTime suffix makes the id new on each run, so a LUN left by an earlier run cannot
		// satisfy the checks; for example, nanoTime 255 gives "6000d310000ff", which the hosts
		// must report as "naa.6000d310000ff".
		String hostLun = "6000d310000" + Long.toHexString(System.nanoTime());
		// The LUN is presented before any rescan, so the assertFalse on DC0_C0_H1 shows that a
		// host which was not rescanned does not see it yet.
		StandInVCenter.presentLun(hostLun, 2048, null);
		VmWareViJavaConnection conn = StandInVCenter.connect();
		try {
			conn.runMethod(new VmWareRescanHostMethod("DC0_H0", false));
			assertTrue(StandInVCenter.lunNames(StandInVCenter.host(conn, "DC0_H0")).contains("naa." + hostLun));
			assertFalse(StandInVCenter.lunNames(StandInVCenter.host(conn, "DC0_C0_H1")).contains("naa." + hostLun));

			// With true, the test expects a cluster name to reach every host in that cluster; with
			// false, only the named host.
			conn.runMethod(new VmWareRescanHostMethod("DC0_C0", true));
			for (String name : Arrays.asList("DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2")) {
				assertTrue(StandInVCenter.lunNames(StandInVCenter.host(conn, name)).contains("naa." + hostLun));
			}

			// Appending "1" gives a second id that no earlier rescan has found, so only the
			// rescan-all call can make it appear, including on the standalone DC0_H0.
			String allLun = hostLun + "1";
			StandInVCenter.presentLun(allLun, 2048, null);
			conn.runMethod(new VmWareRescanAllMethod());
			for (String name : Arrays.asList("DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2", "DC0_H0")) {
				assertTrue(StandInVCenter.lunNames(StandInVCenter.host(conn, name)).contains("naa." + allLun));
			}
		} finally {
			conn.disconnect();
		}
	}

	@Test
	public void snapshotsAVmByItsConfigUuid() throws Exception {
		VmWareViJavaConnection conn = StandInVCenter.connect();
		try {
			VirtualMachine vm = StandInVCenter.host(conn, "DC0_C0_H0").getMachineList().get(0);
			String uuid = vm.getAttributeString(VirtualMachine.ATTRIndex_UUID);
			VmWareCreateSnapshotOnVmMethod named = new VmWareCreateSnapshotOnVmMethod(uuid);
			named.setSnapshotName("nightly");
			conn.runMethod(named);
			// The upper-case UUID must still find the same VM; this unnamed snapshot becomes the
			// child of "nightly" and gets a name starting with "Restore Point ".
			conn.runMethod(new VmWareCreateSnapshotOnVmMethod(uuid.toUpperCase()));

			com.vmware.vim25.mo.VirtualMachine found = (com.vmware.vim25.mo.VirtualMachine) new InventoryNavigator(
					conn.getRootFolder()).searchManagedEntity("VirtualMachine", vm.getAttributeString(VirtualMachine.ATTRIndex_Name));
			VirtualMachineSnapshotTree first = found.getSnapshot().getRootSnapshotList()[0];
			assertEquals("nightly", first.getName());
			// The named snapshot's description is expected to be the UUID exactly as it was
			// passed, in its original case.
			assertEquals(uuid, first.getDescription());
			assertTrue(first.getChildSnapshotList()[0].getName().startsWith("Restore Point "));

			// An unknown UUID must fail with the catalog's OS_VMNotFoundForID message, formatted
			// with that id.
			StandInVCenter.assertFailsWith(conn, new VmWareCreateSnapshotOnVmMethod("no-such-uuid"),
					OsMessageCatalog.getMessage("OS_VMNotFoundForID", "no-such-uuid"));
		} finally {
			conn.disconnect();
		}
	}

	@Test
	public void mapsVmPowerStates() throws Exception {
		VmWareViJavaConnection conn = StandInVCenter.connect();
		try {
			com.vmware.vim25.mo.VirtualMachine vm = (com.vmware.vim25.mo.VirtualMachine) new InventoryNavigator(
					conn.getRootFolder()).searchManagedEntity("VirtualMachine", "DC0_H0_VM1");
			// Each task is waited on so the state has settled before the connection reads it back.
			vm.powerOffVM_Task().waitForTask();
			assertEquals(VirtualMachine.VirtualMachinePowerState_Off, powerState(conn, "DC0_H0_VM1"));
			// The VM is powered on first because a suspend is applied to a running VM.
			vm.powerOnVM_Task(null).waitForTask();
			vm.suspendVM_Task().waitForTask();
			assertEquals(VirtualMachine.VirtualMachinePowerState_Suspended, powerState(conn, "DC0_H0_VM1"));
			vm.powerOnVM_Task(null).waitForTask();
			assertEquals(VirtualMachine.VirtualMachinePowerState_On, powerState(conn, "DC0_H0_VM1"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Searches only DC0_H0's machines, checks on every read that the overall status is Okay, and
	 * throws an AssertionError carrying the name when no VM matches.
	 */
	private static int powerState(VmWareViJavaConnection conn, String name) throws Exception {
		for (VirtualMachine vm : StandInVCenter.host(conn, "DC0_H0").getMachineList()) {
			if (vm.getAttributeString(VirtualMachine.ATTRIndex_Name).equals(name)) {
				assertEquals(VirtualMachine.ManagedEntityStatus_Okay, vm.getAttributeInt(VirtualMachine.ATTRIndex_OverallStatus));
				return vm.getAttributeInt(VirtualMachine.ATTRIndex_PowerState);
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void flagsIscsiPortsAndLunsAgainstBestPractices() {
		// This adapter has a login timeout of 5, delayed ACK on, and one bound port group with MTU
		// 1500 and no active or standby adapter counts.
		VmWareHostBusAdapter iscsi = new VmWareHostBusAdapter();
		iscsi.setAttribute(VirtualPort.ATTRIndex_iSCSI, true);
		iscsi.setAttribute(VirtualPort.ATTRIndex_Device, "vmhba33");
		iscsi.setAttribute(VirtualPort.ATTRIndex_LoginTimeout, 5);
		iscsi.setAttribute(VirtualPort.ATTRIndex_DelayedAck, true);
		VirtualPortGroup standard = new VirtualPortGroup();
		standard.setAttribute(VirtualPortGroup.ATTRIndex_MTUSize, 1500);
		iscsi.getBoundPortGroupList().add(standard);
		// The tuned adapter has a timeout of 60 and has the same jumbo port group (MTU 9000, 2
		// active, 1 standby) bound twice.
		VmWareHostBusAdapter tuned = new VmWareHostBusAdapter();
		tuned.setAttribute(VirtualPort.ATTRIndex_iSCSI, true);
		tuned.setAttribute(VirtualPort.ATTRIndex_LoginTimeout, 60);
		VirtualPortGroup jumbo = new VirtualPortGroup();
		jumbo.setAttribute(VirtualPortGroup.ATTRIndex_MTUSize, 9000);
		jumbo.setAttribute(VirtualPortGroup.ATTRIndex_ActiveAdapters, 2);
		jumbo.setAttribute(VirtualPortGroup.ATTRIndex_StandbyAdapters, 1);
		tuned.getBoundPortGroupList().addAll(Arrays.asList(jumbo, jumbo));
		VirtualPort fibreChannel = new VirtualPort();
		VirtualHost host = new VirtualHost();
		host.setPortList(new ArrayList<VirtualPort>(Arrays.asList(iscsi, tuned, fibreChannel)));
		VirtualScsiLun fixed = new VirtualScsiLun();
		fixed.setAttribute(VirtualScsiLun.ATTRIndex_MpioPolicy, "Fixed");
		VirtualScsiLun roundRobin = new VirtualScsiLun();
		roundRobin.setAttribute(VirtualScsiLun.ATTRIndex_MpioPolicy, "Round Robin");
		host.setLunList(new ArrayList<VirtualScsiLun>(Arrays.asList(fixed, roundRobin)));

		// The connection is created but never connected; getBestPracticeList works only on the
		// host built above.
		VmWareViJavaConnection conn = VmWareViJavaConnection.createVMWareConnection(new VirtualServerConnection());
		// The checks are expected in exactly this order: the port list comes first, then the LUN
		// list, and nicFaultTolerance appears twice.
		assertEquals(Arrays.asList("iscsiLogintimeout", "delayedAck", "nicFaultTolerance", "mtuSize", "nicFailOver",
				"nicFaultTolerance", "mpioPolicy"), indexes(conn.getBestPracticeList(host, false)));
		// With the flag true, the same host must give six practices instead of seven.
		assertEquals(6, conn.getBestPracticeList(host, true).size());
	}

	/**
	 * Reduces each practice to its Index attribute so that whole lists can be compared in order
	 * with assertEquals.
	 */
	private static ArrayList<String> indexes(ArrayList<OsBestPractice> list) {
		ArrayList<String> ret = new ArrayList<String>();
		for (OsBestPractice practice : list) {
			ret.add(practice.getAttributeString(OsBestPractice.ATTRIndex_Index));
		}
		return ret;
	}
}
