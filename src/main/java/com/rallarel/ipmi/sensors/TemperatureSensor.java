/*
 * Temperature sensor that converts the base reading to Fahrenheit when the unit code marks it as
 * Celsius or Kelvin; values are handled in hundredths of a degree.
 */
package com.rallarel.ipmi.sensors;

public class TemperatureSensor extends IPMISensor {
	
	public TemperatureSensor(){
		super();
	}

	public TemperatureSensor(byte[] myBuffer) {
		super(myBuffer);
	}
	
	@Override
	public long conversion(long linearization,long M,long B,long K1,long K2,long value) {
		long retVal = 0;
		
		long tValue = super.conversion(linearization,M,B,K1,K2,value);
		
		switch ((int)sensorUnits2){
			case 0x1: //'C'
				retVal = convertCtoF(tValue);
				break;
			case 0x3: //'K'
				retVal = convertKtoF(tValue);
				break;
			default://just set the return value
				retVal = tValue;
				break;
		}				
		
		return retVal;
	}

	/**
	 * 2500 (25.00 °C) gives 7700; an input of 0 is returned unchanged.
	 */
	public long convertCtoF(long C) {
		long retVal = C;
		
		if (retVal != 0){
			double tempValue = (double)C / 100.0;
			tempValue = (tempValue * 9.0/5.0) + 32.0;	

			retVal = (long) (tempValue * 100.0);
		}
		
		return retVal;
	}
	
	public long convertKtoF(long K) {
		long retVal = K;
		
		// Kelvin 29815 gives about 7700, since the cast truncates toward zero.
		double tempValue = (double)K/100.0;
		
		tempValue = tempValue - 273.15;
		tempValue = (tempValue * 9.0/5.0) + 32.0;	
		
		retVal = (long) (tempValue * 100.0);
		
		return retVal;
	}
}
