package com.rallarel.vmapi.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualMachine;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.VirtualVolume;
import com.rallarel.vmapi.vmware.methods.VmWareAddRdmToVmMethod;
import com.rallarel.vmapi.vmware.methods.VmWareCreateDatastoreMethod;
import com.rallarel.vmapi.vmware.methods.VmWareExpandDatastoreMethod;
import com.rallarel.vmapi.vmware.methods.VmWareRemoveDatastoreMethod;
import com.rallarel.vmapi.vmware.methods.VmWareRescanHostMethod;
import com.rallarel.vmapi.vmware.methods.VmWareSetupDatastoreMethod;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VmWareDatastoreMethodsTest {

	private VmWareViJavaConnection conn;
	/** A LUN uuid of the array no other test uses; each LUN of a test adds a digit. */
	private final String lun = "6000d3100b" + Long.toHexString(System.nanoTime());

	@Before
	public void connect() throws Exception {
		conn = StandInVCenter.connect();
	}

	@After
	public void disconnect() {
		conn.disconnect();
	}

	/**
	 * Finds a datastore by exact name on the named host, looking the host up again through the
	 * connection; it returns null when the datastore is absent.
	 */
	private VirtualVolume datastore(String host, String name) throws Exception {
		for (VirtualVolume volume : StandInVCenter.host(conn, host).getVolumeList()) {
			if (volume.getAttributeString(VirtualVolume.ATTRIndex_Name).equals(name)) {
				return volume;
			}
		}
		return null;
	}

	private void create(String uuid, String name, String on, boolean cluster) throws Exception {
		StandInVCenter.presentLun(uuid, 4096, null);
		// The method gets the uuid without its first six characters; for example,
		// "6000d3100b1f2e3d1" becomes "100b1f2e3d1". setUuid is given a host name, or with
		// setCluster(true) a cluster name.
		VmWareCreateDatastoreMethod create = new VmWareCreateDatastoreMethod(uuid.substring(6), name);
		create.setUuid(on);
		create.setCluster(cluster);
		conn.runMethod(create);
	}

	@Test
	public void createsADatastoreOnAHostAndOnACluster() throws Exception {
		create(lun + "1", "host-" + lun, "DC0_H0", false);
		VirtualVolume onHost = datastore("DC0_H0", "host-" + lun);
		// 4096 MB was presented, so the total space in bytes divided by 1024 must be 4096 × 1024
		// KiB, that is 4 GiB.
		assertEquals(4096L * 1024, onHost.getAttributeLong(VirtualVolume.ATTRIndex_TotalSpace) / 1024);
		VirtualScsiLun attached = onHost.getLunList().get(0);
		assertEquals("naa." + lun + "1", attached.getAttributeString(VirtualScsiLun.ATTRIndex_Name));
		assertEquals("Fixed", onHost.getAttributeString(VirtualVolume.ATTRIndex_MpioPolicy));

		create(lun + "2", "cluster-" + lun, "DC0_C0", true);
		// A datastore created on cluster DC0_C0 must appear on each of its three hosts.
		for (String host : Arrays.asList("DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2")) {
			assertNotNull(host, datastore(host, "cluster-" + lun));
		}
	}

	@Test
	public void expandsADatastoreWhenItsLunGrows() throws Exception {
		create(lun + "1", "grow-" + lun, "DC0_H0", false);
		String url = datastore("DC0_H0", "grow-" + lun).getAttributeString(VirtualVolume.ATTRIndex_Url);
		StandInVCenter.presentLun(lun + "1", 8192, null);
		conn.runMethod(new VmWareExpandDatastoreMethod(url));
		// After the LUN grows to 8192 MB, the total must be 8192 × 1024 × 1024 bytes.
		assertEquals(8192L * 1024 * 1024, datastore("DC0_H0", "grow-" + lun).getAttributeLong(VirtualVolume.ATTRIndex_TotalSpace));

		// A second expand with no further growth fails.
		StandInVCenter.assertFailsWith(conn, new VmWareExpandDatastoreMethod(url), OsMessageCatalog.getMessage("OS_DatastoreCannotBeExpanded"));
	}

	@Test
	public void setsUpTheCopyOfADatastoreUnderANewName() throws Exception {
		create(lun + "1", "original-" + lun, "DC0_H0", false);
		// The second LUN is presented as a copy of the first datastore, and a rescan makes the
		// host see it before setup, which takes the full uuid and a new name.
		StandInVCenter.presentLun(lun + "2", 4096, "original-" + lun);
		conn.runMethod(new VmWareRescanHostMethod("DC0_H0", false));
		VmWareSetupDatastoreMethod setup = new VmWareSetupDatastoreMethod(lun + "2", "copy-" + lun);
		setup.setUuid("DC0_H0");
		conn.runMethod(setup);
		VirtualVolume copy = datastore("DC0_H0", "copy-" + lun);
		assertEquals("naa." + lun + "2", copy.getLunList().get(0).getAttributeString(VirtualScsiLun.ATTRIndex_Name));
		assertNotNull(datastore("DC0_H0", "original-" + lun));
	}

	@Test
	public void addsARawDiskToAVmAndRemovesIt() throws Exception {
		StandInVCenter.presentLun(lun + "1", 1024, null);
		VirtualMachine vm = vm();
		int disks = vm.getDiskList().size();
		// Here the uuid loses only its first four characters.
		conn.runMethod(new VmWareAddRdmToVmMethod(lun.substring(4) + "1", vm.getAttributeString(VirtualMachine.ATTRIndex_UUID)));
		// The mapping file is expected on LocalDS_0, named after the LUN uuid.
		String mapping = "[LocalDS_0] " + lun + "1.vmdk";
		// vm() is called again after each method, so the disk list comes from a fresh host lookup.
		assertEquals(disks + 1, vm().getDiskList().size());
		assertTrue(locations(vm()).contains(mapping));
		for (VirtualFileDisk disk : vm().getDiskList()) {
			if (disk.getAttributeString(VirtualFileDisk.ATTRIndex_Location).equals(mapping)) {
				assertEquals("SCSI controller 1", disk.getAttributeString(VirtualFileDisk.ATTRIndex_Controller));
				assertTrue(disk.toDebugString(0), disk.toDebugString(0).contains("ScsiBus: 1"));
			}
		}

		// The remove method also accepts the mapping file's path and detaches that disk.
		conn.runMethod(new VmWareRemoveDatastoreMethod(mapping));
		assertEquals(disks, vm().getDiskList().size());

		StandInVCenter.assertFailsWith(conn, new VmWareAddRdmToVmMethod(lun.substring(4) + "1", "no-such-vm"),
				OsMessageCatalog.getMessage("OS_NoVMFoundWithCorrectId", "no-such-vm"));
	}

	private VirtualMachine vm() throws Exception {
		for (VirtualMachine vm : StandInVCenter.host(conn, "DC0_H0").getMachineList()) {
			if (vm.getAttributeString(VirtualMachine.ATTRIndex_Name).equals("DC0_H0_VM0")) {
				return vm;
			}
		}
		throw new AssertionError("DC0_H0_VM0");
	}

	private static java.util.ArrayList<String> locations(VirtualMachine vm) {
		java.util.ArrayList<String> ret = new java.util.ArrayList<String>();
		for (VirtualFileDisk disk : vm.getDiskList()) {
			ret.add(disk.getAttributeString(VirtualFileDisk.ATTRIndex_Location));
		}
		return ret;
	}

	@Test
	public void removesADatastoreFromEveryHostByUrl() throws Exception {
		// The datastore is created on the cluster and its URL is read from one host. Removing by
		// that URL must clear it from all three cluster hosts, and DC0_H0 must not have it either.
		create(lun + "1", "gone-" + lun, "DC0_C0", true);
		String url = datastore("DC0_C0_H1", "gone-" + lun).getAttributeString(VirtualVolume.ATTRIndex_Url);
		conn.runMethod(new VmWareRemoveDatastoreMethod(url));
		for (String host : Arrays.asList("DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2", "DC0_H0")) {
			assertNull(host, datastore(host, "gone-" + lun));
		}
	}

	@Test
	public void refusesToCreateOnAnUnknownDevice() throws Exception {
		// ffffffff names no presented LUN.
		VmWareCreateDatastoreMethod create = new VmWareCreateDatastoreMethod("ffffffff", "none-" + lun);
		create.setUuid("DC0_H0");
		StandInVCenter.assertFailsWith(conn, create, OsMessageCatalog.getMessage("OS_DiskNotAvailableToCreateDatastore", "ffffffff"));
	}
}
