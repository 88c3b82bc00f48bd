/*
 * Holds a virtual machine as a storable record of name, host, status, power state, guest details,
 * UUID and IPv4 and IPv6 address columns. Datastores, file disks and OS volumes live in in-memory
 * lists outside the columns. Each list has get, set and add methods, and each set swaps in the
 * caller's own list. The static setMachineList and getMachineList pack a machine list into another
 * object's attribute and read it back using the '>' and '<' separators.
 */
package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.serveragentapi.OsVolume;

import java.util.ArrayList;

public class VirtualMachine extends VirtualStorableObject{
	
    public static final String STRINGName = "vmwvm"; // v,m,w,v,m
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_Host = 2;
    public static final Integer ATTRIndex_OperStatus = 3;
    public static final Integer ATTRIndex_PowerState = 4;
    public static final Integer ATTRIndex_GuestName = 5;
    public static final Integer ATTRIndex_UUID = 6;
    public static final Integer ATTRIndex_OverallStatus= 7;
    /**
     * Protected, so outside code reads addresses through getIpAddressList and getIpAddressListV6
     * rather than by index.
     */
    protected static final Integer ATTRIndex_IpAddress= 8;
    public static final Integer ATTRIndex_GuestFamily = 9;
    public static final Integer ATTRIndex_GuestState = 10;
    protected static final Integer ATTRIndex_IpAddressV6= 11;
    public static final Integer ATTRIndex_HostName=12;

    /**
     * The three lists start empty so that the add methods work on a new machine. If a setter is
     * given null, the next add on that list throws NullPointerException.
     */
    private ArrayList<VirtualVolume> dataStores = new ArrayList<VirtualVolume>();
    
    
    private ArrayList<VirtualFileDisk> diskList = new ArrayList<VirtualFileDisk>();
    private ArrayList<OsVolume> osVolumes = new ArrayList<OsVolume>();
 

    private static final StorableAttribute[] columns =
    {
        new StorableAttribute(ATTRIndex_Name, "Name", 9),
        new StorableAttribute(ATTRIndex_Host, "Host", 9),
        new StorableAttribute(ATTRIndex_OperStatus, "OperStatus", 2),
        new StorableAttribute(ATTRIndex_PowerState, "PowerState", 9),
        new StorableAttribute(ATTRIndex_GuestName, "GuestName", 9),
        new StorableAttribute(ATTRIndex_UUID, "UUID", 9),
        new StorableAttribute(ATTRIndex_OverallStatus, "OverallStatus", 2),
        new StorableAttribute(ATTRIndex_IpAddress, "IpAddress", 10),
        new StorableAttribute(ATTRIndex_GuestFamily, "GuestFamily", 9),
        new StorableAttribute(ATTRIndex_GuestState, "GuestState", 9),
        new StorableAttribute(ATTRIndex_IpAddressV6, "IpAddressV6", 10),
        new StorableAttribute(ATTRIndex_HostName, "HostName", 10)
    };

    /**
     * Protected constructor, so instances come only from this package or from subclasses.
     */
    protected VirtualMachine()
	{

	}
    
    @Override
	public String getTableName()
    {
        return STRINGName;
    }
    
    @Override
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
    
    public ArrayList<VirtualVolume> getDatastoreList()
    {
    	return dataStores;
    }
    
    public void setDatastoreList(ArrayList<VirtualVolume> list)
    {
    	dataStores = list;
    }
    
	public void addDatastore(VirtualVolume vol) {
		dataStores.add(vol);
	}
	
    public ArrayList<OsVolume> getOsVolumeList()
    {
    	return osVolumes;
    }
    
    public void setOsVolumeList(ArrayList<OsVolume> list)
    {
    	osVolumes = list;
    }
    public void addOsVolume(OsVolume vol) {
    	osVolumes.add(vol);
	}
    
	/**
	 * Machine-list separators and their replacement tokens. They differ from the pairs used by
	 * getDiskList and getHostList.
	 */
	protected final static char saveSplit = '>';
	protected final static char saveSplit2 = '<';
    protected final static String saveSplitReplace = "-gt-";
    protected final static String saveSplit2Replace = "-gl-";
    
	public static void setMachineList(StorableObject obj, Integer attrIndex, ArrayList<VirtualMachine> list)
	{
		toSavedListStr(obj, attrIndex, list);
	}
	
	public static ArrayList<VirtualMachine> getMachineList(StorableObject obj, Integer attrIndex)
	{		
		// Reads obj's attribute at attrIndex, not this machine's own, and splits it into
		// VirtualMachine objects using this class's pair.
		return parseArrayFromSavedString(VirtualMachine.class, obj.getAttributeString(attrIndex), saveSplit, saveSplitReplace, saveSplit2, saveSplit2Replace);
	}
	
	public ArrayList<VirtualFileDisk> getDiskList() {
		return diskList;
	}
	
	public void addDisk(VirtualFileDisk disk){
		diskList.add(disk);
	}

	public void setDiskList(ArrayList<VirtualFileDisk> diskList) {
		this.diskList = diskList;
	}
	
	public String[] getIpAddressList() 
	{
		// Returns the stored IPv4 addresses as an array through the inherited
		// getAttributeStringArray, which decides how the string is split.
		return getAttributeStringArray(ATTRIndex_IpAddress);
	}
	public String[] getIpAddressListV6() 
	{
		return getAttributeStringArray(ATTRIndex_IpAddressV6);
	}
	

	
}
