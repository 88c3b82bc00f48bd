/*
 * Made by sensorFactory for fan-type records; all decoding is inherited.
 */
package com.rallarel.ipmi.sensors;

public class FanSensor extends IPMISensor {

	
	
	public FanSensor() {}
	public FanSensor(byte[] myBuffer) {
		super(myBuffer);
	}




	
}
