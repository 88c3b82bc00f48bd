/*
 * Checks that data classes built on StorableObject get their attributes back unchanged after being
 * packed into attributes of other objects. The cases are values holding both split characters, '-'
 * and ':'; lists nested several levels deep; and a password that is stored as cipher text but
 * reads back as plain text after a transport round trip.
 */
package com.rallarel.common.storable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallarel.nas.IpmiNasServer;
import com.rallarel.nas.IpmiNasThresholdObject;
import com.rallarel.serveragentapi.OsMpioPath;
import com.rallarel.vmapi.VirtualScsiLun;
import com.rallarel.vmapi.VirtualServerConnection;
import com.rallarel.vmapi.VirtualVolume;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StorableObjectTest {

	@Test
	public void thresholdListsComeBackFromTheServer() {
		IpmiNasServer server = new IpmiNasServer();
		server.setTemperatureThresholds(new ArrayList<IpmiNasThresholdObject>(Arrays.asList(
				IpmiNasThresholdObject.createTemperature(1, "CPU Temp; inlet, left", 45, 80, 90, 5, 0, true, true),
				IpmiNasThresholdObject.createTemperature(2, "Board Temp", -3, 70, 85, 10, 5, true, false))));
		server.setFanSpeedThresholds(new ArrayList<IpmiNasThresholdObject>(Arrays.asList(
				IpmiNasThresholdObject.createFan(3, "FAN1", 4200, 9000, 10000, 800, 500, true, true))));

		// The fan threshold comes first, then the two temperatures in the order they were given.
		ArrayList<IpmiNasThresholdObject> all = server.getAllNasThreshold();
		assertEquals(3, all.size());
		assertEquals("FAN1", all.get(0).getAttributeString(IpmiNasThresholdObject.ATTRIndex_Name));
		IpmiNasThresholdObject cpu = all.get(1);
		// The name holds both ';' and ',', and both must come back unescaped.
		assertEquals("CPU Temp; inlet, left", cpu.getAttributeString(IpmiNasThresholdObject.ATTRIndex_Name));
		assertEquals(90, cpu.getAttributeLong(IpmiNasThresholdObject.ATTRIndex_CriticalUpperThreshold));
		assertTrue(cpu.getAttributeBoolean(IpmiNasThresholdObject.ATTRIndex_IsInstalled));
		// A negative value checks that its leading '-' survives the doubling of '-' in saved
		// strings.
		assertEquals(-3, all.get(2).getAttributeLong(IpmiNasThresholdObject.ATTRIndex_CurrentValue));
		assertEquals(false, all.get(2).getAttributeBoolean(IpmiNasThresholdObject.ATTRIndex_IsInstalled));
	}

	@Test
	public void lunsWithMpioPathsNestInsideAVolumeAndAVolumeList() {
		OsMpioPath path = new OsMpioPath();
		// Holds ':' after the index colon, both split characters, '+', '=' and a string framed by
		// '-' that is not a replace string; all of them must read back unchanged.
		path.setAttribute(OsMpioPath.ATTRIndex_Name, "vmhba33:C0:T1;L0,+a=b-pl-");
		path.setAttribute(OsMpioPath.ATTRIndex_Active, true);
		VirtualScsiLun lun = new VirtualScsiLun();
		lun.setAttribute(VirtualScsiLun.ATTRIndex_Name, "naa.6000d31+=;,");
		lun.setMpioPathsList(new ArrayList<OsMpioPath>(Arrays.asList(path, new OsMpioPath())));
		VirtualVolume volume = new VirtualVolume();
		volume.setAttribute(VirtualVolume.ATTRIndex_Name, "DS-1");
		volume.addLun(lun);
		// A LUN with no attributes must still count as a member of the list.
		volume.addLun(new VirtualScsiLun());

		ArrayList<VirtualScsiLun> luns = volume.getLunList();
		assertEquals(2, luns.size());
		assertEquals("naa.6000d31+=;,", luns.get(0).getAttributeString(VirtualScsiLun.ATTRIndex_Name));
		assertEquals("vmhba33:C0:T1;L0,+a=b-pl-",
				luns.get(0).getMpioPathsList().get(0).getAttributeString(OsMpioPath.ATTRIndex_Name));

		VirtualServerConnection holder = new VirtualServerConnection();
		// Stores the volume list in attribute 1 of another object, which puts the path name three
		// list levels deep.
		VirtualVolume.setDataStoreList(holder, 1, new ArrayList<VirtualVolume>(Arrays.asList(volume, new VirtualVolume())));
		ArrayList<VirtualVolume> volumes = VirtualVolume.getDataStoreList(holder, 1);
		assertEquals(2, volumes.size());
		assertEquals("vmhba33:C0:T1;L0,+a=b-pl-", volumes.get(0).getLunList().get(0).getMpioPathsList().get(0)
				.getAttributeString(OsMpioPath.ATTRIndex_Name));
	}

	@Test
	public void passwordIsStoredEncryptedAndReadBack() {
		VirtualServerConnection connection = new VirtualServerConnection();
		connection.setPassword("s3cret;pass");
		// The stored attribute must not hold the plain password, yet getPassword must give it
		// back.
		assertTrue(!connection.getAttributeString(VirtualServerConnection.ATTRIndex_Password).contains("s3cret"));
		assertEquals("s3cret;pass", connection.getPassword());
		// Makes a round trip through the transport string and setFromService, which takes an array
		// of such strings.
		VirtualServerConnection copy = VirtualServerConnection.setFromService(new String[] { connection.toTransportString() }).get(0);
		assertEquals("s3cret;pass", copy.getPassword());
	}
}
