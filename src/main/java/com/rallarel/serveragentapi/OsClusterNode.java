/*
 * Represents one server-agent cluster node with a name and an IP address. Instances come either
 * from setFromService, which builds one object per non-blank input string through setAttributes,
 * or from parseFromXml, which reads Name and IpAddress elements from parsed nodes.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsClusterNode extends StorableObject{
    public final static String STRINGName = "sanode";

    public final static Integer ATTRIndex_Name = 1;
    public final static Integer ATTRIndex_IpAddress = 2;

    private static final StorableAttribute [] columns =
        {
            new StorableAttribute(ATTRIndex_Name, "Name", 9),
            new StorableAttribute(ATTRIndex_IpAddress, "IpAddress", 9),

        };

    public String getTableName() {return STRINGName;}

    public String getSQLTableName(){return STRINGName;}

    public String getUserName() {
        return STRINGName;
    }

    public StorableAttribute[] getColumns(){return columns;}

    protected static StorableAttribute[] getAttrColumns() { return columns; }

    /**
     * Strings that are empty after trimming are skipped, so the list may be shorter than the
     * input. An empty array gives an empty list, and a null array or element throws
     * NullPointerException.
     */
    public static ArrayList<OsClusterNode> setFromService(String[] iInputStrs){
        ArrayList<OsClusterNode> retObjects = new ArrayList<OsClusterNode>();
        for (int i=0;i<iInputStrs.length; i++) {
            if(iInputStrs[i].trim().length() ==0){
                continue;
            }
            OsClusterNode obj = new OsClusterNode();
            obj.setAttributes(iInputStrs[i]);
            retObjects.add(obj);
        }
        return retObjects;
    }

    public void parseFromXml(ArrayList<Node> nodeList) {

        // Other element names are ignored, and an exception on one node drops only that node.
        for (Node node : nodeList) {
            try {
                if (node.getName().equalsIgnoreCase("Name")) {
                    setAttribute(ATTRIndex_Name, node.getText().trim());
                } else if (node.getName().equalsIgnoreCase("IpAddress")) {
                    setAttribute(ATTRIndex_IpAddress, node.getText().trim());
                }
            }
            catch (Exception ex){
            }
        }
    }
}
