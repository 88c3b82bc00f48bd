/*
 * Stored record for an IPMI-managed NAS server, kept in the table named "nas". It fixes the
 * attribute indexes and column list that StorableObject uses to persist it, and defines numeric
 * codes for power methods and power states. The four threshold lists are stored as saved strings
 * under private indexes. They are reached only through typed getters and setters, which convert
 * with StorableObject's parse and save helpers, and getAllNasThreshold merges them.
 */
package com.rallarel.nas;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;

import java.util.ArrayList;

public class IpmiNasServer extends StorableObject {

	public static final String STRINGName = "nas";
	/**
	 * Numeric action codes 1-4; the PowerState codes below reuse 1 and 2, so keep the two sets
	 * apart.
	 */
	public static final int Method_PowerOn = 1;
	public static final int Method_PowerOff = 2;
	public static final int Method_PowerReboot = 3;
	public static final int Method_ClearSel = 4;

	public static final int PowerState_On = 1;
	public static final int PowerState_Off = 2;

	/**
	 * Each index appears once in columns, which binds it to a stored column name; together they
	 * run from 1 to 12.
	 */
	public static final Integer ATTRIndex_IsConnected = 1;
	public static final Integer ATTRIndex_ErrorMessage = 2;
	public static final Integer ATTRIndex_PowerState = 3;

	/**
	 * The threshold indexes stay private, so callers go through the typed getters and setters
	 * below.
	 */
	private static final Integer ATTRIndex_TemperatureThresholds = 4;
	private static final Integer ATTRIndex_FanSpeedThresholds = 5;
	private static final Integer ATTRIndex_VoltageThresholds = 6;
	private static final Integer ATTRIndex_PowerSupplyThresholds = 7;

	public static final Integer ATTRIndex_SingleBitEccError = 8;
	public static final Integer ATTRIndex_DoubleBitEccError = 9;
	public static final Integer ATTRIndex_Nmi = 10;
	public static final Integer ATTRIndex_PciBusError = 11;

	public static final Integer ATTRIndex_DetailedErrorMessage = 12;
	/*
	 * Columns stored for the NAS server
	 */
	private static StorableAttribute[] columns = {

	new StorableAttribute(ATTRIndex_IsConnected, "IsConnected",
			2),
			new StorableAttribute(ATTRIndex_ErrorMessage, "ErrorMessage",
					10),
			new StorableAttribute(ATTRIndex_PowerState, "PowerState",
					2),
			new StorableAttribute(ATTRIndex_TemperatureThresholds,
					"TempatureThresholds",
					11),
			new StorableAttribute(ATTRIndex_FanSpeedThresholds,
					"FanSpeedThresholds",
					11),
			new StorableAttribute(ATTRIndex_VoltageThresholds,
					"VoltageThresholds",
					11),
			new StorableAttribute(ATTRIndex_PowerSupplyThresholds,
					"PowerSupplyThresholds",
					11),
			new StorableAttribute(ATTRIndex_SingleBitEccError,
					"SingleBitEccError", 2),
			new StorableAttribute(ATTRIndex_DoubleBitEccError,
					"DoubleBitEccError", 2),
			new StorableAttribute(ATTRIndex_Nmi, "Nmi",
					2),
			new StorableAttribute(ATTRIndex_PciBusError, "PciBusError",
					2),
			new StorableAttribute(ATTRIndex_DetailedErrorMessage,
					"DetailedErorrMessage",
					11)

	};

	/**
	 * runFilters is an inherited StorableObject flag, switched on for every instance.
	 */
	public IpmiNasServer() {
		super();
		this.runFilters = true;
	}

	@Override
	public String getTableName() {

		return STRINGName;
	}

	/**
	 * Returns the same name as getTableName.
	 */
	public String getSQLTableName() {

		return STRINGName;
	}

	@Override
	public StorableAttribute[] getColumns() {

		return columns;
	}

	/**
	 * Gives static access to the same column array that getColumns returns, for use without an
	 * instance.
	 */
	protected static StorableAttribute[] getAttrColumns() {

		return columns;
	}

	/**
	 * Parses the saved string in the fan speed attribute into threshold objects; the three sibling
	 * getters do the same for their own attributes.
	 */
	public ArrayList<IpmiNasThresholdObject> getFanSpeedThresholds() {
		return StorableObject.parseArrayFromSavedString(
				IpmiNasThresholdObject.class,
				getAttributeString(ATTRIndex_FanSpeedThresholds));
	}

	/**
	 * Serializes the list into the fan speed attribute via toSavedListStr; the sibling setters
	 * work the same way.
	 */
	public void setFanSpeedThresholds(ArrayList<IpmiNasThresholdObject> value) {
		StorableObject.toSavedListStr(this, ATTRIndex_FanSpeedThresholds, value);
	}

	public ArrayList<IpmiNasThresholdObject> getPowerSupplyThresholds() {
		return StorableObject.parseArrayFromSavedString(
				IpmiNasThresholdObject.class,
				getAttributeString(ATTRIndex_PowerSupplyThresholds));
	}

	public void setPowerSupplyThresholds(ArrayList<IpmiNasThresholdObject> value) {
		StorableObject.toSavedListStr(this, ATTRIndex_PowerSupplyThresholds,
				value);
	}

	public ArrayList<IpmiNasThresholdObject> getVoltageThresholds() {
		return StorableObject.parseArrayFromSavedString(
				IpmiNasThresholdObject.class,
				getAttributeString(ATTRIndex_VoltageThresholds));
	}

	public void setVoltageThresholds(ArrayList<IpmiNasThresholdObject> value) {
		StorableObject.toSavedListStr(this, ATTRIndex_VoltageThresholds, value);
	}

	public ArrayList<IpmiNasThresholdObject> getTemperatureThresholds() {
		return StorableObject.parseArrayFromSavedString(
				IpmiNasThresholdObject.class,
				getAttributeString(ATTRIndex_TemperatureThresholds));
	}

	public void setTemperatureThresholds(ArrayList<IpmiNasThresholdObject> value) {
		StorableObject.toSavedListStr(this, ATTRIndex_TemperatureThresholds,
				value);
	}

	/**
	 * Concatenates fan speed, power supply, temperature and voltage thresholds in that order,
	 * parsing each attribute afresh through its getter.
	 */
	public ArrayList<IpmiNasThresholdObject> getAllNasThreshold() {
		ArrayList<IpmiNasThresholdObject> allThresholds = new ArrayList<IpmiNasThresholdObject>();
		allThresholds.addAll(this.getFanSpeedThresholds());
		allThresholds.addAll(this.getPowerSupplyThresholds());
		allThresholds.addAll(this.getTemperatureThresholds());
		allThresholds.addAll(this.getVoltageThresholds());
		return allThresholds;
	}

}
