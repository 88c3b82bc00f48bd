package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.util.blowfish.BlowfishUtil;

import java.util.ArrayList;

/**
 * Storable row for a virtualization server connection. The password attribute always holds the
 * encrypted form.
 */
public class VirtualServerConnection extends VirtualStorableObject {

    // Used when we show this table to the user
    public static final String STRINGName = "vmwsc";

    private static final String passwKey = "BLOWFISH_KEY_PLACEHOLDER";
    /**
     * A single static cipher is shared by every instance. All stored passwords are encrypted with
     * this key, so changing it makes existing stored passwords undecryptable.
     */
    private static BlowfishUtil blowfish = new BlowfishUtil(passwKey);

    // ==================================================================================
    // StorableObject specific implementations
    // ==================================================================================

    // Attribute index codes
    // ALWAYS ADD ON AT THE END!
    public static final Integer ATTRIndex_HostName = 1;
    public static final Integer ATTRIndex_UserName = 2;
    public static final Integer ATTRIndex_Password = 3;
    public static final Integer ATTRIndex_UseHttps = 4;
    public static final Integer ATTRIndex_Url = 5;
    public static final Integer ATTRIndex_AppName = 6;
    public static final Integer ATTRIndex_AppVersion = 7;
    /**
     * Spelled to match the stored column "MulitHost". Renaming the column string would change what
     * is saved.
     */
    public static final Integer ATTRIndex_MulitHost = 8;
    public static final Integer ATTRIndex_Vendor = 9;
    public static final Integer ATTRIndex_OsType = 10;
    public static final Integer ATTRIndex_ProvisioningSupported = 11;

    /** 
     * Returns the unencrypted password
     */
    public String getPassword() {
        final String encrypted = getAttributeString(ATTRIndex_Password);
        // An empty stored value returns "" without decrypting. This mirrors setPassword, which
        // stores "" for an empty password.
        if (encrypted.length() == 0) {
            return "";
        } else {
            return blowfish.decryptString(encrypted);
        }
    }

    /**
     * Takes unencrypted password and stores encrypted password
     */
    public void setPassword(String newPassword) {
        // An empty password is stored as "" rather than encrypted. A null argument throws
        // NullPointerException on length().
        this.setAttribute(ATTRIndex_Password,
                newPassword.length() == 0 ? "" : blowfish.encryptString(newPassword));
    }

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
    new StorableAttribute(ATTRIndex_HostName, "HostName", 9)
    ,new StorableAttribute(ATTRIndex_UserName, "UserName", 9)
    ,new StorableAttribute(ATTRIndex_Password, "Password", 9)
    ,new StorableAttribute(ATTRIndex_UseHttps, "UseHttps", 2)
    ,new StorableAttribute(ATTRIndex_Url, "Url", 9)
    ,new StorableAttribute(ATTRIndex_AppName, "AppName", 9)
    ,new StorableAttribute(ATTRIndex_AppVersion, "AppVersion", 9)
    ,new StorableAttribute(ATTRIndex_MulitHost, "MulitHost", 2)
    ,new StorableAttribute(ATTRIndex_Vendor, "Vendor", 9)
    ,new StorableAttribute(ATTRIndex_OsType, "OsType", 9)
    ,new StorableAttribute(ATTRIndex_ProvisioningSupported, "ProvisioningSupported", 2)

    };

    public StorableAttribute[] getColumns() {
        return columns;
    }

    protected static StorableAttribute[] getAttrColumns() {
        return columns;
    }

    /**
     * Builds connection objects from the service's input strings, skipping blank entries
     */
    public static ArrayList<VirtualServerConnection> setFromService(String[] iInputStrs) {
        // Blank or whitespace-only entries are skipped, so {"a", " ", ""} yields one object. A
        // null array or null element throws NullPointerException.
        final ArrayList<VirtualServerConnection> retObjects = new ArrayList<VirtualServerConnection>();
        for (int i = 0; i < iInputStrs.length; i++) {
            if (iInputStrs[i].trim().length() == 0) {
                continue;
            }
            final VirtualServerConnection obj = new VirtualServerConnection();
            // Each remaining string is parsed into this new object's attributes.
            obj.setAttributes(iInputStrs[i]);
            retObjects.add(obj);
        }
        return retObjects;
    }

}
