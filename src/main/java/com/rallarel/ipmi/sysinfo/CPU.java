/*
 * Lists CPUs via SystemInfo.getItems with object type 0xD4.
 */
package com.rallarel.ipmi.sysinfo;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIWrapper;

import java.util.Vector;

public class CPU extends SystemInfo {
	int cpuId = 0;
	int cpuUniqueId;
	
	public CPU() {
		
	}
	
	public Vector<SystemInfo> getCPUS(IPMIWrapper myIPMI) {
		return getItems(myIPMI,(byte)0xD4);
	}

	@Override
	protected void decode(byte[] bs) {
		this.cpuId = bs[2];
		int temp = IPMI.byteToInt(bs, 3, 3);
		// Keeps the low 0x13 (19) bits of the three bytes at offset 3.
		cpuUniqueId = getBitRange(temp,0,0x13);
	}

	
}
