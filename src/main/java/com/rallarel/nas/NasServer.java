/*
 * Base record for a NAS server connection: host, port, credentials, status, status text, display
 * name and base URL, each stored under an ATTRIndex key that the static columns table maps to a
 * column name. The class is abstract, and the Nexenta subtype adds nothing, so the server kinds
 * share this one column table. getAttrColumns exposes the table to subclasses statically, and the
 * logical and SQL table names differ.
 */
package com.rallarel.nas;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;

public abstract class NasServer extends StorableObject {

	public static long nextIndex = System.currentTimeMillis();
	
	public static final int NASType_Nexenta = 1;
	
	public static final String TABLE_Name = "NasServer";

	public static final String STRINGName = "nas";
	
	public static final Integer ATTRIndex_HostIpAddress = 2;
	public static final Integer ATTRIndex_UserName = 3;
	public static final Integer ATTRIndex_UserPassword = 4;
	public static final Integer ATTRIndex_PortNumber= 5;
	/**
	 * The Nexenta login code sets Status to true and StatusString to empty text on success.
	 */
	public static final Integer ATTRIndex_Status= 6;
	public static final Integer ATTRIndex_StatusString= 7;
	public static final Integer ATTRIndex_Name= 8;
	public static final Integer ATTRIndex_Url= 9;
	
	private static final StorableAttribute[] columns = new StorableAttribute[] {				
			new StorableAttribute(ATTRIndex_HostIpAddress, "HostIpAddress", 9),
			new StorableAttribute(ATTRIndex_UserName, "UserName", 9),
			new StorableAttribute(ATTRIndex_UserPassword, "UserPassword", 9),
			new StorableAttribute(ATTRIndex_PortNumber, "PortNumber", 9),
			new StorableAttribute(ATTRIndex_Status, "Status", 2),
			new StorableAttribute(ATTRIndex_StatusString, "StatusString", 9),
			new StorableAttribute(ATTRIndex_Name, "Name", 9),
			new StorableAttribute(ATTRIndex_Url, "Url", 9)
	};
	
	@Override
	public String getTableName() {
		return STRINGName;
	}

	public String getSQLTableName() {
		return TABLE_Name;
	}

	/**
	 * Returns the short table name, not the stored UserName attribute.
	 */
	@Override
	public String getUserName() {
		return STRINGName;
	}

	@Override
	public StorableAttribute[] getColumns() {
		return columns;
	}
	
	protected static StorableAttribute[] getAttrColumns(){
		return columns;
	}	
}
