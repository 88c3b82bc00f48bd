/*
 * Voltage sensor with no behaviour of its own; both constructors pass through to IPMISensor.
 */
package com.rallarel.ipmi.sensors;

public class VoltageSensor extends IPMISensor {

	public VoltageSensor() {
		super();
	}
	
	public VoltageSensor(byte[] myBuffer) {
		super(myBuffer);		
	}
}
