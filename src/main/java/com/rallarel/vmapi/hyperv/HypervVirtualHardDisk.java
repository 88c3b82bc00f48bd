/*
 * Fills a Hyper-V disk from a flat list of XML child nodes: each node is matched by tag name,
 * ignoring case, and its trimmed text is stored in an inherited attribute slot. Nodes with unknown
 * names are skipped. A repeated tag overwrites the earlier value. The VirtualMachineId is kept in
 * this class's own field for getVirtualMachine instead of an attribute. After the loop, a combined
 * SCSI address string is built from the four SCSI attributes.
 */
package com.rallarel.vmapi.hyperv;

import com.rallarel.common.util.Util;
import com.rallarel.common.util.xml.Node;
import com.rallarel.vmapi.VirtualFileDisk;

import java.util.ArrayList;

public class HypervVirtualHardDisk extends VirtualFileDisk {
    /**
     * Starts as an empty string, so getVirtualMachine returns "" rather than null when the list
     * has no VirtualMachineId node.
     */
    private String virtualMachine = "";
    public HypervVirtualHardDisk(){
    }

    public void parseFromXml(ArrayList<Node> nodeList) {
        //<DevicePath>C:\</DevicePath>
        //<DeviceId>{04b73b5b-b91a-4d7f-bb41-b3039f4ca1a5}\\H:\\Storage\\vm01\\disk-0.vhd</DeviceId>
        //<Location>H:\\Storage\\vm01\\disk-0.vhd</Location>
        //<Capacity>5242880</Capacity>
        //<ScsiBus>0</ScsiBus>
        //<ScsiTargetId>0</ScsiTargetId>
        //<ScsiLogicalUnit>1</ScsiLogicalUnit>
        //<ScsiPort>0</ScsiPort>
        //<IsPhysicalDrive>false</IsPhysicalDrive>
        //<IsSystemDrive>true</IsSystemDrive>
        //<VirtualMachineId>D42D55D0-6582-49EA-93FC-E91CB76CC41B</VirtualMachineId>
        //<IOFileNames>
        //</IOFileNames>
        //<SerialNumber />

        for (Node node : nodeList){
            if (node.getName().equalsIgnoreCase("DeviceId") ){
                // The DeviceId text goes into the FullName slot.
                this.setAttribute(ATTRIndex_FullName, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("Location") ){
                this.setAttribute(VirtualFileDisk.ATTRIndex_Location, node.getText().trim());
                // The disk name is the last backslash-separated segment of the location. For
                // example, a location ending in "\vm01\disk-0.vhd" gives the name "disk-0.vhd".
                String[] splits =  Util.splitString(node.getText().trim(), '\\');
                if (splits.length > 0){
                    this.setAttribute(ATTRIndex_Name, splits[splits.length - 1]);
                }
            }else if (node.getName().equalsIgnoreCase("Capacity") ) {
                this.setAttribute(ATTRIndex_Capacity, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("ScsiBus") ) {
                this.setAttribute(ATTRIndex_ScsiBus, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("ScsiTargetId") ) {
                this.setAttribute(ATTRIndex_ScsiTargetId, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("ScsiLogicalUnit") ) {
                this.setAttribute(ATTRIndex_ScsiLogicalUnit, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("ScsiPort") ) {
                this.setAttribute(ATTRIndex_ScsiPort, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("IsPhysicalDrive") ) {
                // Only the text "false", in any case, stores 0. Any other text, including an empty
                // one, stores 1.
                this.setAttribute(ATTRIndex_IsPhysicalDrive, (node.getText().trim().equalsIgnoreCase("false"))?0:1);
            }else if (node.getName().equalsIgnoreCase("IsPhysicalDrive") ) {
                this.setAttribute(ATTRIndex_IsPhysicalDrive, (node.getText().trim().equalsIgnoreCase("false"))?0:1);
            }else if (node.getName().equalsIgnoreCase("VirtualMachineId") ){
                this.virtualMachine = node.getText().trim();
            }else if (node.getName().equalsIgnoreCase("SerialNumber") ){
                // The SerialNumber text is stored in the DeviceNode slot.
                this.setAttribute(ATTRIndex_DeviceNode, node.getText().trim());
            } else if (node.getName().equalsIgnoreCase("DiskNum")) {
                this.setAttribute(ATTRIndex_DiskNum, node.getText().trim());
            }
        }

        // Built after the loop so that all four parts are in place wherever their nodes appear in
        // the list. The order is bus, logical unit, port, target. With the sample values above
        // (bus 0, unit 1, port 0, target 0) the result is "0:1:0:0".
        this.setAttribute(ATTRIndex_SCSIName, this.getAttributeInt(ATTRIndex_ScsiBus) + ":"
                        + this.getAttributeInt(ATTRIndex_ScsiLogicalUnit) + ":"
                        + this.getAttributeInt(ATTRIndex_ScsiPort) + ":"
                        + this.getAttributeInt(ATTRIndex_ScsiTargetId));


    }

    public String getVirtualMachine(){
        return this.virtualMachine;
    }
}
