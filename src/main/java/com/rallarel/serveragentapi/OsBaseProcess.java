/*
 * Represents the progress of a long-running process on the server agent: its state, its name, two
 * message lines with ids and parameters, and two pairs of current and total progress counters. The
 * columns array binds each ATTRIndex number to the matching ATTRIBUTE name, and getColumns and the
 * static getAttrColumns both return that same array. parseFromXml walks a flat list of parsed
 * nodes and copies the trimmed text of each recognised element into the attribute of the same
 * name.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsBaseProcess extends StorableObject {

    /**
     * Numbered process states, from 1 for not yet started to 4 for ended in error.
     */
    public static final int
            STATE_NotStarted = 1,
            STATE_Running = 2,
            STATE_Finished = 3,
            STATE_Errored = 4;


    /**
     * Attribute indexes 1 to 14, each used once in the columns array; parseFromXml sets every one
     * of them except StateStr.
     */
    public final static Integer
            ATTRIndex_Index = 1,
            ATTRIndex_State = 2,
            ATTRIndex_StateStr = 3,
            ATTRIndex_ProcessName = 4,
            ATTRIndex_Message = 5,
            ATTRIndex_Message2 = 6,
            ATTRIndex_CurrentProgress = 7,
            ATTRIndex_TotalProgress = 8,
            ATTRIndex_CurrentProgress2 = 9,
            ATTRIndex_TotalProgress2 = 10,
            ATTRIndex_MessageId = 11,
            ATTRIndex_Message2Id = 12,
            ATTRIndex_MessageParams = 13,
            ATTRIndex_Message2Params = 14;


    public final static String
            ATTRIBUTEIndex = "Index",
            ATTRIBUTEState = "State",
            ATTRIBUTEStateStr = "StateStr",
            ATTRIBUTEProcessName = "ProcessName",
            ATTRIBUTEMessage = "Message",
            ATTRIBUTEMessage2 = "Message2",
            ATTRIBUTECurrentProgress = "CurrentProgress",
            ATTRIBUTETotalProgress = "TotalProgress",
            ATTRIBUTECurrentProgress2 = "CurrentProgress2",
            ATTRIBUTETotalProgress2 = "TotalProgress2",
            ATTRIBUTEMessageId = "MessageId",
            ATTRIBUTEMessage2Id = "Message2Id",
            ATTRIBUTEMessageParams = "MessageParams",
            ATTRIBUTEMessage2Params = "Message2Params";


    public String getTableName() {
        return "OsBaseProcess";
    }

    public String getSQLTableName() {
        return "OsBaseProcess";
    }


    public StorableAttribute[] getColumns() {
        return columns;
    }

    /**
     * A single array shared by every instance and returned by both getColumns and getAttrColumns,
     * so a change to one of its elements is seen through both.
     */
    private static final StorableAttribute[] columns =
            {
                    new StorableAttribute(ATTRIndex_Index, ATTRIBUTEIndex, 4),
                    new StorableAttribute(ATTRIndex_State, ATTRIBUTEState, 2),
                    new StorableAttribute(ATTRIndex_StateStr, ATTRIBUTEStateStr, 9),
                    new StorableAttribute(ATTRIndex_ProcessName, ATTRIBUTEProcessName, 9),
                    new StorableAttribute(ATTRIndex_Message, ATTRIBUTEMessage, 9),
                    new StorableAttribute(ATTRIndex_Message2, ATTRIBUTEMessage2, 9),
                    new StorableAttribute(ATTRIndex_CurrentProgress, ATTRIBUTECurrentProgress, 2),
                    new StorableAttribute(ATTRIndex_TotalProgress, ATTRIBUTETotalProgress, 2),
                    new StorableAttribute(ATTRIndex_CurrentProgress2, ATTRIBUTECurrentProgress2, 2),
                    new StorableAttribute(ATTRIndex_TotalProgress2, ATTRIBUTETotalProgress2, 2),
                    new StorableAttribute(ATTRIndex_MessageId, ATTRIBUTEMessageId, 9),
                    new StorableAttribute(ATTRIndex_Message2Id, ATTRIBUTEMessage2Id, 9),
                    new StorableAttribute(ATTRIndex_MessageParams, ATTRIBUTEMessageParams, 9),
                    new StorableAttribute(ATTRIndex_Message2Params, ATTRIBUTEMessage2Params, 9),
            };

    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    /**
     * Element names are compared without regard to case. Each branch ends with continue, so a node
     * is written to at most one attribute. Every value, numeric ones included, is passed on as
     * trimmed text. Nodes with other names, StateStr among them, are skipped, and a repeated
     * element overwrites the earlier value.
     */
    public void parseFromXml(ArrayList<Node> nodeList) {

        for (Node node : nodeList) {
            // Any exception raised while reading one node is caught inside the loop, so that node
            // is dropped and the remaining nodes are still processed.
            try {
                if (node.getName().equalsIgnoreCase("Index")) {
                    setAttribute(ATTRIndex_Index, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("State")) {
                    setAttribute(ATTRIndex_State, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("CurrentProgress")) {
                    setAttribute(ATTRIndex_CurrentProgress, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("CurrentProgress2")) {
                    setAttribute(ATTRIndex_CurrentProgress2, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("TotalProgress")) {
                    setAttribute(ATTRIndex_TotalProgress, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("TotalProgress2")) {
                    setAttribute(ATTRIndex_TotalProgress2, node.getText().trim());
                    continue;
                }
                // Message and Message2 each need an exact name match, so testing Message2 first
                // does not shadow Message or the reverse.
                if (node.getName().equalsIgnoreCase("Message2")) {
                    setAttribute(ATTRIndex_Message2, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("Message")) {
                    setAttribute(ATTRIndex_Message, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("ProcessName")) {
                    setAttribute(ATTRIndex_ProcessName, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("MessageId")) {
                    setAttribute(ATTRIndex_MessageId, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("Message2Id")) {
                    setAttribute(ATTRIndex_Message2Id, node.getText().trim());
                    continue;
                }
                if (node.getName().equalsIgnoreCase("MessageParams")) {
                    setAttribute(ATTRIndex_MessageParams, node.getText().trim());
                    continue;
                }
                // The last test needs no continue because nothing follows it in the loop body.
                if (node.getName().equalsIgnoreCase("Message2Params")) {
                    setAttribute(ATTRIndex_Message2Params, node.getText().trim());
                }
            } catch (Exception ex) {
            }
        }
    }
}
