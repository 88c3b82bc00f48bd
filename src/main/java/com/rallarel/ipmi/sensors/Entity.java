package com.rallarel.ipmi.sensors;

/**
 * sensorFactory returns null for entity presence instead of building an Entity.
 */
public class Entity extends IPMISensor{

	public Entity() {}

	public void decode_reading(byte[] thisBuffer) {
		
		super.decode_reading(thisBuffer);
		
	}
	
	
	/////
	///// Decode all of the sensor information from the SDR
	/////
	
	public void decode(byte buffer[]) {
		super.decode(buffer);
	}
	
	public Entity(byte[] myBuffer) {
		super(myBuffer);
	
	}
	
}
