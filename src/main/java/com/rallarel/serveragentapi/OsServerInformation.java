/*
 * Gathers everything collected for one server: volumes, cluster nodes and volumes, virtual
 * machines and virtual file disks, plus the server agent record. Volumes are indexed by each of
 * their serial numbers as they are added, and that index decides whether a virtual file disk is
 * kept. For that reason, volumes must be added before disks, and a cluster volume tags only
 * volumes already present. setClusterString needs setServerAgent first, otherwise it only logs.
 * The getters return the live lists.
 */
package com.rallarel.serveragentapi;

import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.VirtualFileDisk;
import com.rallarel.vmapi.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;

public class OsServerInformation {

	private OsEmServerAgent serverAgent = null;

	private final ArrayList<OsVolume> volumeList = new ArrayList<OsVolume>();
	/**
	 * Maps a serial number to every volume that reports it. A volume with several serials appears
	 * under each of them.
	 */
	private final HashMap<String, ArrayList<OsVolume>> serialNumberHash = new HashMap<String, ArrayList<OsVolume>>();
	private final ArrayList<OsClusterNode> clusterNodeList = new ArrayList<OsClusterNode>();
	private final ArrayList<OsClusterVolume> clusterVolumeList = new ArrayList<OsClusterVolume>();
	private final ArrayList<VirtualMachine> virtualMachineList = new ArrayList<VirtualMachine>();
	private final ArrayList<VirtualFileDisk> virtualDiskList = new ArrayList<VirtualFileDisk>();

	/**
	 * No duplicate check is made, so adding the same volume twice lists it twice in both the list
	 * and the index.
	 */
	public void addOsVolume(OsVolume volume) {

		volumeList.add(volume);
		for (String serialNumber : volume.getSerialNumberArray()) {

			ArrayList<OsVolume> volList = serialNumberHash.get(serialNumber);
			if (volList == null) {
				volList = new ArrayList<OsVolume>();
				serialNumberHash.put(serialNumber, volList);
			}
			volList.add(volume);
		}
	}
	
	/**
	 * The cluster volume's path list is split on commas, and each path is compared
	 * case-insensitively with the names of volumes already added. For example, paths "A,B" give
	 * the cluster ID to volumes named "a" and "B". Volumes added later are not tagged.
	 */
	public void addOsClusterVolume(OsClusterVolume volume) {
		
		clusterVolumeList.add(volume);

		String[] pathList = volume.getAttributeStringArray(OsClusterVolume.ATTRIndex_VolumePathList, ',');
		for (String path : pathList) {

			for (OsVolume vol : volumeList) {

				if (vol.getAttributeString(OsVolume.ATTRIndex_Name).equalsIgnoreCase(path)) {
					
					vol.setAttribute(OsVolume.ATTRIndex_ClusterID,				
							volume.getAttributeLong(OsClusterVolume.ATTRIndex_ClusterID));
				}
			}
		}
	}

	/**
	 * Joins the cluster node names with ", ": nodes n1 and n2 give "n1, n2", and no nodes gives an
	 * empty string. The result is written into the agent's ClusterNodes attribute.
	 */
	public void setClusterString() {

		if (serverAgent != null) {
			
			String serverName = serverAgent.getAttributeString(OsEmServerAgent.ATTRIndex_Name);
			SaUtil.log("\tSetting Cluster Nodes",serverName);
			StringBuilder clusterStr = new StringBuilder();

			for (OsClusterNode node : clusterNodeList) {

				// The separator is added only before the second and later names, so the string
				// never starts with a comma.
				if (clusterStr.length() != 0) {
					clusterStr.append(", ");
				}

				clusterStr.append(node.getAttributeString(OsClusterNode.ATTRIndex_Name));
			}
			
			SaUtil.log("\tCluster Nodes String: " + clusterStr.toString(),serverName);
			serverAgent.setAttribute(OsEmServerAgent.ATTRIndex_ClusterNodes, clusterStr.toString());
		} else if (SaUtil.doLog()) {
			SaUtil.log("\tSERVER AGENT IS NULL",null);
		}
	}

	/**
	 * Logging uses the agent name when an agent is set; the node is always appended, and
	 * duplicates are allowed.
	 */
	public void addClusterNode(OsClusterNode clusterNode) {
		
		if (SaUtil.doLog()) {
			
			String serverName = serverAgent == null ? null : 
				serverAgent.getAttributeString(OsEmServerAgent.ATTRIndex_Name);

			SaUtil.log("Add A Cluster Node: " + 
						clusterNode.getAttributeString(OsClusterNode.ATTRIndex_Name) + 
						" - " + 
						clusterNode.getAttributeString(OsClusterNode.ATTRIndex_IpAddress), serverName);			
		}
		
		clusterNodeList.add(clusterNode);
	}


	public void addVirtualMachine(VirtualMachine vm) {
		
		if (SaUtil.doLog()) {
			
			String serverName = serverAgent == null ? null : 
				serverAgent.getAttributeString(OsEmServerAgent.ATTRIndex_Name);

			SaUtil.log("Add A VirtualMachine: " + 
						vm.getAttributeString(VirtualMachine.ATTRIndex_Name) + 
						" - " + 
						vm.toTransportString(), serverName);			
		}		
		
		virtualMachineList.add(vm);
	}

	/**
	 * The disk's DeviceNode value serves as the serial key. Returns true when the disk is added
	 * and false when a volume already holds that serial, in which case the disk is dropped.
	 */
	public boolean addVirtualFileDisk (VirtualFileDisk vhd) {
		
		// Don't add it if there's a volume for it.
		
		String serialNumber = vhd.getAttributeString(VirtualFileDisk.ATTRIndex_DeviceNode);
		
		ArrayList<OsVolume> volList = serialNumberHash.get(serialNumber);
		
		if (volList == null) {
			
			if (SaUtil.doLog()) {
				
				String serverName = serverAgent == null ? null : 
					serverAgent.getAttributeString(OsEmServerAgent.ATTRIndex_Name);

				SaUtil.log("Add A VirtualFileDisk: " + 
							vhd.getAttributeString(VirtualFileDisk.ATTRIndex_Name) + 
							" - " + 
							vhd.getAttributeString(VirtualFileDisk.ATTRIndex_DeviceNode), serverName);			
			}		
			
			virtualDiskList.add(vhd);
			return true;
		}
		else {
			
			if (SaUtil.doLog()) {
				
				String serverName = serverAgent == null ? null : 
					serverAgent.getAttributeString(OsEmServerAgent.ATTRIndex_Name);

				SaUtil.log("Don't A VirtualFileDisk (Serial Number is a Volume): " + 
							vhd.getAttributeString(VirtualFileDisk.ATTRIndex_Name) + 
							" - " + 
							vhd.getAttributeString(VirtualFileDisk.ATTRIndex_DeviceNode), serverName);			
			}		
			
			return false;
		}
	}


	public OsEmServerAgent getServerAgent() {
		return serverAgent;
	}

	public ArrayList<OsVolume> getVolumeList() {
		return volumeList;
	}

	public ArrayList<OsClusterVolume> getClusterVolumeList() {
		return clusterVolumeList;
	}

	public ArrayList<OsClusterNode> getClusterNodeList() {
		return clusterNodeList;
	}

	/**
	 * An unknown serial gives a new empty list that is not stored, so adding to it leaves the
	 * index unchanged. A known serial returns the live indexed list.
	 */
	public ArrayList<OsVolume> getVolumeListForSerialNumber(String serialNumber) {
		ArrayList<OsVolume> volList = serialNumberHash.get(serialNumber);

		if (volList == null) {
			volList = new ArrayList<OsVolume>();
		}
		return volList;
	}

	public void setServerAgent(OsEmServerAgent serverAgent) {
		this.serverAgent = serverAgent;
	}

	public ArrayList<VirtualMachine> getVirtualMachineList() {
		return virtualMachineList;
	}
	
	public ArrayList<VirtualFileDisk> getVirtualDiskList() {
		return virtualDiskList;
	}
}
