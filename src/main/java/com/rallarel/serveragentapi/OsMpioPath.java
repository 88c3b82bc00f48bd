/*
 * Holds one multipath path record as a StorableObject with seven attribute slots numbered 1 to 7.
 * The table, SQL and user name methods all return the same short name.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;

public class OsMpioPath extends StorableObject {

	public static final String STRINGName = "mpath";

	public static final Integer ATTRIndex_VolumeIndex = 1;
	public static final Integer ATTRIndex_Active = 2;
	public static final Integer ATTRIndex_State = 3;
	public static final Integer ATTRIndex_Transport = 4;
	public static final Integer ATTRIndex_Name = 5;
	public static final Integer ATTRIndex_PathState = 6;
	public static final Integer ATTRIndex_Adaptor = 7;
	
	/**
	 * Shared by every instance, with one entry per index constant in order. Code reads and writes
	 * these slots through the ATTRIndex constants.
	 */
	private final static StorableAttribute[] columns = {
		new StorableAttribute(ATTRIndex_VolumeIndex, "", 2),
		new StorableAttribute(ATTRIndex_Active, "", 9),
		new StorableAttribute(ATTRIndex_State, "", 9),
		new StorableAttribute(ATTRIndex_Transport, "", 10),
		new StorableAttribute(ATTRIndex_Name, "", 11),
		new StorableAttribute(ATTRIndex_PathState, "", 9),
		new StorableAttribute(ATTRIndex_Adaptor, "", 10)
	};

	public String getTableName() {
		return STRINGName;
	}

	@Override
	public String getSQLTableName() {
		return STRINGName;
	}

	public String getUserName() {
		return STRINGName;
	}

	public StorableAttribute[] getColumns() {
		return columns;
	}
}
