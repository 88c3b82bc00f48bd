/*
 * Describes how one VMware property lands on a storable object: which attribute index it fills
 * and, optionally, a table that turns string values into integers with a fallback default. The
 * static setAttribute looks up the descriptor by property name in a map the caller supplies. It
 * then writes the raw string, the mapped integer or the default.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualStorableObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VMWareProperty {
    private final Integer storableAttr;
    private final HashMap<String, Integer> attrValues;
    
    /**
     * Used only when a value table exists and the incoming string is not in it.
     */
    private int defaultVal =0;
    
    public VMWareProperty(Integer store){
        // With no value table, setAttribute stores the property's string value unchanged.
        this(store, null, 0);
    }
    
    public VMWareProperty(Integer store, HashMap<String, Integer> hash){
        this(store, hash, 0);
    }
    
    public VMWareProperty(Integer store, HashMap<String, Integer> hash, int defval){
        this.storableAttr= store;
        this.attrValues = hash;
        this.defaultVal = defval;
    }
    
    public static void setAttribute(HashMap<String, VMWareProperty> propHash, VirtualStorableObject object, String vmProp, String vmValue) {
        // A property name missing from propHash is ignored, and the object is left untouched.
        VMWareProperty vmAttr = propHash.get(vmProp);
        if (vmAttr == null){
            return;
        }
        if (vmAttr.attrValues == null){
            object.setAttribute(vmAttr.storableAttr, vmValue);
        }else{
            // With the table {"a"→1} and default 0, the value "a" stores 1 and any other value
            // stores 0. A null vmValue also finds no entry and stores the default.
            Integer intVal = vmAttr.attrValues.get(vmValue);
            if (intVal == null){
                object.setAttribute(vmAttr.storableAttr, vmAttr.defaultVal);
            }else{
                object.setAttribute(vmAttr.storableAttr, intVal.intValue());
            }
        }
    }

    @Override
    public String toString() {
        if (this.attrValues == null){
            return OsMessageCatalog.getMessage("OS_VMWarePropertyIsNull");
        }
        // Builds the catalog header text, then appends " [key: value]" for each table entry in the
        // HashMap's unspecified iteration order.
        StringBuilder builder = new StringBuilder(OsMessageCatalog.getMessage("OS_VmwarePropertyHashSize", this.attrValues.size()));
        for(Iterator<Map.Entry<String, Integer>> iter = this.attrValues.entrySet().iterator(); iter.hasNext(); ){
           Map.Entry<String, Integer> entry = iter.next();
           builder.append(" ["+ entry.getKey() + ": " + entry.getValue() + "]");
        }
        return builder.toString();
    }
}
