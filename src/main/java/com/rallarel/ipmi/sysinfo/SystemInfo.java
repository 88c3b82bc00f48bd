/*
 * Fetches lists of hardware items from the BMC: a count request, then one request per index, each
 * built by getIPMICommand for a given object type. makeObject turns each reply into a CPU, PCI or
 * DIMM and calls its decode, which subclasses override. getBitRange unpacks packed fields for
 * them.
 */
package com.rallarel.ipmi.sysinfo;

import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;

import java.util.Vector;

public class SystemInfo {
	int count = 0;
	int index = 0;

	public Vector<SystemInfo> getItems(IPMIWrapper ipmiwrapper, byte parameter) {
		Vector<SystemInfo> retVal = new Vector<SystemInfo>();

		IPMIMessage myMessage = getIPMICommand(ipmiwrapper, (byte) 1, parameter);
		
		// An IPMIError from any request is printed and ends the fetch; the items gathered so far
		// are still returned.
		try {
			IPMIMessage mesgReturn = ipmiwrapper.sendAndDecode(myMessage.encode());
			int count = mesgReturn.getData()[0];

			// Indices run from 1 to count, so index 1, already sent with the count request, is
			// asked again for the first item.
			for (int x = 1; x <= count; x++) {
				
				IPMIMessage itemMessage = getIPMICommand(ipmiwrapper, (byte)x, parameter);
				IPMIMessage itemReturn = ipmiwrapper.sendAndDecode(itemMessage.encode());
				
				retVal.add(makeObject(itemReturn,parameter));
				
			}
		} catch (IPMIError e) {
			e.printStackTrace();
		} 
		
		
		return retVal;
	}

	/**
	 * Only 0xD4 (CPU), 0xD5 (PCI) and 0xE9 (DIMM) produce objects; other types return null.
	 */
	public SystemInfo makeObject(IPMIMessage data, byte objectType) {
		SystemInfo retVal = null;
		
		switch (objectType){
			case (byte)0xD4:
				retVal = new CPU();
				break;
			case (byte)0xD5:
				retVal = new PCI();
				break;
			case (byte)0xE9:
				retVal = new DIMM();
				break;
		}
		
		
		if (retVal != null)
			retVal.decode(data.getData());
		
		return retVal;
	}

	private IPMIMessage getIPMICommand(IPMIWrapper ipmiwrapper,
			byte index, byte objectType) {
		
		IPMIMessage myMessage = new IPMIMessage(ipmiwrapper.getIPMI());
		byte [] data = { 0x00,objectType,index,0x00};
		
		// 00
		// type
		// index
		// xx
		myMessage.setData(data);
		myMessage.getSensorNetFnLUN()[0] = 0x18;
		myMessage.getTargetAddress()[0] = 0x20;
		myMessage.getSourceAddress()[0] = (byte) 0x81;
		myMessage.setSeqLUN((byte) 0x00);
		myMessage.getCommand()[0] = 0x59;
		
		return myMessage;
	}
	
	protected void decode(byte[] bs) {
		//decode the data into the objects 		
	}
	
	/**
	 * Shifts right by lowbit and masks bitcount bits: value 0x53, lowbit 4 and bitcount 2 give 0x5
	 * & 3 = 1.
	 */
	public int getBitRange(int value,int lowbit,int bitcount){
		int tempvalue = value >> lowbit;
		tempvalue &= (int) (Math.pow(2,bitcount) - 1);
		return tempvalue;
	}
	
}
