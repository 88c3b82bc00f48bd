/*
 * Probes a power supply through up to three request variants, each one index into the parallel
 * arrays below. updateMe tries them in order until readPowerSupply records a success in
 * sensorTypeIndex. Style-0 variants send two requests, one for the presence flag and one for the
 * AC flag; style 1 sends one and reads both from its reply. Once an index is stored, later
 * updateMe calls send nothing and return it.
 */
package com.rallarel.ipmi.sensors;

import com.rallarel.ipmi.IPMIError;
import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.sacommon.OsMessageCatalog;

public class PowerSupply extends IPMISensor {

	int baseAddress;
	
	/**
	 * First variant that succeeded, or -1; updateMe loops only while it is -1.
	 */
	int sensorTypeIndex=-1;
	
	boolean isPresent = false;
	boolean isACPower = false;
	
	public static byte MASTER_WRITE_READ = (byte) 0x52;
	public static byte OEM_READ_COMMAND = (byte) 0x22;
	public static byte DELL_READ_COMMAND = (byte)0xB0;
	
	public static byte APP_NET_FN = (byte)6;
	public static byte OEM_NET_FN = (byte) 0x30;
	
	public static byte BUS_5 = (byte)5;
	public static byte BUS_7 = (byte)7;
	public static byte BUS_DELL = (byte) 0x0A;
	
	
	
	
	public static byte[] READ_COMMAND = {OEM_READ_COMMAND, MASTER_WRITE_READ, DELL_READ_COMMAND};
	public static byte[] NET_FN = {OEM_NET_FN, APP_NET_FN, OEM_NET_FN};
	public static byte[] BUS = {BUS_5, BUS_7, BUS_DELL};
	public static byte[] DECODE_STYLE= {0,0,1};
	public static byte[] LENGTH = {(byte) 0x04, (byte) 0x04, (byte) 0x02};
	
	
	public byte[] baseAddressArray = {0x04, 0x04, 0x02};
	
	public PowerSupply(byte[] myBuffer) {
		super(myBuffer);
	}

	public PowerSupply(int baseAddress) {
		this.baseAddress = baseAddress;
		// power supply sensor type
		sensorType = 0x08;
	}

	public int updateMe(IPMIWrapper myWrapper) throws IPMIError {
		
		// The first two variants take baseAddress shifted left one bit and truncated to a byte
		// (0x50 gives 0xA0); the third takes sensorNumber.
		baseAddressArray[0] = (byte) (baseAddress << 1);
		baseAddressArray[1] = (byte) (baseAddress << 1);
		baseAddressArray[2] = (byte) sensorNumber;
		
		for (int x = 0; (x<READ_COMMAND.length && sensorTypeIndex==-1); x++) {
			
			readPowerSupply(myWrapper, x);
			
			
		}
		
		// -1 means no variant succeeded.
		return sensorTypeIndex;
	}

	private void readPowerSupply(IPMIWrapper myWrapper, int x) throws IPMIError {
		IPMIMessage response = myWrapper.sendAndDecode(myWrapper.getIPMI().getPowerSupply(baseAddressArray[x],0, BUS[x], READ_COMMAND[x], NET_FN[x], LENGTH[x]));
		
		if (DECODE_STYLE[x] == 0) {
					
			if (response==null) {
				throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorGettingPowerSupplyInfo"));
			}
			
			// Needs completion code 0 and data; the signed byte test treats 0x80 and above as
			// absent.
			if (response.completionCode[0] == 0 &&  response.getData().length>0) {
				
				sensorTypeIndex = x;
				isPresent = (response.getData()[0] > 0);
			}
			
			
			// Sent even when the first read failed; either success alone sets sensorTypeIndex.
			IPMIMessage response2 = myWrapper.sendAndDecode(myWrapper.getIPMI().getPowerSupply(baseAddressArray[x],0x0C, BUS[x], READ_COMMAND[x], NET_FN[x], LENGTH[x]));

			if (response2==null) {
				throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorGettingPowerSupplyInfo"));
			}
			
			if (response2.completionCode[0] == 0 &&  response2.getData().length>0) {
				
				sensorTypeIndex = x;
				isACPower = (response2.getData()[0] > 0);
			}
		}
		else {
			if (response==null) {
				throw new IPMIError(OsMessageCatalog.getMessage("OS_ErrorGettingPowerSupplyInfo"));
			}
			
			// Requires at least 22 data bytes so that index 21 exists.
			if (response.completionCode[0] == 0 &&  response.getData().length>21) {
				sensorTypeIndex = x;
				isPresent = true;
				// Presence is assumed whenever the read returns the 22 data bytes.
				isACPower = (response.getData()[21] == 0x01);
			}
		}
	}
	
	public boolean isPresent() {
		return isPresent;
	}


	public boolean isACPower() {
		return isACPower;
	}
	
}
