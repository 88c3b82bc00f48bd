/*
 * Models a server agent's operating system and capability data as a storable record, filed under
 * the one name "ossa" for its table, SQL table and user name. An instance is filled in one of two
 * ways. setFromService builds one object per non-blank input string through the inherited
 * setAttributes. parseFromXml maps named XML child nodes onto indexed attributes and rebuilds two
 * nested lists, one of FC HBA objects and one of best-practice objects. The ATTRIndex constants
 * link each value to an entry in the static columns array, which getColumns and getAttrColumns
 * both return.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.Util;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

/**
 * Scalar values live in the inherited attribute store, keyed by the ATTRIndex constants below. The
 * two lists are plain fields held outside that store, so they are not part of the columns array.
 */
public class OsEmServerAgent extends StorableObject {
    /**
     * One constant serves as the table name, the SQL table name and the user name, so changing it
     * changes all three at once.
     */
    public static final String STRINGName = "ossa";
    /**
     * Only the FcHbaList branch of parseFromXml fills this list. It is final and is cleared and
     * refilled in place rather than replaced.
     */
    private final ArrayList<OsServerFcHba> fcHbaList;
    /**
     * Only the BestPractices branch of parseFromXml fills this list, which is cleared and refilled
     * in place in the same way as fcHbaList.
     */
    private final ArrayList<OsBestPractice> bestPracticeList;

    @Override
    public String getTableName() {
        return STRINGName;
    }

    @Override
    public String getSQLTableName() {
        return STRINGName;
    }

    @Override
    public String getUserName() {
        return STRINGName;
    }

    /**
     * Returns the shared static array itself, so every instance sees the same column definitions.
     */
    public StorableAttribute[] getColumns() {
        return columns;
    }

    /**
     * Exposes the same array as getColumns for callers that have no instance to hand.
     */
    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    /**
     * Splits the stored HBA port text on commas, so "p1,p2" becomes two entries. parseFromXml
     * fills this attribute from the HbaPorts node.
     */
    public String[] getHbaList() {
        return Util.splitString(getAttributeString(ATTRIndex_HbaPortList), ',');
    }

    /**
     * Splits on commas like getHbaList. parseFromXml never sets this attribute, so its value can
     * only come from setAttributes or from another caller.
     */
    public String[] getIpAddressList() {
        return Util.splitString(getAttributeString(ATTRIndex_IpAddressList), ',');
    }

    /**
     * The lists start empty and three attributes get defaults: OsType is "Windows",
     * NumClusterNodes is 0 and IsCluster is the boolean false. Service strings or XML may later
     * overwrite them.
     */
    public OsEmServerAgent() {
        this.fcHbaList = new ArrayList<OsServerFcHba>();
        this.bestPracticeList = new ArrayList<OsBestPractice>();

        this.setAttribute(ATTRIndex_OsType, "Windows");
        this.setAttribute(ATTRIndex_NumClusterNodes, 0);
        this.setAttribute(ATTRIndex_IsCluster, false);
    }

    /**
     * Builds one object per input string, passing the raw string to setAttributes, and skips
     * strings that are empty or only whitespace. For example, {"a", "  ", "b"} yields two objects.
     * A null array, or a null element reaching trim, throws a NullPointerException.
     */
    public static ArrayList<OsEmServerAgent> setFromService(final String[] iInputStrs) {
        ArrayList<OsEmServerAgent> retObjects = new ArrayList<OsEmServerAgent>();

        for (int i = 0; i < iInputStrs.length; i++) {
            // The trim means a string of spaces counts as blank and produces no object.
            if (iInputStrs[i].trim().length() == 0)
                continue;

            OsEmServerAgent obj = new OsEmServerAgent();
            obj.setAttributes(iInputStrs[i]);
            retObjects.add(obj);
        }
        return retObjects;
    }

    /**
     * Matches each node's name against known tags ignoring case, so "hostname" and "HostName" both
     * set ATTRIndex_HostName. Unknown names are ignored. Text values are trimmed before they are
     * stored. A later node with the same name overwrites the earlier value.
     */
    public void parseFromXml(ArrayList<Node> iNodes) {
        for (Node n : iNodes) {
            // The try sits inside the loop, so a RuntimeException thrown while handling one node
            // skips only that node, and the remaining nodes are still processed.
            try {
                // Two flag styles exist. Earlier flags such as IsCluster and HasThinPro store 1
                // for any text except "false", so "no" or an empty text yields 1. The later flags,
                // SupportsTrim through MpioConfigured, store a boolean that is true only for
                // "true", so an empty text yields false. NumClusterNodes and RmsApiPort keep their
                // trimmed text as a string.
                if (n.getName().equalsIgnoreCase("ServicePack"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_ServicePack, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("OperatingSystem"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_OperatingSystem, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("Name"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_Name, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("OsType"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_OsType, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("Domain"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_Domain, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("IsCluster"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_IsCluster, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("HostName"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_HostName, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("ServerAgentVersion"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_AgentVersion, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("NumClusterNodes"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_NumClusterNodes, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("ClusterName"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_ClusterName, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("AvailableDrives"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_AvailableDrives, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("HasThinPro"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_HasThinPro, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("RunOwnThinPro"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_RunOwnThinPro, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("IsHyperV"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_IsHyperV, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("SupportVolumeCreate"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportVolumeCreate, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("SupportCheckMount"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportCheckMount, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("VdsVersion"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_VdsVersion, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("RmsVersion"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_RmsVersion, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("MpioVersion"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_MpioVersion, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("IscsiName"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_IscsiName, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("HbaPorts"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_HbaPortList, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("SupportRmsApi"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportRmsApi, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("RmsApiPort"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_RmsApiPort, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("IsNasServer"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_IsNasServer, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("NasServerVersion"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_NasServerVersion, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("NasServerIpmiIpAddress"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_NasServerIpmiIpAddress, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("FcHbaList")) {
                    // Clearing first makes a repeated FcHbaList node replace the earlier list
                    // rather than append to it. If an exception escapes while a child is being
                    // parsed, the outer catch leaves the list holding only the entries added
                    // before it.
                    fcHbaList.clear();
                    for (Node fcHbaNode : n.getChildNodes()) {
                        // Children with any other name are skipped, so the list size equals the
                        // number of FcHba children that parsed without throwing.
                        if (fcHbaNode.getName().equalsIgnoreCase("FcHba")) {
                            OsServerFcHba fcHba = new OsServerFcHba();
                            // The child's own children, not the FcHba node itself, are handed to
                            // the nested parser.
                            fcHba.parseFromXml(fcHbaNode.getChildNodes());
                            fcHbaList.add(fcHba);
                        }
                    }
                } else if (n.getName().equalsIgnoreCase("SupportClusterInfo"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportClusterInfo, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("EnableSharedVolumes"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_EnableSharedVolumes, n.getText().trim().equalsIgnoreCase("false") ? 0 : 1);
                else if (n.getName().equalsIgnoreCase("QuorumPath"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_QuorumPath, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("SharedVolumesRoot"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SharedVolumesRoot, n.getText().trim());
                else if (n.getName().equalsIgnoreCase("SupportsTrim"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportsTrim, n.getText().trim().equalsIgnoreCase("true"));
                else if (n.getName().equalsIgnoreCase("SupportsIscsi"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportsIscsi, n.getText().trim().equalsIgnoreCase("true"));
                else if (n.getName().equalsIgnoreCase("SupportsBestPractices"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_SupportsBestPractices, n.getText().trim().equalsIgnoreCase("true"));
                else if (n.getName().equalsIgnoreCase("MpioConfigured"))
                    this.setAttribute(OsEmServerAgent.ATTRIndex_MpioConfigured, n.getText().trim().equalsIgnoreCase("true"));
                else if (n.getName().equalsIgnoreCase("BestPractices")) {
                    // Follows the same clear-then-rebuild rule as the FcHbaList branch, including
                    // the chance of a partly filled list after an exception.
                    bestPracticeList.clear();
                    for (Node bestPracticeNode : n.getChildNodes()) {
                        // Only children named BestPractice, ignoring case, become entries. All
                        // other children are ignored.
                        if (bestPracticeNode.getName().equalsIgnoreCase("BestPractice")) {
                            OsBestPractice bestPractice = new OsBestPractice();
                            bestPractice.parseFromXml(bestPracticeNode.getChildNodes());
                            bestPracticeList.add(bestPractice);
                        }
                    }
                }

            } catch (RuntimeException ex) {
                // a malformed node is skipped
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller show up in this object, and a
     * later parseFromXml clears what the caller holds.
     */
    public ArrayList<OsServerFcHba> getFcHbaList() {
        return fcHbaList;
    }

    /**
     * Returns the live list, and the same sharing with callers applies as for getFcHbaList.
     */
    public ArrayList<OsBestPractice> getBestPracticeList() {
        return bestPracticeList;
    }

    /**
     * These are operation names kept as string constants. None of them is referenced inside this
     * class.
     */
    public static final String Method_Get = "Get";
    public static final String Method_GetBulk = "GetBulk";
    public static final String Method_Rescan = "Rescan";
    public static final String Method_CheckDirectory = "CheckDirectory";
    public static final String Method_Start = "Start";
    public static final String Method_Update = "Update";
    public static final String Method_GatherPhysicalDiskInformation = "GatherPhysicalDiskInformation";
    public static final String Method_GatherFreeExtents = "GatherFreeExtents";
    public static final String Method_RunFreePagesOnVolumes = "RunFreePagesOnVolumes";
    public static final String Method_GetFreeExtents = "GetFreeExtents";
    public static final String Method_Finish = "Finish";
    public static final String Method_Create = "Create";

    // Attributes and their index for the StorableAttribute. StorableAttribute should list all the field.
    // It is needed for querying as well as saving to database
    public final static Integer ATTRIndex_Name = 1;
    /**
     * The indices run from 1 to 40 without gaps, and each one appears exactly once in the columns
     * array. A new index needs a matching entry there.
     */
    public final static Integer ATTRIndex_HostName = 2;
    /**
     * OldAgent is never set in this class. LastUpdate, ClusterNodes, IpAddressList, RmsIsLicensed
     * and RmsLicenseDaysLeft are likewise never set here, so they only change through
     * setAttributes or other callers.
     */
    public final static Integer ATTRIndex_OldAgent = 3;

    public final static Integer ATTRIndex_AgentVersion = 4;
    /**
     * parseFromXml stores IsCluster as 0 or 1, while the constructor stores the boolean false, so
     * the stored type depends on whether XML supplied the value.
     */
    public final static Integer ATTRIndex_IsCluster = 5;
    public final static Integer ATTRIndex_OsType = 6;
    public final static Integer ATTRIndex_OperatingSystem = 7;
    public final static Integer ATTRIndex_ServicePack = 8;
    public final static Integer ATTRIndex_Domain = 9;
    public final static Integer ATTRIndex_ClusterName = 10;
    /**
     * The constructor sets this to the integer 0, while the NumClusterNodes XML branch stores the
     * trimmed text instead.
     */
    public final static Integer ATTRIndex_NumClusterNodes = 11;
    public final static Integer ATTRIndex_LastUpdate = 12;
    public final static Integer ATTRIndex_HasThinPro = 13;
    public final static Integer ATTRIndex_ClusterNodes = 14;
    public final static Integer ATTRIndex_VdsVersion = 15;
    public final static Integer ATTRIndex_RmsVersion = 16;
    public final static Integer ATTRIndex_MpioVersion = 17;
    public final static Integer ATTRIndex_RunOwnThinPro = 18;
    public final static Integer ATTRIndex_IsHyperV = 19;
    public final static Integer ATTRIndex_SupportVolumeCreate = 20;
    public final static Integer ATTRIndex_AvailableDrives = 21;
    public final static Integer ATTRIndex_IscsiName = 22;
    public final static Integer ATTRIndex_HbaPortList = 23;
    public final static Integer ATTRIndex_IpAddressList = 24;
    public final static Integer ATTRIndex_SupportCheckMount = 25;
    public final static Integer ATTRIndex_SupportRmsApi = 26;
    public final static Integer ATTRIndex_RmsApiPort = 27;
    public final static Integer ATTRIndex_IsNasServer = 28;
    public final static Integer ATTRIndex_NasServerVersion = 29;
    public final static Integer ATTRIndex_NasServerIpmiIpAddress = 30;
    public final static Integer ATTRIndex_RmsIsLicensed = 31;
    public final static Integer ATTRIndex_RmsLicenseDaysLeft = 32;
    public final static Integer ATTRIndex_SupportClusterInfo = 33;
    public final static Integer ATTRIndex_EnableSharedVolumes = 34;
    public final static Integer ATTRIndex_QuorumPath = 35;
    public final static Integer ATTRIndex_SharedVolumesRoot = 36;
    /**
     * This index and the three after it receive booleans from parseFromXml, unlike the 0/1 flags
     * with lower indices.
     */
    public final static Integer ATTRIndex_SupportsTrim = 37;
    public final static Integer ATTRIndex_SupportsIscsi = 38;
    public final static Integer ATTRIndex_SupportsBestPractices = 39;
    public final static Integer ATTRIndex_MpioConfigured = 40;

    /**
     * Array order is not index order. HostName (index 2) sits at position 0 and Name (index 1) at
     * position 7, and the trailing numbers in comments mark positions. Two column names differ
     * from their constants: ATTRIndex_HbaPortList maps to "HbaList" and ATTRIndex_IpAddressList
     * maps to "IpAddress".
     */
    private static final StorableAttribute columns[] = new StorableAttribute[]{

        new StorableAttribute(ATTRIndex_HostName, "HostName", 9), // 0
        new StorableAttribute(ATTRIndex_OldAgent, "OldAgent", 2),
        new StorableAttribute(ATTRIndex_AgentVersion, "AgentVersion", 9),
        new StorableAttribute(ATTRIndex_IsCluster, "IsCluster", 2),
        new StorableAttribute(ATTRIndex_OsType, "OsType", 9), // 4
        new StorableAttribute(ATTRIndex_OperatingSystem, "OperatingSystem", 9), // 5
        new StorableAttribute(ATTRIndex_ServicePack, "ServicePack", 9), // 6

        new StorableAttribute(ATTRIndex_Name, "Name", 9),
        new StorableAttribute(ATTRIndex_Domain, "Domain", 9),
        new StorableAttribute(ATTRIndex_ClusterName, "ClusterName", 9),
        new StorableAttribute(ATTRIndex_NumClusterNodes, "NumClusterNodes", 2),
        new StorableAttribute(ATTRIndex_LastUpdate, "LastUpdate", 13),
        new StorableAttribute(ATTRIndex_HasThinPro, "HasThinPro", 2),
        new StorableAttribute(ATTRIndex_ClusterNodes, "ClusterNodes", 9),
        new StorableAttribute(ATTRIndex_VdsVersion, "VdsVersion", 9),
        new StorableAttribute(ATTRIndex_RmsVersion, "RmsVersion", 9),
        new StorableAttribute(ATTRIndex_MpioVersion, "MpioVersion", 9),
        new StorableAttribute(ATTRIndex_RunOwnThinPro, "RunOwnThinPro", 2),
        new StorableAttribute(ATTRIndex_IsHyperV, "IsHyperV", 2),
        new StorableAttribute(ATTRIndex_SupportVolumeCreate, "SupportVolumeCreate", 2),
        new StorableAttribute(ATTRIndex_AvailableDrives, "AvailableDrives", 9),
        new StorableAttribute(ATTRIndex_IscsiName, "IscsiName", 10),
        new StorableAttribute(ATTRIndex_HbaPortList, "HbaList", 10),
        new StorableAttribute(ATTRIndex_IpAddressList, "IpAddress", 10),
        new StorableAttribute(ATTRIndex_SupportCheckMount, "SupportCheckMount", 2),
        new StorableAttribute(ATTRIndex_SupportRmsApi, "SupportRmsApi", 2),
        new StorableAttribute(ATTRIndex_RmsApiPort, "RmsApiPort", 2),
        new StorableAttribute(ATTRIndex_IsNasServer, "IsNasServer", 2),
        new StorableAttribute(ATTRIndex_NasServerVersion, "NasServerVersion", 8),
        new StorableAttribute(ATTRIndex_NasServerIpmiIpAddress, "NasServerIpmiIpAddress", 7),
        new StorableAttribute(ATTRIndex_RmsIsLicensed, "RmsIsLicensed", 2),
        new StorableAttribute(ATTRIndex_RmsLicenseDaysLeft, "RmsLicenseDaysLeft", 2),
        new StorableAttribute(ATTRIndex_SupportClusterInfo, "SupportClusterInfo", 2),
        new StorableAttribute(ATTRIndex_EnableSharedVolumes, "EnableSharedVolumes", 2),
        new StorableAttribute(ATTRIndex_QuorumPath, "QuorumPath", 10),
        new StorableAttribute(ATTRIndex_SharedVolumesRoot, "SharedVolumesRoot", 10),
        new StorableAttribute(ATTRIndex_SupportsTrim, "SupportsTrim", 2),
        new StorableAttribute(ATTRIndex_SupportsIscsi, "SupportsIscsi", 2),
        new StorableAttribute(ATTRIndex_SupportsBestPractices, "SupportsBestPractices", 2),
        new StorableAttribute(ATTRIndex_MpioConfigured, "MpioConfigured", 2)
    };
}
