/*
 * Stand-in for the Windows server agent (a host program on each server, not rebuilt). Answers
 * GET /ServerInformation with one XML document describing this machine: its host name and OS,
 * its mounted file systems as volumes, the Hyper-V VMs and virtual disks found in the folder it
 * is given (each sub-folder a VM, each .vhd/.vhdx file in it a disk) and, when started with one,
 * a cluster over some of the volumes.
 *
 * java stubs/agent/ServerAgentStandIn.java [--port 27355] [--vms DIR]
 *      [--cluster NAME --nodes NODE1,NODE2 --cluster-volumes /,/boot]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerAgentStandIn {

	private final Map<String, String> options;

	private ServerAgentStandIn(Map<String, String> options) {
		this.options = options;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		ServerAgentStandIn agent = new ServerAgentStandIn(options);
		int port = Integer.parseInt(options.getOrDefault("port", "27355"));
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/ServerInformation", exchange -> {
			byte[] body;
			int status = 200;
			try {
				body = agent.serverInformation().getBytes(StandardCharsets.UTF_8);
			} catch (Exception ex) {
				status = 500;
				body = ("<ServerInformation><MethodReturn><Success>false</Success><ErrorString>"
						+ xml(ex.toString()) + "</ErrorString></MethodReturn></ServerInformation>")
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Server agent stand-in listening on port " + port);
	}

	private String serverInformation() throws IOException {
		String host = InetAddress.getLocalHost().getHostName();
		String cluster = options.get("cluster");
		List<String> nodes = cluster == null ? new ArrayList<>() : Arrays.asList(options.getOrDefault("nodes", host).split(","));
		List<File> vms = new ArrayList<>();
		if (options.containsKey("vms")) {
			File[] dirs = new File(options.get("vms")).listFiles(File::isDirectory);
			if (dirs != null) {
				vms.addAll(Arrays.asList(dirs));
				vms.sort(null);
			}
		}
		StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ServerInformation>\n");
		doc.append("<ServerAgent>").append(element("Name", host)).append(element("HostName", host))
				.append(element("OperatingSystem", System.getProperty("os.name") + " " + System.getProperty("os.version")))
				.append(element("OsType", System.getProperty("os.arch")))
				.append(element("IsCluster", Boolean.toString(cluster != null)))
				.append(element("IsHyperV", Boolean.toString(!vms.isEmpty())));
		if (cluster != null) {
			doc.append(element("ClusterName", cluster)).append(element("NumClusterNodes", Integer.toString(nodes.size())))
					.append(element("SupportClusterInfo", "true"));
		}
		doc.append("</ServerAgent>\n");

		for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
			String[] fields = line.split(" ");
			if (!fields[0].startsWith("/dev/")) {
				continue;
			}
			String mount = fields[1].replace("\\040", " ");
			FileStore store = Files.getFileStore(Paths.get(mount));
			doc.append("<Volume>").append(element("Name", mount.endsWith("/") ? mount : mount + "/"))
					.append(element("Label", fields[2])).append(element("SerialNumber", fields[0]))
					.append(element("TotalSpace", Long.toString(store.getTotalSpace())))
					.append(element("FreeSpace", Long.toString(store.getUsableSpace())))
					.append(element("DeviceId", fields[0])).append("</Volume>\n");
		}

		if (cluster != null) {
			for (String node : nodes) {
				String address;
				try {
					address = InetAddress.getByName(node).getHostAddress();
				} catch (IOException ex) {
					address = "";
				}
				doc.append("<ClusterNode>").append(element("Name", node)).append(element("IpAddress", address))
						.append("</ClusterNode>\n");
			}
			doc.append("<ClusterVolume>").append(element("Name", cluster + " Disk 1"))
					.append(element("ClusterID", UUID.nameUUIDFromBytes(cluster.getBytes(StandardCharsets.UTF_8)).toString()))
					.append(element("SharedVolume", "true")).append(element("Owner", nodes.get(0)))
					.append(element("VolumePathList", options.getOrDefault("cluster-volumes", "/")))
					.append("</ClusterVolume>\n");
		}

		for (File vm : vms) {
			String id = UUID.nameUUIDFromBytes(vm.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
			doc.append("<VirtualMachine>").append(element("Name", vm.getName())).append(element("ID", id))
					.append(element("Host", host)).append(element("EnabledState", "2")).append("</VirtualMachine>\n");
			File[] disks = vm.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.vhdx?"));
			if (disks == null) {
				continue;
			}
			Arrays.sort(disks);
			for (int lun = 0; lun < disks.length; lun++) {
				String path = disks[lun].getAbsolutePath();
				doc.append("<VirtualHardDisk>").append(element("DeviceId", "{" + id + "}\\" + path))
						.append(element("Location", path)).append(element("Capacity", Long.toString(disks[lun].length())))
						.append(element("ScsiBus", "0")).append(element("ScsiTargetId", "0"))
						.append(element("ScsiLogicalUnit", Integer.toString(lun))).append(element("ScsiPort", "0"))
						.append(element("IsPhysicalDrive", "false")).append(element("VirtualMachineId", id))
						.append("</VirtualHardDisk>\n");
			}
		}
		return doc.append("</ServerInformation>\n").toString();
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + xml(text) + "</" + name + ">";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
