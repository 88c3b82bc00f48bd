/*
 * Holds the outcome of a server-agent method call as a storable attribute set filled from parsed
 * XML nodes: a success flag and an error text. The static columns array pairs each attribute index
 * with its name. parseFromXml fills the values either from the children of a MethodReturn element
 * or from a top-level Error element.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class MethodReturnObject extends StorableObject {

    public final static Integer ATTRIndex_Success = 1;
    public final static Integer ATTRIndex_ErrorString = 2;

    public final static String ATTRIBUTESuccess = "Success";
    public final static String ATTRIBUTEErrorString = "ErrorString";


    private static final StorableAttribute[] columns =
            {
                    new StorableAttribute(ATTRIndex_Success, ATTRIBUTESuccess, 4),
                    new StorableAttribute(ATTRIndex_ErrorString, ATTRIBUTEErrorString, 12),
            };

    public String getTableName() {
        return "OsBaseProcess";
    }

    public String getSQLTableName() {
        return "OsBaseProcess";
    }


    public StorableAttribute[] getColumns() {
        return columns;
    }


    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    /**
     * Scans the top-level nodes in order. Error nodes met before the first MethodReturn mark
     * failure. The first MethodReturn ends the scan, so later nodes are never read.
     */
    public void parseFromXml(ArrayList<Node> nodeList) {

        for (Node node : nodeList) {
            if (node.getName().equalsIgnoreCase("MethodReturn")) {
                for (Node node2 : node.getChildNodes()) {
                    try {
                        if (node2.getName().equalsIgnoreCase("Success")) {
                            // Only the trimmed text false, in any case, gives 0; any other text,
                            // empty included, counts as success and gives 1.
                            setAttribute(ATTRIndex_Success, (node2.getText().trim().equalsIgnoreCase("false") ? 0 : 1));
                        } else if (node2.getName().equalsIgnoreCase("ErrorString") || node2.getName().equalsIgnoreCase("Error")) {
                            setAttribute(ATTRIndex_ErrorString, node2.getText().trim());
                        }
                    } catch (Exception ex) {
                    }
                }
                break;
            } else {
                if (node.getName().equalsIgnoreCase("Error")) {
                    setAttribute(ATTRIndex_Success, false);
                    setAttribute(ATTRIndex_ErrorString, node.getText().trim());
                }
            }
        }
    }
}
