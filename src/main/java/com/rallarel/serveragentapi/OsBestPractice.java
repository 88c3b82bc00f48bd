/*
 * Describes one operating-system best-practice check reported by the server agent: an index, a
 * name, whether user intervention is required, and a message. Instances are filled by parseFromXml
 * from a flat list of parsed nodes, using the columns array for attribute lookups. The string
 * constants name individual practices such as iSCSI login timeout, delayed ACK, MPIO policy, MTU
 * size, and NIC fault tolerance or failover.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsBestPractice extends StorableObject {

    public final static String STRINGName = "osbp";

    public final static Integer ATTRIndex_Index = 1;
    public final static Integer ATTRIndex_Name = 2;
    public final static Integer ATTRIndex_RequiresUserIntervention = 3;
    public final static Integer ATTRIndex_Message = 4;


    private static StorableAttribute[] columns =
            {
                    new StorableAttribute(ATTRIndex_Index, "Index", 9),
                    new StorableAttribute(ATTRIndex_Name, "Name", 9),
                    new StorableAttribute(ATTRIndex_RequiresUserIntervention, "RequiresUserIntervention", 2),
                    new StorableAttribute(ATTRIndex_Message, "Message", 9),
            };

    public static final String ISCSI_LOGIN_TIMEOUT = "iscsiLogintimeout";
    public static final String DELAYED_ACK = "delayedAck";
    public static final String MPIO_POLICY = "mpioPolicy";
    public static final String MTU_SIZE = "mtuSize";
    public static final String NIC_FT = "nicFaultTolerance";
    public static final String NIC_FAILOVER = "nicFailOver";

    public static final int ISCSI_LOGIN_TIMEOUT_VALUE = 60;

    /**
     * Sets the inherited runFilters flag on every new instance.
     */
    public OsBestPractice() {
        runFilters = true;
    }

    public String getTableName() {
        return STRINGName;
    }

    public String getSQLTableName() {
        return STRINGName;
    }

    @Override
    public StorableAttribute[] getColumns() {
        return columns;
    }

    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }


    /**
     * Index is parsed as a long, so non-numeric text throws inside the try; that node is then
     * skipped and Index stays unset. RequiresUserIntervention becomes 0 only for the text false in
     * any case; any other text, including empty, gives 1.
     */
    public void parseFromXml(ArrayList<Node> nodeList) {

        for (Node node : nodeList) {
            try {
                if (node.getName().equalsIgnoreCase("Name")) {
                    setAttribute(ATTRIndex_Name, node.getText().trim());
                    continue;
                } else if (node.getName().equalsIgnoreCase("Index")) {
                    setAttribute(ATTRIndex_Index, Long.parseLong(node.getText().trim()));
                    continue;
                } else if (node.getName().equalsIgnoreCase("RequiresUserIntervention")) {
                    setAttribute(ATTRIndex_RequiresUserIntervention,
                            (node.getText().trim().equalsIgnoreCase("false") ? 0 : 1));
                    continue;
                } else if (node.getName().equalsIgnoreCase("Message")) {
                    setAttribute(ATTRIndex_Message, node.getText().trim());
                }
            } catch (Exception ex) {
            }
        }
    }
}
