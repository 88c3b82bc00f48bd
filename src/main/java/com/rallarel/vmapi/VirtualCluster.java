/*
 * Describes a cluster record whose stored columns are name, UUID, master host and a cluster flag,
 * all under one table name. It also keeps an in-memory list of VirtualHost objects that is not one
 * of the columns.
 */
package com.rallarel.vmapi;

import com.rallarel.common.storable.StorableAttribute;

import java.util.ArrayList;

public class VirtualCluster extends VirtualStorableObject{
	
    public static final String STRINGName = "vmwdc"; // v,m,w,d,c
    public static final Integer ATTRIndex_Name = 1;
    public static final Integer ATTRIndex_UUID = 2;
    public static final Integer ATTRIndex_MasterHost = 3;
    public static final Integer ATTRIndex_IsCluster = 4;
    
    /**
     * Starts empty so that addHost works on a new cluster. setHostList swaps in the caller's own
     * list, and later adds go into that list.
     */
    private ArrayList<VirtualHost> hostList = new ArrayList<VirtualHost>();

    private static final StorableAttribute[] columns =
    {
        new StorableAttribute(ATTRIndex_Name, "Name", 9),
        new StorableAttribute(ATTRIndex_UUID, "UUID", 9),
        new StorableAttribute(ATTRIndex_MasterHost, "MasterHost", 9),
        new StorableAttribute(ATTRIndex_IsCluster, "IsCluster", 2),
    };

    /**
     * Protected, so instances are created only from this package or from subclasses.
     */
    protected VirtualCluster()
    {
    }
	    
	public ArrayList<VirtualHost> getHostList()
	{
		return hostList;
	}
	
	public void setHostList(ArrayList<VirtualHost> list)
	{
		hostList = list;
	}
	
	public void addHost(VirtualHost host) 
	{
		hostList.add(host);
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

}
