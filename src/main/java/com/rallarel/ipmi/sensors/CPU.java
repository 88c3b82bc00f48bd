/*
 * Holds an SDR buffer for the inherited sensor decoding, adding nothing.
 */
package com.rallarel.ipmi.sensors;

public class CPU extends IPMISensor {

	
	public CPU(byte[] myBuffer) {
		super(myBuffer);
	}

}
