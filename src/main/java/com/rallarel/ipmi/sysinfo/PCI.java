/*
 * Holds one PCI slot listed via SystemInfo.getItems with object type 0xD5. decode reads the slot
 * at offset 2, two-byte IDs at offsets 3, 5, 7 and 9, and the link width at 13.
 */
package com.rallarel.ipmi.sysinfo;

import com.rallarel.ipmi.IPMI;
import com.rallarel.ipmi.IPMIWrapper;

import java.util.Vector;

public class PCI extends SystemInfo {

	int slotNumber;
	int deviceID;
	int vendorID;
	int pciVendorID;
	int pciDeviceID;
	int pciDevicePower;
	int linkWidth;
	
	public PCI(){
				
		
	}
	
	public Vector<SystemInfo> getPCI(IPMIWrapper myIPMI) {
		return getItems(myIPMI, (byte)0xD5);
	}
	
	@Override
	protected void decode(byte[] bs) {
		// Empty data leaves every field at 0.
		if (bs.length > 0){
			this.slotNumber = bs[2];
			this.vendorID = IPMI.byteToInt(bs,3,2);
			this.deviceID = IPMI.byteToInt(bs,5,2);
			this.pciVendorID = IPMI.byteToInt(bs,7,2);
			this.pciDeviceID = IPMI.byteToInt(bs,9,2);
			this.linkWidth = bs[13];
		}
		
	}
	
	
}
