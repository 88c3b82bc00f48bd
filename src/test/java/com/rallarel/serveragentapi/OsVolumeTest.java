/*
 * Checks how OsVolume, OsClusterVolume and OsBaseProcess read their XML: sizes given in bytes are
 * stored as MiB, used space is derived, serials are split into a list, and volumes survive the
 * transport-string round trip.
 */
package com.rallarel.serveragentapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallarel.common.util.xml.Node;

import org.junit.Test;

public class OsVolumeTest {

	@Test
	public void parsesSizesInMibAndSerials() throws Exception {
		OsVolume volume = new OsVolume();
		volume.parseFromXml(Node.parse("<Volume><Name>H:\\</Name><SerialNumber>6000D31 , 6000D32</SerialNumber>"
				+ "<FreeSpace>5368709120</FreeSpace><TotalSpace>10737418240</TotalSpace><IsVmWare>TRUE</IsVmWare></Volume>")
				.getChildNodes());
		// 5368709120 / 1048576 = 5120 MiB free out of 10240 total, so used is 10240 − 5120 = 5120.
		assertEquals(5120, volume.getAttributeLong(OsVolume.ATTRIndex_FreeSpace));
		assertEquals(5120, volume.getAttributeLong(OsVolume.ATTRIndex_UsedSpace));
		// Serials are split at the comma, the spaces around them are dropped, and they match
		// without regard to case.
		assertArrayEquals(new String[] { "6000D31", "6000D32" }, volume.getSerialNumberArray());
		assertTrue(volume.containsSerialNumber("6000d32"));
		assertFalse(volume.getAttributeBoolean(OsVolume.ATTRIndex_SupportFreeSpace));

		OsVolume full = new OsVolume();
		full.parseFromXml(Node.parse("<Volume><FreeSpace>2097152</FreeSpace><TotalSpace>1048576</TotalSpace></Volume>")
				.getChildNodes());
		// The 2 MiB free is more than the 1 MiB total, so free is held at the total, 1, and used
		// becomes 0 rather than negative.
		assertEquals(1, full.getAttributeLong(OsVolume.ATTRIndex_FreeSpace));
		assertEquals(0, full.getAttributeLong(OsVolume.ATTRIndex_UsedSpace));
	}

	@Test
	public void rebuildsFromTransportString() throws Exception {
		OsVolume volume = new OsVolume();
		volume.parseFromXml(Node.parse("<Volume><Name>C:\\</Name><Label>System, Boot; 1</Label>"
				+ "<TotalSpace>1073741824</TotalSpace><FreeSpace>0</FreeSpace></Volume>").getChildNodes());
		// The blank "  " entry yields no volume, and a label holding a comma and a semicolon still
		// survives the transport string.
		java.util.ArrayList<OsVolume> copies = OsVolume.setFromService(new String[] { volume.toTransportString(), "  " });
		assertEquals(1, copies.size());
		assertEquals(volume.toTransportString(), copies.get(0).toTransportString());
		assertEquals("System, Boot; 1", copies.get(0).getAttributeString(OsVolume.ATTRIndex_Label));
		// 1073741824 bytes is 1024 MiB; with 0 free, all 1024 are used.
		assertEquals(1024, copies.get(0).getAttributeLong(OsVolume.ATTRIndex_UsedSpace));
	}

	@Test
	public void clusterVolumeKeepsFreeSpaceGivenBeforeTotalSpace() throws Exception {
		OsClusterVolume volume = new OsClusterVolume();
		volume.parseFromXml(Node.parse("<ClusterVolume><FreeSpace>100</FreeSpace><TotalSpace>200</TotalSpace></ClusterVolume>")
				.getChildNodes());
		// FreeSpace comes before TotalSpace in the XML and must still read back as 100.
		assertEquals(100, volume.getAttributeLong(OsClusterVolume.ATTRIndex_FreeSpace));
	}

	@Test
	public void processKeepsMessageIdsApartFromTheirParameters() throws Exception {
		OsBaseProcess process = new OsBaseProcess();
		process.parseFromXml(Node.parse("<Process><MessageId>OS_Copy</MessageId><MessageParams>a,b</MessageParams>"
				+ "<Message2Id>OS_Done</Message2Id><Message2Params>c</Message2Params></Process>").getChildNodes());
		assertEquals("OS_Copy", process.getAttributeString(OsBaseProcess.ATTRIndex_MessageId));
		assertEquals("a,b", process.getAttributeString(OsBaseProcess.ATTRIndex_MessageParams));
		assertEquals("OS_Done", process.getAttributeString(OsBaseProcess.ATTRIndex_Message2Id));
		assertEquals("c", process.getAttributeString(OsBaseProcess.ATTRIndex_Message2Params));
	}
}
