/*
 * Holds one operating-system volume as a storable record, with sixteen attribute indexes, a column
 * table that maps each index to a stored name, and one table name returned by all three name
 * methods. Records are filled either from service strings through setFromService or from XML nodes
 * through parseFromXml. parseFromXml converts sizes to megabytes and works out used space only
 * after all nodes are read. Serial numbers are kept as one comma-separated string and split on
 * demand, and the multipath list is packed into its own attribute string.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.Util;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsVolume extends StorableObject{

	public static final String STRINGName = "savol"; // s,a,vol
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_SerialNumber = 2;
    public static final Integer ATTRIndex_Label = 3;
    public static final Integer ATTRIndex_TotalSpace = 4;
    public static final Integer ATTRIndex_FreeSpace = 5;
    public static final Integer ATTRIndex_UsedSpace = 6;
    public static final Integer ATTRIndex_LastUpdate = 7;
    public static final Integer ATTRIndex_Multipath = 8;
    public static final Integer ATTRIndex_IsVmWare = 9;
    public static final Integer ATTRIndex_SupportFreeSpace = 10;
    public static final Integer ATTRIndex_InterfaceType = 11;
    public static final Integer ATTRIndex_VirtualType = 12;
    public static final Integer ATTRIndex_DeviceId = 13;
    /**
     * Private, so MpioPathsList is reached only through getMpioPathsList and setMpioPathsList,
     * which pack and unpack the OsMpioPath list held in this attribute.
     */
    private static final Integer ATTRIndex_MpioPathsList = 14;
    public static final Integer ATTRIndex_FromVhd = 15;
    public static final Integer ATTRIndex_ClusterID = 16;
             
     
    private static final StorableAttribute[] columns = 
    {
    	new StorableAttribute(ATTRIndex_Name, "Name", 10),
    	new StorableAttribute(ATTRIndex_Label, "Label", 10),
        new StorableAttribute(ATTRIndex_SerialNumber, "SerialNumber", 10),
        new StorableAttribute(ATTRIndex_TotalSpace, "TotalSpace", 4),
        new StorableAttribute(ATTRIndex_FreeSpace, "FreeSpace", 4),
        new StorableAttribute(ATTRIndex_UsedSpace, "UsedSpace", 4),
        new StorableAttribute(ATTRIndex_LastUpdate, "LastUpdate", 13),
        new StorableAttribute(ATTRIndex_Multipath, "Multipath", 7),
        new StorableAttribute(ATTRIndex_IsVmWare, "IsVmWare", 2),
        new StorableAttribute(ATTRIndex_SupportFreeSpace, "SupportFreeSpace", 2),
        new StorableAttribute(ATTRIndex_InterfaceType, "InterfaceType", 9),
        new StorableAttribute(ATTRIndex_VirtualType, "VirtualType", 9),
        new StorableAttribute(ATTRIndex_DeviceId, "DeviceId", 10),
        new StorableAttribute(ATTRIndex_MpioPathsList, "MpioPathsList", 11),
        new StorableAttribute(ATTRIndex_FromVhd, "FromVhd", 2),
        new StorableAttribute(ATTRIndex_ClusterID, "ClusterID", 4),
    };
      
    public OsVolume()
    {
    	// Free-space support starts as true. parseFromXml turns it off only when an IsVmWare node
    	// reads true, and nothing in this class turns it back on.
    	setAttribute(ATTRIndex_SupportFreeSpace, true);
    }
	
    @Override
	public String getTableName()
    {
        return STRINGName;
    }
    
    public String getSQLTableName()
    {
        return STRINGName;
    }

    @Override
	public String getUserName()
    {
        return STRINGName;
    }
    
    @Override
	public StorableAttribute[] getColumns()
    {
        return columns;
    }
    
    protected static StorableAttribute[] getAttrColumns()
    {
        return columns;
    }
    
    /**
     * Builds one volume for each non-blank input string and hands the whole string to the
     * inherited setAttributes. Blank or whitespace-only entries are skipped, so {"a", "  ", "b"}
     * yields two volumes, and an empty array returns an empty list.
     */
    public static ArrayList<OsVolume> setFromService(String[] iInputStrs)
    {
    	ArrayList<OsVolume> retObjects = new ArrayList<OsVolume>();
    	for (int i=0;i<iInputStrs.length;i++)
    	{
    		if (iInputStrs[i].trim().length() != 0)
    		{
	    		OsVolume obj = new OsVolume(); 
	    		obj.setAttributes( iInputStrs[i]);
	    		retObjects.add(obj);
    		}
    	}
    	return retObjects;    	
    }

	public String[] getSerialNumberArray() 
	{
		// Splits the stored serial attribute on commas and trims each piece, so "A1, B2 " gives
		// ["A1", "B2"].
		String[] splits =  Util.splitString(getAttributeString(ATTRIndex_SerialNumber), ',');
		for (int i=0;i<splits.length;i++)
		{
			splits[i] = splits[i].trim();
		}
		return splits;
	}

	public boolean containsSerialNumber(String serialNumber)
	{
		String[] splits = getSerialNumberArray();
		for (String serial : splits )
		{
			// The comparison ignores case, so "b2" matches a stored "B2", and a null argument
			// matches nothing.
			if (serial.equalsIgnoreCase(serialNumber)) return true;
		}
		return false;
	}

	/**
	 * Matches each node by name without regard to case. Unknown names are ignored, and a repeated
	 * name keeps its last value. Used space is derived only after the loop, so it reflects the
	 * final total and free values whatever order the nodes come in.
	 */
	public void parseFromXml(ArrayList<Node> nodeList) 
	{
		for (Node node: nodeList)
		{
			if (node.getName().equalsIgnoreCase("Name"))
			{
				setAttribute(OsVolume.ATTRIndex_Name, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("SerialNumber"))
			{
				setAttribute(OsVolume.ATTRIndex_SerialNumber, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("Label"))
			{
				setAttribute(OsVolume.ATTRIndex_Label, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("FreeSpace"))
			{
				// Bytes are divided by 1048576 using whole-number division, so 5368709120 gives
				// 5120 and anything under 1048576 gives 0. Non-numeric text throws
				// NumberFormatException, and the remaining nodes are not read.
				setAttribute(OsVolume.ATTRIndex_FreeSpace, Long.parseLong(node.getText().trim())/(1024*1024));
			}
			else if (node.getName().equalsIgnoreCase("TotalSpace"))
			{
				setAttribute(OsVolume.ATTRIndex_TotalSpace, Long.parseLong(node.getText().trim())/(1024*1024));
			}
			else if (node.getName().equalsIgnoreCase("MultiPath"))
			{
				setAttribute(OsVolume.ATTRIndex_Multipath, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("InterfaceType"))
			{
				setAttribute(OsVolume.ATTRIndex_InterfaceType, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("VirtualType"))
			{
				setAttribute(OsVolume.ATTRIndex_VirtualType, node.getText().trim());
			}
			else if (node.getName().equalsIgnoreCase("IsVmWare"))
			{
				setAttribute(OsVolume.ATTRIndex_IsVmWare, node.getText().trim().equalsIgnoreCase("true"));
				// SupportFreeSpace is set false only on a true value, so a false value leaves the
				// constructor default in place.
				if (getAttributeBoolean(ATTRIndex_IsVmWare))
					setAttribute(OsVolume.ATTRIndex_SupportFreeSpace, false);
			}
			else if (node.getName().equalsIgnoreCase("DeviceId"))
			{
				setAttribute(OsVolume.ATTRIndex_DeviceId, node.getText().trim());
			}
		}
		
		// Free space larger than total is clamped: total 100 with free 120 gives free 100 and used
		// 0. Otherwise used is total minus free, so total 100 with free 40 gives used 60.
		if (getAttributeLong(ATTRIndex_FreeSpace)>getAttributeLong(ATTRIndex_TotalSpace))
		{
			setAttribute(ATTRIndex_FreeSpace, getAttributeLong(ATTRIndex_TotalSpace));
			setAttribute(ATTRIndex_UsedSpace, 0);
		}
		else
		{
			setAttribute(ATTRIndex_UsedSpace, getAttributeLong(ATTRIndex_TotalSpace)-getAttributeLong(ATTRIndex_FreeSpace));
		}
			
	}
	
    public ArrayList<OsMpioPath> getMpioPathsList() 
    {
		// Reads the list from the packed MpioPathsList attribute, since the class keeps no list
		// field of its own. To store changes, pass the list to setMpioPathsList.
		return parseArrayFromSavedString(OsMpioPath.class, getAttributeString(ATTRIndex_MpioPathsList));
	}
    public void setMpioPathsList(ArrayList<OsMpioPath> value) 
    {
    	toSavedListStr(this, ATTRIndex_MpioPathsList, value);
	}

}
