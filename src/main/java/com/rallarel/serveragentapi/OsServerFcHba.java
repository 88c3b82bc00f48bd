/*
 * Holds one host adapter port record as a StorableObject with ten attribute slots, filled from XML
 * child nodes by parseFromXml. Node names are matched case-insensitively, and each node is handled
 * in its own try block, so a failure skips only that node. Every instance is created with the
 * inherited runFilters flag set.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsServerFcHba extends StorableObject {

	public static final String STRINGName = "oshba";

	public static final Integer ATTRIndex_WWName = 1;
	public static final Integer ATTRIndex_IsVirtual = 2;
	public static final Integer ATTRIndex_ParentWWN = 3;
	public static final Integer ATTRIndex_Manufacturer = 4;
	public static final Integer ATTRIndex_Model = 5;
	public static final Integer ATTRIndex_DriverVersion = 6;
	public static final Integer ATTRIndex_FirmwareVersion = 7;
	public static final Integer ATTRIndex_PortSpeed = 8;
	public static final Integer ATTRIndex_PortState = 9;
	public static final Integer ATTRIndex_TransportType = 10;

	/**
	 * The TransportType slot is named PortType here, which matches the XML node name read in
	 * parseFromXml rather than the constant name.
	 */
	private static StorableAttribute[] columns = {
		new StorableAttribute(ATTRIndex_WWName, "WWName", 9),
		new StorableAttribute(ATTRIndex_IsVirtual, "IsVirtual", 14),
		new StorableAttribute(ATTRIndex_ParentWWN, "ParentWWN", 9),
		new StorableAttribute(ATTRIndex_Manufacturer, "Manufacturer", 9),
		new StorableAttribute(ATTRIndex_Model, "Model", 9),
		new StorableAttribute(ATTRIndex_DriverVersion, "DriverVersion", 9),
		new StorableAttribute(ATTRIndex_FirmwareVersion, "FirmwareVersion", 9),
		new StorableAttribute(ATTRIndex_PortSpeed, "PortSpeed", 2),
		new StorableAttribute(ATTRIndex_PortState, "PortState", 2),
		new StorableAttribute(ATTRIndex_TransportType, "PortType", 2)
	};

	/**
	 * Sets the inherited runFilters flag on every new instance, before any attribute is parsed.
	 */
	public OsServerFcHba() {
		super();
		runFilters = true;
	}

	public String getTableName() {
		return STRINGName;
	}

	@Override
	public String getSQLTableName() {
		return STRINGName;
	}

	public StorableAttribute[] getColumns() {
		return columns;
	}

	protected static StorableAttribute[] getAttrColumns() {
		return columns;
	}

	@Override
	public void parseFromXml(ArrayList<Node> nodeList) {

		for (Node node : nodeList) {

			// Any exception while reading or setting one node is swallowed, and the loop moves on
			// to the next node with the earlier values kept.
			try {
				if (node.getName().equalsIgnoreCase("WWName")) {

					setAttribute(ATTRIndex_WWName, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("IsVirtual")) {

					// Stored as 0 or 1. Only trimmed text equal to "false" in any case gives 0;
					// anything else, including empty text, gives 1.
					setAttribute(ATTRIndex_IsVirtual, node.getText().trim().equalsIgnoreCase("false") ? 0 : 1);

				} else if (node.getName().equalsIgnoreCase("ParentWWN")) {

					setAttribute(ATTRIndex_ParentWWN, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("Manufacturer")) {

					setAttribute(ATTRIndex_Manufacturer, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("Model")) {

					setAttribute(ATTRIndex_Model, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("DriverVersion")) {

					setAttribute(ATTRIndex_DriverVersion, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("FirmwareVersion")) {

					setAttribute(ATTRIndex_FirmwareVersion, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("PortSpeed")) {

					// Port speed and state are stored as trimmed strings and are not parsed into
					// numbers.
					setAttribute(ATTRIndex_PortSpeed, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("PortState")) {

					setAttribute(ATTRIndex_PortState, node.getText().trim());

				} else if (node.getName().equalsIgnoreCase("PortType")) {

					setAttribute(ATTRIndex_TransportType, node.getText().trim());

				}
			}
			catch (Exception ex) {
				// Just keep going.
			}
		}
	}
}
