/*
 * Represents a virtual disk as a storable record with location, capacity and SCSI placement
 * columns. It also keeps in-memory links to the VirtualVolume and OsVolume it has been matched to.
 * The static setDiskList and getDiskList store a disk list inside an attribute of another storable
 * object and read it back. The read side uses this class's separator pair.
 */
package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.serveragentapi.OsVolume;

import java.util.ArrayList;

public class VirtualFileDisk extends VirtualStorableObject{
	
	public static final String STRINGName = "vmvd"; // v,m,v,d
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_Location = 2;
    public static final Integer ATTRIndex_DeviceNode = 3;
    public static final Integer ATTRIndex_VolumeName = 4;
    public static final Integer ATTRIndex_Capacity = 5;
    public static final Integer ATTRIndex_ScsiBus = 6;
    public static final Integer ATTRIndex_ScsiTargetId = 7;
    public static final Integer ATTRIndex_SCSIName = 8;
    public static final Integer ATTRIndex_FullName = 9;
    public static final Integer ATTRIndex_IsPhysicalDrive = 10;
    public static final Integer ATTRIndex_DiskNum = 11;
    public static final Integer ATTRIndex_ScsiLogicalUnit = 12;
    public static final Integer ATTRIndex_ScsiPort = 13;
    public static final Integer ATTRIndex_Controller = 14;
    public static final Integer ATTRIndex_Type = 15;
    /**
     * Both links are plain fields, not columns, and start as null, so callers must check for null
     * before using them.
     */
    private VirtualVolume volume = null;
    private OsVolume osVolume = null;
    
    private static final StorableAttribute[] columns =
    {
        new StorableAttribute(ATTRIndex_Name, "Name", 9),
        new StorableAttribute(ATTRIndex_Location, "Location", 9),
        new StorableAttribute(ATTRIndex_VolumeName, "VolumeName", 9),
        new StorableAttribute(ATTRIndex_Capacity, "Capacity", 4),
        new StorableAttribute(ATTRIndex_ScsiBus, "ScsiBus", 2),
        new StorableAttribute(ATTRIndex_ScsiTargetId, "ScsiTargetId", 2),
        new StorableAttribute(ATTRIndex_SCSIName, "SCSIName", 9),
        new StorableAttribute(ATTRIndex_FullName, "FullName", 9),
        new StorableAttribute(ATTRIndex_IsPhysicalDrive, "IsPhysicalDrive", 2),
        new StorableAttribute(ATTRIndex_DiskNum, "DiskNum", 2),
        new StorableAttribute(ATTRIndex_ScsiLogicalUnit, "ScsiLogicalUnit", 2),
        new StorableAttribute(ATTRIndex_ScsiPort, "ScsiPort", 2), 
        new StorableAttribute(ATTRIndex_Controller, "Controller", 9),
        new StorableAttribute(ATTRIndex_Type, "Type", 9),       
		};
    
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
	 * getDiskList reads a packed disk list using this separator pair. A '+' or '=' inside a value
	 * is expected to appear as its replace token. VirtualHost and VirtualMachine each use their
	 * own different pair.
	 */
	protected final static char saveSplit = '+';
	protected final static char saveSplit2 = '=';
    protected final static String saveSplitReplace = "-pl-";
    protected final static String saveSplit2Replace = "-peq-";
    
	/**
	 * Packs the whole list into attribute attrIndex of obj, which is the owning record and not any
	 * disk. Read it back with getDiskList using the same index.
	 */
	public static void setDiskList(StorableObject obj, Integer attrIndex, ArrayList<VirtualFileDisk> list)
	{
		toSavedListStr(obj, attrIndex, list);
	}
	
	public static ArrayList<VirtualFileDisk> getDiskList(StorableObject obj, Integer attrIndex)
	{		
		// Reads obj's attribute at attrIndex and splits it into VirtualFileDisk objects using the
		// '+' and '=' pair and their tokens.
		return parseArrayFromSavedString(VirtualFileDisk.class, obj.getAttributeString(attrIndex), saveSplit, saveSplitReplace, saveSplit2, saveSplit2Replace);
	}

	public VirtualVolume getVolume() {
		return volume;
	}

	/**
	 * Callers set these links after matching. The setters store the reference they are given, not
	 * a copy.
	 */
	public void setVolume(VirtualVolume volume) {
		this.volume = volume;
	}

	public OsVolume getOsVolume() {
		return osVolume;
	}

	public void setOsVolume(OsVolume volume) {
		this.osVolume = volume;
	}
}
