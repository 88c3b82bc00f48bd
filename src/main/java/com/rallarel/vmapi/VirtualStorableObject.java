/*
 * Base type for the vmapi storable objects, holding two shared static maps and one helper. The
 * maps, filled once in static blocks, turn status color words and power state words into the int
 * codes declared beside them. The helper builds the string array of a property query: an optional
 * object name first, then every key of the given property map.
 */
package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableObject;
import com.rallarel.vmapi.vmware.VMWareProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic class that has all the nice code we need to load things out of the data store
 */
public abstract class VirtualStorableObject extends StorableObject {

    public static final int ManagedEntityStatus_Unknown = 0;
    public static final int ManagedEntityStatus_Okay = 1;
    public static final int ManagedEntityStatus_Degraded = 2;
    public static final int ManagedEntityStatus_Error = 3;
    /**
     * Looking up a color word that is not one of the four keys gives null, so callers must handle
     * that case.
     */
    protected static HashMap<String, Integer> managedEntityStatus = new HashMap<String, Integer>();
    static {
        managedEntityStatus.put("gray", ManagedEntityStatus_Unknown);
        managedEntityStatus.put("green", ManagedEntityStatus_Okay);
        managedEntityStatus.put("yellow", ManagedEntityStatus_Degraded);
        managedEntityStatus.put("red", ManagedEntityStatus_Error);
    }

    public static final int VirtualMachinePowerState_Suspended = 0;
    public static final int VirtualMachinePowerState_On = 1;
    public static final int VirtualMachinePowerState_Off = 2;
    public static final int VirtualMachinePowerState_Unknown = 3;
    /**
     * VirtualMachinePowerState_Unknown has no word mapped to it, so lookups return null rather
     * than that code.
     */
    protected static HashMap<String, Integer> virtualMachinePowerState = new HashMap<String, Integer>();
    static {
        virtualMachinePowerState.put("suspended", VirtualMachinePowerState_Suspended);
        virtualMachinePowerState.put("poweredOn", VirtualMachinePowerState_On);
        virtualMachinePowerState.put("poweredOff", VirtualMachinePowerState_Off);
    }

    /** 
     * Creates a string array that has the object name parameter (if given), followed by the property names
     */
    public static String[] createVmPropertyStrings(String vmwareObjectName, HashMap<String, VMWareProperty> propHash) {
        int i = 0;
        String[] retList = null;
        // A null name sizes the array to the map alone; a name with 3 properties gives 4 slots,
        // with the name in slot 0 and i starting at 1.
        if (vmwareObjectName == null) {
            retList = new String[propHash.size()];
        } else {
            retList = new String[propHash.size() + 1];
            retList[i++] = vmwareObjectName;
        }
        // Append each property name
        for (final Iterator<Map.Entry<String, VMWareProperty>> iter = propHash.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry<String, VMWareProperty> entry = iter.next();
            retList[i++] = entry.getKey();
        }
        return retList;
    }

}
