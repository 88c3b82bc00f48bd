package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;

/**
 * Storable row for a network port group. Two groups count as equal when their network labels
 * match.
 */
public class VirtualPortGroup extends VirtualStorableObject {

    // Used when we show this table to the user
    public static final String STRINGName = "portgroup";

    public static final Integer ATTRIndex_MTUSize = 1;
    /**
     * PortName is saved under the column name "NetworkLabel".
     */
    public static final Integer ATTRIndex_PortName = 2;
    public static final Integer ATTRIndex_PortKey = 3;
    public static final Integer ATTRIndex_ActiveAdapters = 4;
    public static final Integer ATTRIndex_StandbyAdapters = 5;
    public static final Integer ATTRIndex_UnusedAdapter = 6;
    public static final Integer ATTRIndex_IpAddress = 7;
    public static final Integer ATTRIndex_IpV6Adress = 8;
    public static final Integer ATTRIndex_VnicDevice = 9;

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

    // ================================================================================================

    static private final StorableAttribute[] columns = {
    // index, name, attribute type code
    new StorableAttribute(ATTRIndex_MTUSize, "MTUSize", 1)
    ,new StorableAttribute(ATTRIndex_PortName, "NetworkLabel", 9)
    ,new StorableAttribute(ATTRIndex_PortKey, "PortGroupKey", 9)
    ,new StorableAttribute(ATTRIndex_ActiveAdapters, "ActiveAdapters", 1)
    ,new StorableAttribute(ATTRIndex_StandbyAdapters, "StandByAdapters", 1)
    ,new StorableAttribute(ATTRIndex_UnusedAdapter, "UnusedAdapters", 1)
    ,new StorableAttribute(ATTRIndex_IpAddress, "IpAdress", 11)
    ,new StorableAttribute(ATTRIndex_IpV6Adress, "IpV6Adress", 11)
    ,new StorableAttribute(ATTRIndex_VnicDevice, "VnicDevice", 11) };

    public StorableAttribute[] getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return getAttributeString(ATTRIndex_PortName) + "-" + getAttributeString(ATTRIndex_IpAddress);
    }

    /**
     * Only the PortName attribute is compared. Two groups with the same label but different
     * addresses are equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean isSame = false;
        // Subclass instances also pass this check.
        if (object != null && object instanceof VirtualPortGroup) {
            final String vpgName = ((VirtualPortGroup) object).getAttributeString(ATTRIndex_PortName);
            if (getAttributeString(ATTRIndex_PortName).equals(vpgName)) {
                isSame = true;
            }
        }
        return isSame;
    }

    @Override
    public int hashCode() {
        return getAttributeString(ATTRIndex_PortName).hashCode();
    }
}
