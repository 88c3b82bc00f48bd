package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;

import java.util.ArrayList;

/**
 * Storable row for one host adapter port. Each ATTRIndex constant below must have exactly one
 * matching entry in columns, which maps it to a stored column name.
 */
public class VirtualPort extends VirtualStorableObject {

    // Used when we show this table to the user
    public static final String STRINGName = "vmhba";

    /**
     * These index values are the keys used to read and write attributes. Keep each one unique and
     * paired with its StorableAttribute entry in columns.
     */
    public static final Integer ATTRIndex_WWName = 1;
    public static final Integer ATTRIndex_iSCSI = 2;
    public static final Integer ATTRIndex_iSCSIName = 3;
    public static final Integer ATTRIndex_Key = 4;
    /**
     * TransportType is saved under the column name "PortType", so the constant name and the stored
     * name differ.
     */
    public static final Integer ATTRIndex_TransportType = 5;
    public static final Integer ATTRIndex_IPAdress = 6;
    public static final Integer ATTRIndex_Device = 7;
    public static final Integer ATTRIndex_Host = 8;
    public static final Integer ATTRIndex_Manufacturer = 9;
    public static final Integer ATTRIndex_Model = 10;
    public static final Integer ATTRIndex_DriverVersion = 11;
    public static final Integer ATTRIndex_FirmwareVersion = 12;
    public static final Integer ATTRIndex_PortSpeed = 13;
    public static final Integer ATTRIndex_PortState = 14;
    public static final Integer ATTRIndex_SAS = 15;
    public static final Integer ATTRIndex_LoginTimeout = 16;
    public static final Integer ATTRIndex_DelayedAck = 17;
    public static final Integer ATTRIndex_IpAdressList = 18;

    /**
     * The host list is not a stored attribute. setHostList replaces the reference, and getHostList
     * hands back the live list, so callers share it.
     */
    private ArrayList<VirtualHost> hostList = new ArrayList<VirtualHost>();
    /**
     * Both port group lists are returned directly by their getters. Any mutation by a caller
     * changes this port's own state.
     */
    protected ArrayList<VirtualPortGroup> portgrpList = new ArrayList<VirtualPortGroup>(); // filled in later
    protected ArrayList<VirtualPortGroup> boundPortgrpList = new ArrayList<VirtualPortGroup>(); // filled in later

    public ArrayList<VirtualHost> getHostList() {
        return hostList;
    }

    public void setHostList(ArrayList<VirtualHost> list) {
        hostList = list;
    }

    /**
     * Get all port groups that are on this port
     */
    public ArrayList<VirtualPortGroup> getPortGroupList() {
        return portgrpList;
    }

    /**
     * Get only the bound port groups on this port
     */
    public ArrayList<VirtualPortGroup> getBoundPortGroupList() {
        return boundPortgrpList;
    }

    // ================================================================================================
    // Base functions to make the object behave like a storable object
    // these could probably be made into a single macro so that we don't have to
    // have the boilerplate all over
    // ================================================================================================
    public String getTableName() {
        // getTableName, getSQLTableName and getUserName all return the same name here.
        return STRINGName;
    }

    // Sometimes allow this to be slightly different then the getTableName()
    // value.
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

    // ================================================================================================

    static private final StorableAttribute[] columns = {
    // index, name, attribute type code
    new StorableAttribute(ATTRIndex_WWName, "WWName", 9)
    ,new StorableAttribute(ATTRIndex_iSCSI, "iSCSI", 1)
    ,new StorableAttribute(ATTRIndex_iSCSIName, "iSCSIName", 9)
    ,new StorableAttribute(ATTRIndex_Key, "Key", 9)
    ,new StorableAttribute(ATTRIndex_TransportType, "PortType", 9)
    ,new StorableAttribute(ATTRIndex_IPAdress, "IPAdress", 9)
    ,new StorableAttribute(ATTRIndex_Device, "Device", 9)
    ,new StorableAttribute(ATTRIndex_Host, "Host", 9)
    ,new StorableAttribute(ATTRIndex_Manufacturer, "Manufacturer", 9)
    ,new StorableAttribute(ATTRIndex_Model, "Model", 9)
    ,new StorableAttribute(ATTRIndex_DriverVersion, "DriverVersion", 9)
    ,new StorableAttribute(ATTRIndex_FirmwareVersion, "FirmwareVersion", 9)
    ,new StorableAttribute(ATTRIndex_PortSpeed, "PortSpeed", 2)
    ,new StorableAttribute(ATTRIndex_PortState, "PortState", 2)
    ,new StorableAttribute(ATTRIndex_SAS, "SAS", 1)
    ,new StorableAttribute(ATTRIndex_LoginTimeout, "iSCSILoginTimeout", 1)
    ,new StorableAttribute(ATTRIndex_DelayedAck, "DelayedAck", 14)
    ,new StorableAttribute(ATTRIndex_IpAdressList, "IPAdressList", 11) };
}
