/*
 * Models a cluster volume reported by the server agent: name, cluster id, shared and quorum flags,
 * path and GUID lists, CSV path, serial number and space figures. parseFromXml maps each parsed
 * node to one attribute by name. It converts the text to a hash, a boolean, a split array or a
 * long as each attribute needs, then forces free space to be no larger than total space. There is
 * no try block, so a parse failure stops the whole method.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsClusterVolume extends StorableObject {
    public final static String STRINGName = "sacvol";

    public final static Integer ATTRIndex_Name = 1;
    /**
     * Indexes skip 2; each number is the key used by setAttribute and by the columns array.
     */
    public final static Integer ATTRIndex_ClusterID = 3;
    public final static Integer ATTRIndex_SharedVolume = 4;
    public final static Integer ATTRIndex_Owner = 5;
    public final static Integer ATTRIndex_VolumePathList = 6;
    public final static Integer ATTRIndex_VolumeGuidList = 7;
    public final static Integer ATTRIndex_InQuorum = 8;
    public final static Integer ATTRIndex_CsvPath = 9;
    public final static Integer ATTRIndex_LastUpdate = 10;
    public final static Integer ATTRIndex_TotalSpace = 11;
    public final static Integer ATTRIndex_FreeSpace = 12;
    public final static Integer ATTRIndex_SerialNumber = 13;

    private static final StorableAttribute[] columns =
            {

                    new StorableAttribute(ATTRIndex_Name, "Name", 10),
                    new StorableAttribute(ATTRIndex_ClusterID, "ClusterID", 4),
                    new StorableAttribute(ATTRIndex_SharedVolume, "SharedVolume", 2),
                    new StorableAttribute(ATTRIndex_VolumePathList, "VolumePathList", 11),
                    new StorableAttribute(ATTRIndex_VolumeGuidList, "VolumeGuidList", 11),
                    new StorableAttribute(ATTRIndex_InQuorum, "InQuorum", 2),
                    new StorableAttribute(ATTRIndex_CsvPath, "CsvPath", 10),
                    new StorableAttribute(ATTRIndex_LastUpdate, "LastUpdate", 13),
                    new StorableAttribute(ATTRIndex_TotalSpace, "TotalSpace", 4),
                    new StorableAttribute(ATTRIndex_FreeSpace, "FreeSpace", 4),
                    new StorableAttribute(ATTRIndex_SerialNumber, "SerialNumber", 10),

            };

    public String getTableName() {
        return STRINGName;
    }

    public String getSQLTableName() {
        return STRINGName;
    }

    public String getUserName() {
        return STRINGName;
    }


    public StorableAttribute[] getColumns() {
        return columns;
    }


    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    /**
     * Names are compared ignoring case, and a repeated element overwrites the earlier value. The
     * free-space clamp runs after the loop, so it holds whatever order FreeSpace and TotalSpace
     * arrive in: free 500 with total 300 ends as 300.
     */
    public void parseFromXml(ArrayList<Node> nodeList) {
        for (Node node : nodeList) {
                if (node.getName().equalsIgnoreCase("Name")) {
                    setAttribute(ATTRIndex_Name, node.getText().trim());
                } else if (node.getName().equalsIgnoreCase("ClusterID")) {
                    // The cluster id text is reduced to its Java String hash, widened from int to
                    // long, so equal ids give equal numbers. For example, the text a gives 97, and
                    // a negative hash stays negative.
                    long hash = node.getText().trim().hashCode();
                    setAttribute(ATTRIndex_ClusterID, hash);
                } else if (node.getName().equalsIgnoreCase("SharedVolume")) {
                    // Only the text true, in any case, yields true; 1, yes or empty text yield
                    // false.
                    setAttribute(ATTRIndex_SharedVolume, (node.getText().trim().equalsIgnoreCase("true")));
                } else if (node.getName().equalsIgnoreCase("Owner")) {
                    setAttribute(ATTRIndex_Owner, node.getText().trim());
                } else if (node.getName().equalsIgnoreCase("VolumePathList")) {
                    // Splits on every comma without trimming the parts. The text a,b gives two
                    // entries, text with no comma gives one, and empty text gives one empty
                    // string.
                    setAttribute(ATTRIndex_VolumePathList, node.getText().trim().split(","));
                } else if (node.getName().equalsIgnoreCase("VolumeGuidList")) {
                    setAttribute(ATTRIndex_VolumeGuidList, node.getText().trim());
                } else if (node.getName().equalsIgnoreCase("InQuorum")) {
                    setAttribute(ATTRIndex_InQuorum, node.getText().trim().equalsIgnoreCase("true"));
                } else if (node.getName().equalsIgnoreCase("CsvPath")) {
                    setAttribute(ATTRIndex_CsvPath, node.getText().trim());
                } else if (node.getName().equalsIgnoreCase("SerialNumber")) {
                    setAttribute(ATTRIndex_SerialNumber, node.getText());
                } else if (node.getName().equalsIgnoreCase("FreeSpace")) {
                    // Non-numeric text throws NumberFormatException out of the method; attributes
                    // set earlier stay set and the final clamp is skipped. A negative value such
                    // as -5 is stored as 0.
                    long value = Long.parseLong(node.getText().trim());
                    if (value < 0) {
                        value = 0;
                    }
                    setAttribute(ATTRIndex_FreeSpace, value);
                } else if (node.getName().equalsIgnoreCase("TotalSpace")) {
                    long value = Long.parseLong(node.getText().trim());
                    if (value < 0) {
                        value = 0;
                    }
                    setAttribute(ATTRIndex_TotalSpace, value);
                }
        }

        // free space never exceeds total space
        if (this.getAttributeLong(ATTRIndex_FreeSpace) > getAttributeLong(ATTRIndex_TotalSpace))
            this.setAttribute(ATTRIndex_FreeSpace, getAttributeLong(ATTRIndex_TotalSpace));
    }
}
