/*
 * Represents one free-space process record as a StorableObject whose values live in numbered
 * attribute slots described by the shared columns table. Records are built in one of two ways.
 * setFromService turns each non-blank input string into a new instance through setAttributes.
 * parseFromXml fills an existing instance from XML child nodes, matching each node name
 * case-insensitively against the ATTRName constants. The table, SQL and user names all return the
 * same short name.
 */
package com.rallarel.serveragentapi;

import com.rallarel.common.storable.StorableAttribute;
import com.rallarel.common.storable.StorableObject;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;

public class OsFreeSpaceProcess extends StorableObject {

	/**
	 * Returned unchanged by getTableName, getSQLTableName and getUserName.
	 */
	public static final String STRINGName = "fp";

	/**
	 * Slot numbers passed to setAttribute. Each pairs with the ATTRName constant of the same
	 * suffix in columns, except HashIndex, which has no name constant.
	 */
	public static final Integer ATTRIndex_VolName = 1;
	public static final Integer ATTRIndex_MinNumBlocks = 2;
	public static final Integer ATTRIndex_Index = 3;
	public static final Integer ATTRIndex_State = 4;
	public static final Integer ATTRIndex_StateStr = 5;
	public static final Integer ATTRIndex_Message = 6;
	public static final Integer ATTRIndex_IsFinished = 7;
	public static final Integer ATTRIndex_IsErrored = 8;
	public static final Integer ATTRIndex_CurrentProgress = 9;
	public static final Integer ATTRIndex_TotalProgress = 10;
	public static final Integer ATTRIndex_CurrentProgress2 = 11;	
	public static final Integer ATTRIndex_TotalProgress2 = 12;	
	public static final Integer ATTRIndex_HashIndex = 13;
	public static final Integer ATTRIndex_IsRunning = 14;
	public static final Integer ATTRIndex_ExtentList = 15;
	public static final Integer ATTRIndex_PhyVolList = 16;
	public static final Integer ATTRIndex_MessageId = 17;
	
	/**
	 * Node names that parseFromXml accepts, in any letter case, and the column names given to the
	 * matching slots.
	 */
	public static final String ATTRName_VolName = "VolName";
	public static final String ATTRName_MinNumBlocks = "MinNumBlocks";
	public static final String ATTRName_Index = "Index";
	public static final String ATTRName_State = "State";
	public static final String ATTRName_StateStr = "StateStr";
	public static final String ATTRName_Message = "Message";
	public static final String ATTRName_IsFinished = "IsFinished";
	public static final String ATTRName_IsErrored = "IsErrored";
	public static final String ATTRName_CurrentProgress = "CurrentProgress";
	public static final String ATTRName_TotalProgress = "TotalProgress";
	public static final String ATTRName_CurrentProgress2 = "CurrentProgress2";	
	public static final String ATTRName_TotalProgress2 = "TotalProgress2";	
	public static final String ATTRName_IsRunning = "IsRunning";
	public static final String ATTRName_ExtentList = "ExtentList";
	public static final String ATTRName_PhyVolList = "PhyVolList";
	public static final String ATTRName_MessageId = "MessageId";

	/**
	 * One array shared by every instance, with one entry per index constant from 1 to 17, in index
	 * order.
	 */
	private final static StorableAttribute[] columns = {
		new StorableAttribute(ATTRIndex_VolName, ATTRName_VolName, 9),
		new StorableAttribute(ATTRIndex_MinNumBlocks, ATTRName_MinNumBlocks, 4),
		new StorableAttribute(ATTRIndex_Index, ATTRName_Index, 4),
		new StorableAttribute(ATTRIndex_State, ATTRName_State, 4),
		new StorableAttribute(ATTRIndex_StateStr, ATTRName_StateStr, 9),
		new StorableAttribute(ATTRIndex_Message, ATTRName_Message, 9),
		new StorableAttribute(ATTRIndex_IsFinished, ATTRName_IsFinished, 2),
		new StorableAttribute(ATTRIndex_IsErrored, ATTRName_IsErrored, 2),
		new StorableAttribute(ATTRIndex_CurrentProgress, ATTRName_CurrentProgress, 2),		
		new StorableAttribute(ATTRIndex_TotalProgress, ATTRName_TotalProgress, 2),				
		new StorableAttribute(ATTRIndex_CurrentProgress2, ATTRName_CurrentProgress2, 2),		
		new StorableAttribute(ATTRIndex_TotalProgress2, ATTRName_TotalProgress2, 2),
		new StorableAttribute(ATTRIndex_HashIndex, "", 4),
		new StorableAttribute(ATTRIndex_IsRunning, ATTRName_IsRunning, 2),
		new StorableAttribute(ATTRIndex_ExtentList, ATTRName_ExtentList, 11),
		new StorableAttribute(ATTRIndex_PhyVolList, ATTRName_PhyVolList, 11),
		new StorableAttribute(ATTRIndex_MessageId, ATTRName_MessageId, 9)
	};

	public String getTableName() {
		return STRINGName;
	}
	
	@Override
	public String getSQLTableName() {
		return STRINGName;
	}

	@Override
	public String getUserName() {
		return STRINGName;
	}

	public StorableAttribute[] getColumns() {
		return columns;
	}

	/**
	 * Returns the same array object as getColumns, so a change to an element is seen by every
	 * instance.
	 */
	protected static StorableAttribute[] getAttrColumns() {
		return columns;
	}
	
	/**
	 * Builds one record per non-blank string. Entries that are empty or only whitespace are
	 * skipped, so ["x", "  ", "y"] gives a list of two. An empty array gives an empty list, and a
	 * null element throws NullPointerException at trim.
	 */
	public static ArrayList<OsFreeSpaceProcess> setFromService(String[] iInputStrs) {

		ArrayList<OsFreeSpaceProcess> retObjects = new ArrayList<OsFreeSpaceProcess>();
		
		for (int i=0; i<iInputStrs.length;i++) {
			if (iInputStrs[i].trim().length() == 0) {
				continue;
			}
			// A fresh instance for each string keeps entries from sharing attribute values.
			OsFreeSpaceProcess obj = new OsFreeSpaceProcess();
			obj.setAttributes(iInputStrs[i]);
			retObjects.add(obj);
		}
		return retObjects;
	}

	/**
	 * Each node sets at most one slot: the first name that matches wins, and unknown names are
	 * ignored. A repeated name overwrites the earlier value. There is no try block here, so
	 * non-numeric text in a numeric node throws NumberFormatException and stops the loop, leaving
	 * earlier nodes applied.
	 */
	@Override
	public void parseFromXml(ArrayList<Node> nodeList) {

		for (Node node : nodeList) {

			if (node.getName().equalsIgnoreCase(ATTRName_Index)) {

				// Index, MinNumBlocks and State are parsed as Long, while the progress fields
				// below use Integer.
				setAttribute(ATTRIndex_Index, Long.parseLong(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_MinNumBlocks)) {

				setAttribute(ATTRIndex_MinNumBlocks, Long.parseLong(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_VolName)) {

				setAttribute(ATTRIndex_VolName, node.getText().trim());

			} else if (node.getName().equalsIgnoreCase(ATTRName_State)) {

				setAttribute(ATTRIndex_State, Long.parseLong(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_StateStr)) {

				setAttribute(ATTRIndex_StateStr, node.getText().trim());

			} else if (node.getName().equalsIgnoreCase(ATTRName_Message)) {

				setAttribute(ATTRIndex_Message, node.getText().trim());

			} else if (node.getName().equalsIgnoreCase(ATTRName_IsFinished)) {

				// True only when the trimmed text equals "true" in any case, so " TRUE " gives
				// true while "1" or "yes" gives false. The same rule applies to IsErrored and
				// IsRunning.
				setAttribute(ATTRIndex_IsFinished, node.getText().trim().equalsIgnoreCase("true"));

			} else if (node.getName().equalsIgnoreCase(ATTRName_IsErrored)) {

				setAttribute(ATTRIndex_IsErrored, node.getText().trim().equalsIgnoreCase("true"));

			} else if (node.getName().equalsIgnoreCase(ATTRName_IsRunning)) {

				setAttribute(ATTRIndex_IsRunning, node.getText().trim().equalsIgnoreCase("true"));

			} else if (node.getName().equalsIgnoreCase(ATTRName_CurrentProgress)) {

				// Integer.parseInt rejects values outside the int range, so text such as
				// "3000000000" throws here, even though it would fit the Long used for Index.
				setAttribute(ATTRIndex_CurrentProgress, Integer.parseInt(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_TotalProgress)) {

				setAttribute(ATTRIndex_TotalProgress, Integer.parseInt(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_CurrentProgress2)) {

				setAttribute(ATTRIndex_CurrentProgress2, Integer.parseInt(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_TotalProgress2)) {

				setAttribute(ATTRIndex_TotalProgress2, Integer.parseInt(node.getText().trim()));

			} else if (node.getName().equalsIgnoreCase(ATTRName_ExtentList)) {

				setAttribute(ATTRIndex_ExtentList, node.getText().trim());

			} else if (node.getName().equalsIgnoreCase(ATTRName_PhyVolList)) {

				setAttribute(ATTRIndex_PhyVolList, node.getText().trim());

			} else if (node.getName().equalsIgnoreCase(ATTRName_MessageId)) {

				setAttribute(ATTRIndex_MessageId, node.getText().trim());

			}			
		}
	}
}
