/*
 * Models a virtualization host as a storable record with name, data center, OS details, management
 * address, UUID and status columns. Its in-memory lists of machines, volumes, SCSI LUNs, ports,
 * best practices and NICs are not columns. Most of these lists are replaced wholesale by setters,
 * while the volume list is fixed and refilled in place and NICs are merged without duplicates. The
 * static setHostList and getHostList pack a host list into another object's attribute and read it
 * back.
 */
package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.serveragentapi.OsBestPractice;

import java.util.ArrayList;
import java.util.Collection;

public class VirtualHost extends VirtualStorableObject{
	
    public static final String STRINGName = "vmwhs"; // v,m,w,h,s
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_DataCenter = 2;
    public static final Integer ATTRIndex_OsName = 3;
    public static final Integer ATTRIndex_FullOsName = 4;
    public static final Integer ATTRIndex_OsVersion = 5;
    public static final Integer ATTRIndex_OsType = 6;
    public static final Integer ATTRIndex_ManagementIpAddress = 7;
    public static final Integer ATTRIndex_UUID = 8;
    public static final Integer ATTRIndex_OperStatus = 9;
    public static final Integer ATTRIndex_AlertStatus = 10;
    public static final Integer ATTRIndex_OperStatusMessage = 11;
    
    private ArrayList<VirtualMachine> virtualMachines = new ArrayList<VirtualMachine>();
    /**
     * Final, so every reference handed out by getVolumeList stays the live list, and setVolumeList
     * changes its contents rather than the field.
     */
    private final ArrayList<VirtualVolume> volumeList = new ArrayList<VirtualVolume>();
    private ArrayList<VirtualScsiLun> scsiLuns = new ArrayList<VirtualScsiLun>();
    private ArrayList<VirtualPort> ports = new ArrayList<VirtualPort>();
    private ArrayList<OsBestPractice> bestPractices= new ArrayList<OsBestPractice>();
    private ArrayList<VirtualPortGroup> nics = new ArrayList<VirtualPortGroup>();
    /**
     * The management address is stored under the column name IpAddress, not ManagementIpAddress.
     */
    private static final StorableAttribute[] columns =
    {
        new StorableAttribute(ATTRIndex_Name, "Name", 9),
        new StorableAttribute(ATTRIndex_DataCenter, "DataCenter", 9),
        new StorableAttribute(ATTRIndex_OsName, "OsName", 9),
        new StorableAttribute(ATTRIndex_FullOsName, "FullOsName", 9),
        new StorableAttribute(ATTRIndex_OsVersion, "OsVersion", 9),
        new StorableAttribute(ATTRIndex_OsType, "OsType", 9),
        new StorableAttribute(ATTRIndex_ManagementIpAddress, "IpAddress", 9),
        new StorableAttribute(ATTRIndex_UUID, "UUID", 9),
        new StorableAttribute(ATTRIndex_OperStatus, "OperStatus", 2),
        new StorableAttribute(ATTRIndex_AlertStatus, "AlertStatus", 2),
        new StorableAttribute(ATTRIndex_OperStatusMessage, "OperStatusMessage", 9),
        };
    
     public VirtualHost()
     {
    	 // Alert status starts as true for a new host.
    	 setAttribute(ATTRIndex_AlertStatus, true);
     }
     
	    
	public ArrayList<VirtualPort> getPortList()
	{
		return ports;
	}
	
	public void setPortList(ArrayList<VirtualPort> list)
	{
		ports = list;
	}
	public ArrayList<OsBestPractice> getBestPracticeList()
	{
		return bestPractices;
	}
	
	public void setBestPracticeList(ArrayList<OsBestPractice> list)
	{
		bestPractices = list;
	}
	
	public ArrayList<VirtualPortGroup> getNicList()
	{
		return nics;
	}
	
	public void addNicsToList(Collection<VirtualPortGroup> nicList)
	{
		
		if (nics == null) nics = new ArrayList<VirtualPortGroup>();
		for (VirtualPortGroup nic:nicList)
		{
			boolean found = false;
			for (VirtualPortGroup nic2 : nics) {
				if ( nic.getAttributeString(VirtualPortGroup.ATTRIndex_IpAddress).equals(nic2.getAttributeString(VirtualPortGroup.ATTRIndex_IpAddress))
						&& nic.getAttributeString(VirtualPortGroup.ATTRIndex_PortName).equals(nic2.getAttributeString(VirtualPortGroup.ATTRIndex_PortName))
						)
				{
					found=true;
					break;
				}
			}
			if (!found) nics.add(nic);
		}
	}
	
	
	public ArrayList<VirtualMachine> getMachineList()
	{
		return virtualMachines;
	}
	
	public void setMachineList(ArrayList<VirtualMachine> list)
	{
		virtualMachines = list;
	}
	
	public void addMachine(VirtualMachine vm) 
	{
		virtualMachines.add(vm);
	}
	
	public ArrayList<VirtualScsiLun> getLunList()
	{
		return scsiLuns;
	}
	
	public void setLunList(ArrayList<VirtualScsiLun> list)
	{
		scsiLuns = list;
	}
	
	public ArrayList<VirtualVolume> getVolumeList()
	{
		return volumeList;
	}
	
	public void addVolume(VirtualVolume vol) 
	{
		volumeList.add(vol);
	}
		
	public void setVolumeList(ArrayList<? extends VirtualVolume> list) 
	{
		// Clearing first makes this a replace. Passing the list returned by getVolumeList leaves
		// it empty, because it is cleared before it is copied. The wildcard lets lists of subclass
		// types be passed in.
		volumeList.clear();
		volumeList.addAll(list);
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
    
	/**
	 * This is the separator pair for host lists, distinct from the disk pair ('+', '=') and the
	 * machine pair ('>', '<') in this package. A separator that appears inside a value is expected
	 * as its replace token.
	 */
	protected final static char saveSplit = '&';
	protected final static char saveSplit2 = '%';
    protected final static String saveSplitReplace = "-am-";
    protected final static String saveSplit2Replace = "-pc-";
    
	public static void setHostList(StorableObject obj, Integer attrIndex, ArrayList<VirtualHost> list)
	{
		toSavedListStr(obj, attrIndex, list);
	}
	
	public static ArrayList<VirtualHost> getHostList(StorableObject obj, Integer attrIndex)
	{		
		// Reads obj's attribute at attrIndex and splits it into VirtualHost objects using this
		// class's separators.
		return parseArrayFromSavedString(VirtualHost.class, obj.getAttributeString(attrIndex), saveSplit, saveSplitReplace, saveSplit2, saveSplit2Replace);
	}

}
