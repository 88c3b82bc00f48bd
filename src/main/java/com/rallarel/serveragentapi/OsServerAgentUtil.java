/*
 * Fetches one XML document from a server agent over HTTP and builds an OsServerInformation from
 * it. getServerInformationXml builds the URL, and send reads the whole body. The reply is then
 * checked in stages: it must start with '<', parse, and carry no failure flag.
 * createServerInformation then fills the result. Each failure becomes an OsServerAgentException
 * that holds a catalog message id plus the request and the received text. createServerInformation
 * reads the root's children in four passes, and linkDisk ties each disk to the volume holding its
 * file and to its VMs.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.net.UriHelper;
import com.rallarel.common.util.xml.Node;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.VirtualMachine;
import com.rallarel.vmapi.hyperv.HypervVirtualHardDisk;
import com.rallarel.vmapi.hyperv.HypervVirtualMachine;
import com.dell.dsm.services.localization.MessageDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Client of the server agent that runs on each Windows server: asks it for its server
 * information (one XML document over HTTP) and fills an OsServerInformation from it.
 */
public class OsServerAgentUtil {

	public static final String Request_ServerInformation = "/ServerInformation";

	private final String serverName;
	private final String ipAddress;
	private final int port;

	public OsServerAgentUtil(String serverName, String ipAddress, int port) {
		// The catalog is initialized on construction, before any request can fail.
		OsMessageCatalog.initializeMessageCatalog();
		this.serverName = serverName;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * @param timeoutSeconds the time allowed to connect and for the agent's answer
	 */
	public OsServerInformation getServerInformationXml(int timeoutSeconds) throws OsServerAgentException {
		// A missing or blank address fails here, before any URL is built.
		if (ipAddress == null || ipAddress.trim().length() == 0) {
			throw exception(null, null, OsMessageCatalog.OS_IPZeroLength, serverName);
		}
		String request = UriHelper.getHttpUrlAsString(ipAddress, port) + Request_ServerInformation;
		SaUtil.log("Requesting server information: " + request, serverName);
		String received = send(request, timeoutSeconds);
		// A body that is not XML at all is reported as having no header, not as a parse failure.
		if (!received.trim().startsWith("<")) {
			throw exception(request, received, OsMessageCatalog.OS_NoHeader, serverName);
		}
		Node root;
		try {
			root = Node.parse(received);
		} catch (Exception ex) {
			throw exception(request, received, OsMessageCatalog.OS_ExParseStartXml, serverName, ex.getMessage());
		}
		MethodReturnObject methodReturn = new MethodReturnObject();
		methodReturn.parseFromXml(root.getChildNodes());
		// A missing Success value counts as success; only a present value other than "true" or "1"
		// raises the agent's ErrorString.
		if (methodReturn.getAttributeString(MethodReturnObject.ATTRIndex_Success).length() != 0
				&& !methodReturn.getAttributeBoolean(MethodReturnObject.ATTRIndex_Success)) {
			throw exception(request, received, OsMessageCatalog.OS_ErrorReturned, serverName,
					methodReturn.getAttributeString(MethodReturnObject.ATTRIndex_ErrorString));
		}
		try {
			// Any runtime exception while the result is being built is reported together with the
			// request and the received text.
			return createServerInformation(root.getChildNodes());
		} catch (RuntimeException ex) {
			throw exception(request, received, OsMessageCatalog.OS_ErrorParseStartXml, serverName, ex.toString());
		}
	}

	private String send(String request, int timeoutSeconds) throws OsServerAgentException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
			// Seconds become milliseconds for the connection and for each read; to
			// HttpURLConnection, 0 means no limit.
			connection.setConnectTimeout(timeoutSeconds * 1000);
			connection.setReadTimeout(timeoutSeconds * 1000);
			// getResponseCode performs the request. At status 400 or above the error body is read
			// instead, and if there is none the body stays empty.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; in != null && (read = in.read(buffer)) > 0;) {
				body.write(buffer, 0, read);
			}
			connection.disconnect();
			// An empty body is reported as no information, whatever the status code was.
			if (body.size() == 0) {
				throw exception(request, "", OsMessageCatalog.OS_NoInfromation, serverName);
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} catch (UnknownHostException ex) {
			throw exception(request, null, OsMessageCatalog.OS_BadHost, ipAddress);
		} catch (ConnectException ex) {
			throw exception(request, null, OsMessageCatalog.OS_IPNotFound, ipAddress, Integer.toString(port));
		} catch (SocketTimeoutException ex) {
			throw exception(request, null, OsMessageCatalog.OS_ConnTimedOut, serverName, Integer.toString(timeoutSeconds));
		} catch (IOException ex) {
			throw exception(request, null, OsMessageCatalog.OS_ExGettingInfo, serverName, ex.toString());
		}
	}

	/**
	 * Volumes go in before cluster volumes, which mark them, and VMs before the disks that are
	 * linked to them and to the volume that holds their file.
	 */
	static OsServerInformation createServerInformation(ArrayList<Node> nodes) {
		OsServerInformation info = new OsServerInformation();
		for (Node node : nodes) {
			if (node.getName().equalsIgnoreCase("ServerAgent")) {
				OsEmServerAgent agent = new OsEmServerAgent();
				agent.parseFromXml(node.getChildNodes());
				info.setServerAgent(agent);
			}
		}
		for (Node node : nodes) {
			if (node.getName().equalsIgnoreCase("Volume")) {
				OsVolume volume = new OsVolume();
				volume.parseFromXml(node.getChildNodes());
				info.addOsVolume(volume);
			}
		}
		for (Node node : nodes) {
			if (node.getName().equalsIgnoreCase("ClusterVolume")) {
				OsClusterVolume volume = new OsClusterVolume();
				volume.parseFromXml(node.getChildNodes());
				info.addOsClusterVolume(volume);
			} else if (node.getName().equalsIgnoreCase("ClusterNode")) {
				OsClusterNode clusterNode = new OsClusterNode();
				clusterNode.parseFromXml(node.getChildNodes());
				info.addClusterNode(clusterNode);
			} else if (node.getName().equalsIgnoreCase("VirtualMachine")) {
				HypervVirtualMachine vm = new HypervVirtualMachine();
				vm.parseFromXml(node.getChildNodes());
				info.addVirtualMachine(vm);
			}
		}
		// Runs once, after every cluster node and cluster volume has been added and before any
		// disk.
		info.setClusterString();
		// Disks come last so that linkDisk can see every volume and VM; each disk is linked before
		// it is added.
		for (Node node : nodes) {
			if (node.getName().equalsIgnoreCase("VirtualHardDisk")) {
				HypervVirtualHardDisk disk = new HypervVirtualHardDisk();
				disk.parseFromXml(node.getChildNodes());
				linkDisk(info, disk);
				info.addVirtualFileDisk(disk);
			}
		}
		return info;
	}

	private static void linkDisk(OsServerInformation info, HypervVirtualHardDisk disk) {
		// Picks the volume whose name is the longest case-insensitive prefix of the disk's
		// location. With volumes "C:\" and "C:\ClusterStorage\Volume1\", the location
		// "c:\clusterstorage\volume1\a.vhdx" goes to the second. Volumes with an empty name are
		// skipped, because "" would prefix every path.
		String location = disk.getAttributeString(HypervVirtualHardDisk.ATTRIndex_Location).toLowerCase();
		OsVolume holder = null;
		for (OsVolume volume : info.getVolumeList()) {
			String name = volume.getAttributeString(OsVolume.ATTRIndex_Name).toLowerCase();
			if (name.length() > 0 && location.startsWith(name) && (holder == null
					|| name.length() > holder.getAttributeString(OsVolume.ATTRIndex_Name).length())) {
				holder = volume;
			}
		}
		if (holder != null) {
			disk.setOsVolume(holder);
		}
		// Every VM whose UUID matches the disk's VM, ignoring case, gets the disk even when no
		// volume matched; the holding volume is added to that VM only once.
		for (VirtualMachine vm : info.getVirtualMachineList()) {
			if (vm.getAttributeString(VirtualMachine.ATTRIndex_UUID).equalsIgnoreCase(disk.getVirtualMachine())) {
				vm.addDisk(disk);
				if (holder != null && !vm.getOsVolumeList().contains(holder)) {
					vm.addOsVolume(holder);
				}
			}
		}
	}

	private static OsServerAgentException exception(String sent, String received, String messageId, Object... params) {
		// Every error names the OsMessageCatalog bundle; the request and received text go with the
		// exception, and are null where nothing was received.
		return new OsServerAgentException(new MessageDescriptor("OsMessageCatalog", messageId, params), sent, received);
	}
}
