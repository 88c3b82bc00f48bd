/*
 * Holds one sensor record, typed by the Type constants as fan speed, temperature, voltage or power
 * supply, as a storable object whose ATTRIndex keys the static column table maps to column names.
 * The public factories fix the type and, for numeric sensors, the unit, then delegate to one of
 * three private builders. One builder handles power supplies and takes only flags. One handles
 * discrete voltage sensors and takes a failed flag and a reading type. One handles numeric sensors
 * and takes a current value and four limits. Each builder fills a fresh object, so records share
 * only the column table.
 */
package com.rallarel.nas;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;

public class IpmiNasThresholdObject extends StorableObject {

	/**
	 * Used as both the logical and the SQL table name below.
	 */
	public static final String STRINGName = "nasto";

	public static final int Type_FanSpeed = 1;
	public static final int Type_Temperature = 2;
	public static final int Type_Voltage = 3;
	public static final int Type_PowerSupply = 4;
	

	/**
	 * Only the numeric factories store a unit, so power-supply and discrete-voltage records have
	 * no UnitString.
	 */
	public static final String UnitStr_FanSpeed = "RPM";
	public static final String UnitStr_Temperature = "C";
	public static final String UnitStr_Voltage = "Volts";
	
	/**
	 * These keys are passed to setAttribute and listed in columns, and index 4 is not assigned, so
	 * the numbering jumps from Name to CurrentValue.
	 */
	public static final Integer ATTRIndex_Index = 1;
	public static final Integer ATTRIndex_Type = 2;
	public static final Integer ATTRIndex_Name = 3;
	public static final Integer ATTRIndex_CurrentValue = 5;
	public static final Integer ATTRIndex_CriticalLowerThreshold = 6;
	public static final Integer ATTRIndex_CriticalUpperThreshold = 7;
	public static final Integer ATTRIndex_WarningLowerThreshold = 8;
	public static final Integer ATTRIndex_WarningUpperThreshold = 9;
	public static final Integer ATTRIndex_IsPresent = 10;
	public static final Integer ATTRIndex_UnitString = 11;
	public static final Integer ATTRIndex_IsFailed = 12;
	public static final Integer ATTRIndex_IsInstalled = 13;
	public static final Integer ATTRIndex_HasAcPower = 14; // For Power Supply.
	public static final Integer ATTRIndex_ReadingType = 15;
	
	@Override
	public String getTableName() {
		return STRINGName;
	}

	public String getSQLTableName() {
		return STRINGName;
	}

	/**
	 * The array is shared by every instance and returned as-is by getColumns, so changing an entry
	 * affects all threshold records. Each entry pairs an ATTRIndex key with its column name and a
	 * numeric column kind.
	 */
	protected static StorableAttribute[] columns = new StorableAttribute[] {			        
			new StorableAttribute(ATTRIndex_Index, "Index", 4),
			new StorableAttribute(ATTRIndex_Type, "Type", 4),
			new StorableAttribute(ATTRIndex_Name, "Name", 10),
			new StorableAttribute(ATTRIndex_CurrentValue, "CurrentValue", 4),
			new StorableAttribute(ATTRIndex_CriticalLowerThreshold, "CriticalLowerThreshold", 4),
			new StorableAttribute(ATTRIndex_CriticalUpperThreshold, "CriticalUpperThreshold", 4),						        
			new StorableAttribute(ATTRIndex_WarningLowerThreshold, "WarningLowerThreshold", 4),
			new StorableAttribute(ATTRIndex_WarningUpperThreshold, "WarningUpperThreshold", 4),
			new StorableAttribute(ATTRIndex_IsPresent, "IsPresent", 2),
			new StorableAttribute(ATTRIndex_UnitString, "UnitString", 7),
			new StorableAttribute(ATTRIndex_IsFailed, "IsFailed", 2),
			new StorableAttribute(ATTRIndex_IsInstalled, "IsInstalled", 2),
			new StorableAttribute(ATTRIndex_HasAcPower, "HasAcPower", 2),
			new StorableAttribute(ATTRIndex_ReadingType, "ReadingType", 2)				        
	};

	@Override
	public StorableAttribute[] getColumns() {
		return columns;
	}
	

	/**
	 * The arguments are passed on in the helper's order (present, failed, installed, AC), which
	 * differs from this method's own parameter order. ReadingType is fixed at 1, and no unit,
	 * value or limits are set.
	 */
	public static IpmiNasThresholdObject createPowerSupply(long i, String name, boolean isPresent, boolean isInstalled, boolean isFailed, boolean hasAcPower) {
		return createThreshold(i, Type_PowerSupply, name, isPresent, isFailed, isInstalled, hasAcPower);		
	}

	/**
	 * Present, installed and AC are forced to true, and the record gets no unit, value or limits.
	 */
	public static IpmiNasThresholdObject createDiscreteVoltage(long i, String name, boolean isFailed, int readingType) {
		return createThreshold(i, Type_Voltage, name, isFailed, readingType);		
	}

	/**
	 * All three numeric factories pass isFailed as false, so these records never start out failed,
	 * and they differ only in type and unit.
	 */
	public static IpmiNasThresholdObject createTemperature(long i, String name, long value, long upperWarn,
			long upperCrit, long lowerWarn, long lowerCrit, boolean isPresent, boolean isInstalled) {
		return createThreshold(i, Type_Temperature, name, UnitStr_Temperature, value, upperWarn, upperCrit, lowerWarn, lowerCrit, isPresent, false, isInstalled);
	}
	public static IpmiNasThresholdObject createVoltage(long i, String name, long value, long upperWarn,
			long upperCrit, long lowerWarn, long lowerCrit, boolean isPresent, boolean isInstalled) {
		return createThreshold(i, Type_Voltage, name, UnitStr_Voltage, value, upperWarn, upperCrit, lowerWarn, lowerCrit, isPresent, false, isInstalled);
	}
	public static IpmiNasThresholdObject createFan(long i, String name, long value, long upperWarn,
			long upperCrit, long lowerWarn, long lowerCrit, boolean isPresent, boolean isInstalled) {
		return createThreshold(i, Type_FanSpeed, name, UnitStr_FanSpeed, value, upperWarn, upperCrit, lowerWarn, lowerCrit, isPresent, false, isInstalled);
	}
	
	/**
	 * CurrentValue, UnitString and the four threshold attributes are left unset here.
	 */
	private static IpmiNasThresholdObject createThreshold(long i, int type, String name, boolean isPresent, boolean isFailed, boolean isInstalled, boolean hasAcPower) {
		IpmiNasThresholdObject threshold = new IpmiNasThresholdObject();
		threshold.setAttribute(ATTRIndex_Index, i);
		threshold.setAttribute(ATTRIndex_Type, type);
		threshold.setAttribute(ATTRIndex_Name, name);
		threshold.setAttribute(ATTRIndex_IsPresent, isPresent);
		threshold.setAttribute(ATTRIndex_IsFailed, isFailed);
		threshold.setAttribute(ATTRIndex_IsInstalled, isInstalled);
		threshold.setAttribute(ATTRIndex_HasAcPower, hasAcPower);
		threshold.setAttribute(ATTRIndex_ReadingType, 1);
		return threshold;
	}
	
	private static IpmiNasThresholdObject createThreshold(long i, int type, String name, boolean isFailed, int readingType) {
		IpmiNasThresholdObject threshold = new IpmiNasThresholdObject();
		threshold.setAttribute(ATTRIndex_Index, i);
		threshold.setAttribute(ATTRIndex_Type, type);
		threshold.setAttribute(ATTRIndex_Name, name);
		threshold.setAttribute(ATTRIndex_IsFailed, isFailed);
		threshold.setAttribute(ATTRIndex_IsPresent, true);
		threshold.setAttribute(ATTRIndex_IsInstalled, true);
		threshold.setAttribute(ATTRIndex_HasAcPower, true);
		threshold.setAttribute(ATTRIndex_ReadingType, readingType);
		return threshold;
	}
	
	/**
	 * HasAcPower is always true and ReadingType always 1 here, whatever the sensor type.
	 */
	private static IpmiNasThresholdObject createThreshold(long i, int type, String name, String unitStr, long value, long upperWarn,
			long upperCrit, long lowerWarn, long lowerCrit, boolean isPresent, boolean isFailed, boolean isInstalled) {
		IpmiNasThresholdObject threshold = new IpmiNasThresholdObject();
		threshold.setAttribute(ATTRIndex_Index, i);
		threshold.setAttribute(ATTRIndex_Type, type);
		threshold.setAttribute(ATTRIndex_Name, name);
		threshold.setAttribute(ATTRIndex_UnitString, unitStr);
		threshold.setAttribute(ATTRIndex_CurrentValue, value);
		// Negative readings may come with inverted boundaries, so swap them back
		if(value < 0 && upperWarn < lowerWarn) {
			threshold.setAttribute(ATTRIndex_WarningUpperThreshold, lowerWarn);
			threshold.setAttribute(ATTRIndex_CriticalUpperThreshold, lowerCrit);
			threshold.setAttribute(ATTRIndex_WarningLowerThreshold, upperWarn);
			threshold.setAttribute(ATTRIndex_CriticalLowerThreshold, upperCrit);
		} else {
			threshold.setAttribute(ATTRIndex_WarningUpperThreshold, upperWarn);
			threshold.setAttribute(ATTRIndex_CriticalUpperThreshold, upperCrit);
			threshold.setAttribute(ATTRIndex_WarningLowerThreshold, lowerWarn);
			threshold.setAttribute(ATTRIndex_CriticalLowerThreshold, lowerCrit);
		}
		threshold.setAttribute(ATTRIndex_IsPresent, isPresent);
		threshold.setAttribute(ATTRIndex_IsFailed, isFailed);
		threshold.setAttribute(ATTRIndex_IsInstalled, isInstalled);
		threshold.setAttribute(ATTRIndex_HasAcPower, true);
		threshold.setAttribute(ATTRIndex_ReadingType, 1);
		return threshold;
	}
}
