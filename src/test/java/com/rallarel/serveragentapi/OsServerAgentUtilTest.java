package com.rallarel.serveragentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallarel.StandInProcess;
import com.rallarel.common.util.xml.Node;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualMachine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class OsServerAgentUtilTest {

	@Test
	public void readsTheServerFromTheStandInAgent() throws Exception {
		// A temp folder holds one VM folder with a 5 MiB disk file (5242880 = 5 × 1048576 bytes),
		// and the agent is pointed at it with --vms.
		File vms = Files.createTempDirectory("vms").toFile();
		new File(vms, "web01").mkdir();
		try (RandomAccessFile disk = new RandomAccessFile(new File(vms, "web01/disk-0.vhd"), "rw")) {
			disk.setLength(5242880);
		}
		try (StandInProcess agent = new StandInProcess("stubs/agent/ServerAgentStandIn.java", "--port", "{port}",
				"--vms", vms.getPath(), "--cluster", "CL1", "--cluster-volumes", "/")) {
			OsServerInformation info = new OsServerAgentUtil("agent", "localhost", agent.port).getServerInformationXml(30);
			OsEmServerAgent server = info.getServerAgent();
			assertEquals(InetAddress.getLocalHost().getHostName(), server.getAttributeString(OsEmServerAgent.ATTRIndex_Name));
			assertTrue(server.getAttributeBoolean(OsEmServerAgent.ATTRIndex_IsHyperV));
			assertTrue(server.getAttributeBoolean(OsEmServerAgent.ATTRIndex_IsCluster));
			// The last volume named "/" wins; if there is none, root stays null and the next line
			// fails with a NullPointerException.
			OsVolume root = null;
			for (OsVolume volume : info.getVolumeList()) {
				if (volume.getAttributeString(OsVolume.ATTRIndex_Name).equals("/")) {
					root = volume;
				}
			}
			assertTrue(root.getAttributeLong(OsVolume.ATTRIndex_TotalSpace) > 0);
			// Volume "/" was passed to --cluster-volumes, so it must carry the cluster volume's
			// ID.
			assertEquals(info.getClusterVolumeList().get(0).getAttributeLong(OsClusterVolume.ATTRIndex_ClusterID),
					root.getAttributeLong(OsVolume.ATTRIndex_ClusterID));
			VirtualMachine vm = info.getVirtualMachineList().get(0);
			assertEquals("web01", vm.getAttributeString(VirtualMachine.ATTRIndex_Name));
			assertEquals(5242880, vm.getDiskList().get(0).getAttributeLong(VirtualFileDisk.ATTRIndex_Capacity));
			assertSame(root, vm.getOsVolumeList().get(0));
			assertSame(root, info.getVirtualDiskList().get(0).getOsVolume());
		}
	}

	@Test
	public void linksDisksToTheirVmAndTheLongestVolumeAndMarksClusterVolumes() throws Exception {
		// Elements come before the ones they refer to (disks before their VM, cluster volumes
		// before volumes), so the expected links hold only if they are made after the whole list
		// is read.
		OsServerInformation info = OsServerAgentUtil.createServerInformation(Node.parse("<ServerInformation>"
				+ "<VirtualHardDisk><Location>H:\\Storage\\vm01\\disk-0.vhd</Location><VirtualMachineId>vm-1</VirtualMachineId></VirtualHardDisk>"
				+ "<VirtualHardDisk><Location>H:\\pass</Location><SerialNumber>SN-2</SerialNumber><VirtualMachineId>VM-1</VirtualMachineId></VirtualHardDisk>"
				+ "<VirtualMachine><Name>vm01</Name><ID>VM-1</ID><HealthState>20</HealthState></VirtualMachine><VirtualMachine><ID>VM-2</ID></VirtualMachine>"
				+ "<ClusterVolume><ClusterID>c1</ClusterID><VolumePathList>h:\\storage\\</VolumePathList></ClusterVolume>"
				+ "<Volume><Name>H:\\</Name><SerialNumber>SN-1</SerialNumber></Volume>"
				+ "<Volume><Name>H:\\Storage\\</Name><SerialNumber>SN-2</SerialNumber></Volume>"
				+ "</ServerInformation>").getChildNodes());
		OsVolume drive = info.getVolumeList().get(0);
		OsVolume storage = info.getVolumeList().get(1);
		// The cluster path h:\storage\ matches H:\Storage\ despite the case, and the numeric
		// cluster ID is the hash of the string "c1"; H:\ gets no ID.
		assertEquals("c1".hashCode(), storage.getAttributeLong(OsVolume.ATTRIndex_ClusterID));
		assertEquals("", drive.getAttributeString(OsVolume.ATTRIndex_ClusterID));
		VirtualMachine vm = info.getVirtualMachineList().get(0);
		// The disk VM IDs vm-1 and VM-1 both match VM-1, so case does not matter there; VM-2 is
		// left without disks.
		assertEquals(2, vm.getDiskList().size());
		assertFalse(vm.getAttributeBoolean(VirtualMachine.ATTRIndex_OperStatus));
		assertEquals(2, vm.getOsVolumeList().size());
		assertEquals(0, info.getVirtualMachineList().get(1).getDiskList().size());
		assertEquals(1, info.getVirtualDiskList().size());
		// Disk 1 at H:\Storage\vm01\... lies under both H:\ and H:\Storage\, and the longer path
		// wins. Disk 2 at H:\pass lies only under H:\, so it links to drive even though its serial
		// SN-2 belongs to storage.
		assertSame(storage, info.getVirtualDiskList().get(0).getOsVolume());
		assertSame(drive, vm.getDiskList().get(1).getOsVolume());
	}

	@Test
	public void failuresCarryTheCatalogMessage() throws Exception {
		// A one-element array lets the handler lambda see each new reply set below.
		final String[] reply = { "" };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body, which the empty reply needs.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			OsServerAgentUtil util = new OsServerAgentUtil("srv", "localhost", port);
			assertFails(util, OsMessageCatalog.OS_NoInfromation, "srv");
			reply[0] = "<ServerInformation><MethodReturn><Success>false</Success><ErrorString>VDS down</ErrorString></MethodReturn></ServerInformation>";
			assertFails(util, OsMessageCatalog.OS_ErrorReturned, "srv", "VDS down");
			reply[0] = "<ServerInformation><Error>no access</Error></ServerInformation>";
			assertFails(util, OsMessageCatalog.OS_ErrorReturned, "srv", "no access");
			reply[0] = "Service Unavailable";
			assertFails(util, OsMessageCatalog.OS_NoHeader, "srv");
		} finally {
			// Once the server is stopped, the same port no longer answers, and that must give the
			// not-found message naming the host and port.
			server.stop(0);
		}
		assertFails(new OsServerAgentUtil("srv", "localhost", port), OsMessageCatalog.OS_IPNotFound, "localhost",
				Integer.toString(port));
		assertFails(new OsServerAgentUtil("srv", "", port), OsMessageCatalog.OS_IPZeroLength, "srv");
	}

	/**
	 * Calls getServerInformationXml and expects an OsServerAgentException with this message ID.
	 * With one parameter the text fills one slot; otherwise it uses the first two.
	 */
	private static void assertFails(OsServerAgentUtil util, String messageId, String... params) {
		try {
			util.getServerInformationXml(5);
			fail("expected " + messageId);
		} catch (OsServerAgentException ex) {
			assertEquals(messageId, ex.getMessageDescriptor().getMessageId());
			assertEquals(params.length == 1 ? OsMessageCatalog.getMessage(messageId, params[0])
					: OsMessageCatalog.getMessage(messageId, params[0], params[1]), ex.getMessage());
		}
	}

	@Test
	public void agentObjectsRoundTripThroughTransportStrings() throws Exception {
		OsEmServerAgent agent = new OsEmServerAgent();
		agent.parseFromXml(Node.parse("<ServerAgent><Name>srv;1</Name><IsCluster>yes</IsCluster><HbaPorts>21:00:00,21:00:01</HbaPorts>"
				+ "<SupportsTrim>TRUE</SupportsTrim><FcHbaList><FcHba><WWName>21:00:00</WWName></FcHba></FcHbaList></ServerAgent>")
				.getChildNodes());
		// The blank first entry is skipped, so get(0) is the copy of agent. Equal transport
		// strings show that the name "srv;1" and the other fields survive the round trip.
		OsEmServerAgent copy = OsEmServerAgent.setFromService(new String[] { "", agent.toTransportString() }).get(0);
		assertEquals(agent.toTransportString(), copy.toTransportString());
		// IsCluster was given as "yes" and still reads true; the two comma-separated HbaPorts
		// become two entries.
		assertTrue(copy.getAttributeBoolean(OsEmServerAgent.ATTRIndex_IsCluster));
		assertEquals(2, copy.getHbaList().length);
		assertEquals(1, agent.getFcHbaList().size());

		OsClusterNode node = new OsClusterNode();
		// The name " node-a " comes back as "node-a" after parsing and the transport round trip.
		node.parseFromXml(Node.parse("<ClusterNode><Name> node-a </Name><IpAddress>10.0.0.7</IpAddress></ClusterNode>").getChildNodes());
		assertEquals("node-a", OsClusterNode.setFromService(new String[] { node.toTransportString() }).get(0)
				.getAttributeString(OsClusterNode.ATTRIndex_Name));
	}
}
