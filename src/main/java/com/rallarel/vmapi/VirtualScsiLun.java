package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.serveragentapi.OsMpioPath;

import java.util.ArrayList;

/**
 * Storable row for one SCSI LUN. The MPIO path list is kept serialized inside a single attribute.
 */
public class VirtualScsiLun extends VirtualStorableObject {

    // Used when we show this table to the user
    public static final String STRINGName = "vmwds";

    // ==================================================================================
    // StorableObject specific implementations
    // ==================================================================================

    // Attribute index codes
    // ALWAYS ADD ON AT THE END!
    // vmware fields not defined: LunUnit, PathPolicy
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_UUID = 2; // maybe make a uuid object sometime
    public static final Integer ATTRIndex_Vendor = 3;
    public static final Integer ATTRIndex_Key = 4;
    public static final Integer ATTRIndex_Model = 5;
    public static final Integer ATTRIndex_DevicePath = 6;
    public static final Integer ATTRIndex_MpioPolicy = 7;
    /**
     * Private so that the path list is only read and written through getMpioPathsList and
     * setMpioPathsList, which handle the saved-string format.
     */
    private static final Integer ATTRIndex_MpioPathsList = 8;
    public static final Integer ATTRIndex_Host = 9;

    // ================================================================================================
    // Base functions to make the object behave like a storable object
    // these could probably be made into a single macro so that we don't have to
    // have the boilerplate all over
    // ================================================================================================
    public String getTableName() {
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

    // ================================================================================================

    static private final StorableAttribute[] columns = {
    // index, name, attribute type code
    new StorableAttribute(ATTRIndex_Name, "Name", 9)
    ,new StorableAttribute(ATTRIndex_UUID, "UUID", 9) // should be a UUID type
    ,new StorableAttribute(ATTRIndex_Vendor, "Vendor", 9)
    ,new StorableAttribute(ATTRIndex_Key, "Key", 9)
    ,new StorableAttribute(ATTRIndex_Model, "Model", 9)
    ,new StorableAttribute(ATTRIndex_DevicePath, "DevicePath", 9)
    ,new StorableAttribute(ATTRIndex_MpioPolicy, "MpioPolicy", 9)
    ,new StorableAttribute(ATTRIndex_MpioPathsList, "MpioPathsList", 11)
    ,new StorableAttribute(ATTRIndex_Host, "Host", 11) };

    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    public StorableAttribute[] getColumns() {
        return columns;
    }

    /**
     * Rebuilt from the stored string with the default split characters. Edits to the returned list
     * are only kept once it is passed to setMpioPathsList.
     */
    public ArrayList<OsMpioPath> getMpioPathsList() {
        return StorableObject.parseArrayFromSavedString(OsMpioPath.class,
                this.getAttributeString(ATTRIndex_MpioPathsList));
    }

    /**
     * Serializes the whole list into the attribute, replacing whatever was stored before.
     */
    public void setMpioPathsList(ArrayList<OsMpioPath> value) {
        StorableObject.toSavedListStr(this, ATTRIndex_MpioPathsList, value);
    }
}
