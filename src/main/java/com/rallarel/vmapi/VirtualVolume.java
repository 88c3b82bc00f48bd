package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;

import java.util.ArrayList;

/**
 * Volume representation
 */
public class VirtualVolume extends VirtualStorableObject {

    // Used when we show this table to the user
    public static final String STRINGName = "vmwds";

    // ==================================================================================
    // StorableObject specific implementations
    // ==================================================================================

    // Attribute index codes
    // ALWAYS ADD ON AT THE END!
    public static final Integer ATTRIndex_Name = 1;
    /**
     * Attributes are stored by index, so new indexes go after 12 and existing ones are never
     * renumbered.
     */
    public static final Integer ATTRIndex_Url = 2;
    public static final Integer ATTRIndex_TotalSpace = 3;
    public static final Integer ATTRIndex_FreeSpace = 4;
    public static final Integer ATTRIndex_Type = 5;
    public static final Integer ATTRIndex_DiskName = 6;
    public static final Integer ATTRIndex_SerialNumber = 7;
    public static final Integer ATTRIndex_IsRawDevice = 8;
    public static final Integer ATTRIndex_UUID = 9;
    /**
     * Private so that the LUN list is only accessed through getLunList, setLunList and addLun,
     * which apply this class's split characters.
     */
    private static final Integer ATTRIndex_ScsiLunList = 10;
    public static final Integer ATTRIndex_MpioPolicy = 11;
    public static final Integer ATTRIndex_OperStatus = 12;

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

    static private final StorableAttribute[] columns =
            {
                    // index, name, attribute type code
                    new StorableAttribute(ATTRIndex_Name, "Name", 9), new StorableAttribute(
                            ATTRIndex_Url, "Url", 9), new StorableAttribute(
                            ATTRIndex_TotalSpace, "TotalSpace", 4), new StorableAttribute(
                            ATTRIndex_FreeSpace, "FreeSpace", 4), new StorableAttribute(
                            ATTRIndex_Type, "Type", 9), new StorableAttribute(
                            ATTRIndex_DiskName, "DiskName", 9), new StorableAttribute(
                            ATTRIndex_SerialNumber, "SerialNumber", 9), new StorableAttribute(
                            ATTRIndex_IsRawDevice, "IsRawDevice", 2),

                    new StorableAttribute(ATTRIndex_UUID, "UUID", 9)/* should really be a UID type */, new StorableAttribute(
                            ATTRIndex_ScsiLunList, "ScsiLunList", 11), // list
                    new StorableAttribute(ATTRIndex_MpioPolicy, "MpioPolicy", 9), // string
                    new StorableAttribute(ATTRIndex_OperStatus, "OperStatus", 2) };

    // ==================================================================================
    // DataStore misc functions
    // ==================================================================================
    /** 
     * @return true if the given DiskName matches a disk name stored in this volume	
     */
    public boolean containsDiskName(String disk) {
        // DiskName can hold several names, which getAttributeStringArray splits. Matching is
        // case-insensitive.
        final String[] splits = getAttributeStringArray(ATTRIndex_DiskName);
        for (final String diskName : splits) {
            if (diskName.equalsIgnoreCase(disk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the stored SCSI lun list using this class's split characters
     * @return the lun list, never null
     */
    public ArrayList<VirtualScsiLun> getLunList() {
        // Must use the same four split values as setLunList, or the saved list will not parse
        // back. These differ from the defaults used inside each VirtualScsiLun's own saved string,
        // so the nested data does not clash.
        ArrayList<VirtualScsiLun> lunList =
                StorableObject.parseArrayFromSavedString(VirtualScsiLun.class,
                        this.getAttributeString(ATTRIndex_ScsiLunList),
                        saveSplit,
                        saveSplitReplace,
                        saveSplit2,
                        saveSplit2Replace);
        // A null result is replaced by an empty list, so callers can add to it without a null
        // check.
        if (lunList == null) {
            lunList = new ArrayList<VirtualScsiLun>();
        }
        return lunList;
    }

    /**
     * Serializes the whole list with this class's split characters, replacing the previous value.
     */
    public void setLunList(ArrayList<VirtualScsiLun> value) {
        StorableObject.toSavedListStr(this, ATTRIndex_ScsiLunList, value,
                saveSplit,
                saveSplitReplace,
                saveSplit2,
                saveSplit2Replace);
    }

    /**
     * Read-modify-write: the full list is parsed, appended to and reserialized on every call.
     * Duplicates are not checked, so adding the same LUN twice stores it twice.
     */
    public void addLun(VirtualScsiLun lun) {
        final ArrayList<VirtualScsiLun> list = getLunList();
        list.add(lun);
        setLunList(list);
    }

    // ==================================================================================
    // Split characters for the stored lun list
    // ==================================================================================

    protected static final char saveSplit = '+';
    /**
     * Separators for the nested LUN list, each paired with a replacement string. Changing any of
     * these four values makes previously saved LUN lists unreadable.
     */
    protected static final char saveSplit2 = '=';
    protected static final String saveSplitReplace = "-pl-";
    protected static final String saveSplit2Replace = "-peq-";

    // ==================================================================================
    // Helper methods specific just to us
    // ==================================================================================

    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    public StorableAttribute[] getColumns() {
        return columns;
    }

    /**
     * Stores the volumes in the given attribute as saved strings joined by ';'
     */
    public static void setDataStoreList(StorableObject object, Integer attrIndex, ArrayList<VirtualVolume> list) {
        // Volumes are joined with ';'. Three volumes give "a;b;c", and an empty list stores "".
        final StringBuilder retStr = new StringBuilder();
        for (final VirtualVolume obj : list) {
            // The separator only goes before the second and later entries, so there is never a
            // leading or trailing ';'.
            if (retStr.length() > 0) {
                retStr.append(';');
            }
            retStr.append(obj.toSavedString());
        }
        object.setAttribute(attrIndex, retStr.toString());
    }

    /**
     * Reads back the format written by setDataStoreList, using the default parse.
     */
    public static ArrayList<VirtualVolume> getDataStoreList(StorableObject object, Integer attrIndex) {
        return StorableObject.parseArrayFromSavedString(VirtualVolume.class,
                object.getAttributeString(attrIndex));
    }

}
