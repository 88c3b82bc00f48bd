/*
 * Holds one memory module's codes as listed through SystemInfo.getItems with object type 0xE9.
 * decode unpacks size, type, rank, speed and voltage from bit fields of the reply, and getDimmSize
 * turns the size code into a catalog label.
 */
package com.rallarel.ipmi.sysinfo;

import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.sacommon.OsMessageCatalog;

import java.util.Vector;

public class DIMM extends SystemInfo {
	
	int slotNumber;
	int sizeRaw;
	String dimmSize;
	int typeRaw;
	String dimmType;
	int speedRaw;
	String dimmSpeed;
	int rankRaw;
	String dimmRank;

	int packageRaw;
	int voltageRaw;
	int currentVoltageRaw;

	int dimmTypeRaw;

	int vendorId;

	/**
	 * Maps the size code to a catalog label. Codes 10-15 and unlisted values give an empty
	 * string.
	 */
	public String getDimmSize() {
		String retVal = "";
		switch (sizeRaw) {
		case 0:
			retVal = OsMessageCatalog.getMessage("OS_NotInstalled");
			break;
		case 1:
			retVal = OsMessageCatalog.getMessage("OS_MB256");
			break;
		case 2:
			retVal = OsMessageCatalog.getMessage("OS_MB512");
			break;
		case 3:
			retVal = OsMessageCatalog.getMessage("OS_GB1");
			break;
		case 4:
			retVal = OsMessageCatalog.getMessage("OS_GB2");
			break;
		case 5:
			retVal = OsMessageCatalog.getMessage("OS_GB4");
			break;
		case 6:
			retVal = OsMessageCatalog.getMessage("OS_GB8");
			break;
		case 7:
			retVal = OsMessageCatalog.getMessage("OS_GB16");
			break;
		case 8:
			retVal = OsMessageCatalog.getMessage("OS_GB32");
			break;
		case 9:
			retVal = OsMessageCatalog.getMessage("OS_GB64");
			break;
		}
		return retVal;
	}

	public String getDimmType() {
		return dimmType;
	}

	public String getDimmSpeed() {
		return dimmSpeed;
	}

	public String getDimmRank() {
		return dimmRank;
	}

	public DIMM() {
		
	}	
	
	@Override
	protected
	void decode(byte[] bs) {		
		this.slotNumber = bs[2];
		// Byte 3 packs size in bits 0-3, type in 4-5 and rank in 6-7, so 0x53 gives size 3 (the 1
		// GB label), type 1 and rank 1.
		this.sizeRaw = getBitRange(bs[3] & 0xff, 0, 4);
		this.typeRaw = getBitRange(bs[3] & 0xff, 4, 2);
		this.rankRaw = getBitRange(bs[3] & 0xff, 6, 2);
		this.speedRaw = getBitRange(bs[4] & 0xff,0,4);
		// Byte 14 holds the current voltage code in its low nibble and the voltage code in its
		// high nibble.
		this.currentVoltageRaw = getBitRange(bs[14] & 0xff,0,4);
		this.voltageRaw = getBitRange(bs[14] & 0xff,4,4);
		// Prints the size label to standard output on every decode.
		System.out.println(getDimmSize());
	}
	
	public Vector<SystemInfo> getDIMMS(IPMIWrapper myIPMI) {
		return getItems(myIPMI,(byte)0xE9);
	}
	
	
}
