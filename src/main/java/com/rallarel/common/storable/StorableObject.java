/*
 * Holds an object's attributes as text keyed by index and turns them to and from one saved string.
 * Setters store text and the typed getters parse it again on each read, so a value set as a long
 * also reads back as a String or an int. toSavedString escapes each value and setAttributes undoes
 * this through unescape. toSavedListStr packs a list of objects into one attribute of another
 * object, and parseArrayFromSavedString unpacks it.
 */
package com.rallarel.common.storable;

import com.rallarel.common.util.Util;
import com.rallarel.common.util.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of every data class. Attributes are kept as text by their index; a saved string holds
 * each set attribute as "index:value", the attributes joined by split2 and the objects of a list
 * joined by split. Inside a value a split character is written as its replace string (each
 * replace string begins with '-') and a '-' as "--", so saved lists nest inside each other.
 */
public abstract class StorableObject {

	/**
	 * Never appears raw inside a saved value, so splitting at it finds only the boundaries between
	 * list objects.
	 */
	protected static final char defaultSplit = ';';
	protected static final String defaultSplitReplace = "-sc-";
	protected static final char defaultSplit2 = ',';
	protected static final String defaultSplit2Replace = "-cm-";

	/**
	 * Kept sorted by index, so saved strings list attributes in ascending index order, whatever
	 * order they were set in.
	 */
	private final TreeMap<Integer, String> attributes = new TreeMap<Integer, String>();

	protected boolean runFilters = false;

	public String getTableName() {
		return getClass().getSimpleName();
	}

	public String getSQLTableName() {
		return getTableName();
	}

	public String getUserName() {
		return getTableName();
	}

	public StorableAttribute[] getColumns() {
		return new StorableAttribute[0];
	}

	public void parseFromXml(ArrayList<Node> nodeList) {
	}

	/**
	 * Null removes the attribute, so it then reads as "" and is left out of saved strings; ""
	 * itself is kept and saves as, for example, "5:".
	 */
	public void setAttribute(Integer index, String value) {
		if (value == null) {
			attributes.remove(index);
		} else {
			attributes.put(index, value);
		}
	}

	public void setAttribute(Integer index, boolean value) {
		setAttribute(index, Boolean.toString(value));
	}

	public void setAttribute(Integer index, long value) {
		setAttribute(index, Long.toString(value));
	}

	public void setAttribute(Integer index, String[] value) {
		setAttribute(index, value == null ? null : Util.listToString(Arrays.asList(value), false, false));
	}

	public void setAttribute(Integer index, List<String> value) {
		setAttribute(index, value == null ? null : Util.listToString(value, false, false));
	}

	/**
	 * Never null: an attribute that is not set reads as "".
	 */
	public String getAttributeString(Integer index) {
		String value = attributes.get(index);
		return value == null ? "" : value;
	}

	/**
	 * Only "true" (in any case) or "1" is true; "", "0", "yes" and any other text read as false.
	 */
	public boolean getAttributeBoolean(Integer index) {
		String value = getAttributeString(index).trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	/**
	 * Reads "true" and "false" as 1 and 0, and "" as 0; any other text that is not a whole number
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public long getAttributeLong(Integer index) {
		String value = getAttributeString(index).trim();
		if (value.length() == 0) {
			return 0;
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return getAttributeBoolean(index) ? 1 : 0;
		}
		return Long.parseLong(value);
	}

	public int getAttributeInt(Integer index) {
		// The cast keeps only the low 32 bits, so a stored 4294967297 reads as 1.
		return (int) getAttributeLong(index);
	}

	public String[] getAttributeStringArray(Integer index) {
		return getAttributeStringArray(index, ',');
	}

	public String[] getAttributeStringArray(Integer index, char split) {
		String value = getAttributeString(index);
		// Needed because splitString on "" gives one empty part, not none.
		if (value.length() == 0) {
			return new String[0];
		}
		return Util.splitString(value, split);
	}

	public String toSavedString() {
		return toSavedString(defaultSplit, defaultSplitReplace, defaultSplit2, defaultSplit2Replace);
	}

	public String toTransportString() {
		return toSavedString();
	}

	/**
	 * Reads what toTransportString (or toSavedString) wrote.
	 */
	public void setAttributes(String savedString) {
		setAttributes(savedString, defaultSplit, defaultSplitReplace, defaultSplit2, defaultSplit2Replace);
	}

	protected String toSavedString(char split, String splitReplace, char split2, String split2Replace) {
		StringBuilder ret = new StringBuilder();
		// Each pair is the index, ':' and the escaped value: "a;b-c" at index 3 becomes
		// "3:a-sc-b--c".
		for (Map.Entry<Integer, String> entry : attributes.entrySet()) {
			if (ret.length() > 0) {
				ret.append(split2);
			}
			ret.append(entry.getKey()).append(':');
			for (char c : entry.getValue().toCharArray()) {
				// '-' is doubled so that a value holding "-sc-" as plain text is not read back as
				// an escaped ';': it is written as "--sc--".
				ret.append(c == split ? splitReplace : c == split2 ? split2Replace : c == '-' ? "--" : String.valueOf(c));
			}
		}
		return ret.toString();
	}

	protected void setAttributes(String savedString, char split, String splitReplace, char split2, String split2Replace) {
		// Clears first, so attributes missing from the string do not survive from an earlier call.
		attributes.clear();
		for (String pair : Util.splitString(savedString, split2)) {
			int colon = pair.indexOf(':');
			// Parts with no colon, or with a colon at the start, are skipped, so an empty string
			// gives no attributes. The first colon ends the index, so later colons stay in the
			// value, and an index that is not a number throws NumberFormatException.
			if (colon > 0) {
				attributes.put(Integer.valueOf(pair.substring(0, colon).trim()),
						unescape(pair.substring(colon + 1), split, splitReplace, split2, split2Replace));
			}
		}
	}

	private static String unescape(String value, char split, String splitReplace, char split2, String split2Replace) {
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			// "--" is tested first so that an escaped '-' is never taken as the start of a replace
			// string.
			if (value.startsWith("--", i)) {
				ret.append('-');
				i++;
			} else if (value.startsWith(splitReplace, i)) {
				ret.append(split);
				i += splitReplace.length() - 1;
			} else if (value.startsWith(split2Replace, i)) {
				ret.append(split2);
				i += split2Replace.length() - 1;
			} else {
				ret.append(value.charAt(i));
			}
		}
		return ret.toString();
	}

	public static void toSavedListStr(StorableObject obj, Integer index, List<? extends StorableObject> list) {
		toSavedListStr(obj, index, list, defaultSplit, defaultSplitReplace, defaultSplit2, defaultSplit2Replace);
	}

	public static void toSavedListStr(StorableObject obj, Integer index, List<? extends StorableObject> list,
			char split, String splitReplace, char split2, String split2Replace) {
		StringBuilder ret = new StringBuilder();
		// A null or empty list stores "" rather than removing the attribute.
		if (list != null) {
			for (StorableObject item : list) {
				if (ret.length() > 0) {
					ret.append(split);
				}
				// Split characters inside the item's values are escaped, so split marks only item
				// boundaries. When the owner is saved in turn, its '-' are doubled again: a ';'
				// written as "-sc-" at the first level becomes "--sc--" at the second and
				// "----sc----" at the third.
				ret.append(item.toSavedString(split, splitReplace, split2, split2Replace));
			}
		}
		obj.setAttribute(index, ret.toString());
	}

	public static <T extends StorableObject> ArrayList<T> parseArrayFromSavedString(Class<T> objClass, String savedString) {
		return parseArrayFromSavedString(objClass, savedString, defaultSplit, defaultSplitReplace, defaultSplit2, defaultSplit2Replace);
	}

	public static <T extends StorableObject> ArrayList<T> parseArrayFromSavedString(Class<T> objClass, String savedString,
			char split, String splitReplace, char split2, String split2Replace) {
		ArrayList<T> ret = new ArrayList<T>();
		// Without this, an empty string would split into one part and give one object with no
		// attributes.
		if (savedString == null || savedString.length() == 0) {
			return ret;
		}
		for (String item : Util.splitString(savedString, split)) {
			try {
				java.lang.reflect.Constructor<T> constructor = objClass.getDeclaredConstructor();
				// Made accessible so that classes with a private no-argument constructor can still
				// be built; a class without one fails with IllegalArgumentException.
				constructor.setAccessible(true);
				T obj = constructor.newInstance();
				obj.setAttributes(item, split, splitReplace, split2, split2Replace);
				ret.add(obj);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException("Cannot create " + objClass.getName(), ex);
			}
		}
		return ret;
	}

	public String toDebugString() {
		return toDebugString(0);
	}

	/**
	 * One line per set column, "name: value", indented by the given number of tabs.
	 */
	public String toDebugString(int indent) {
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			tabs.append('\t');
		}
		StringBuilder ret = new StringBuilder();
		ret.append(tabs).append(getUserName());
		for (StorableAttribute column : getColumns()) {
			// Columns with no set value are left out; each value is shown as stored.
			if (attributes.containsKey(column.getIndex())) {
				ret.append('\n').append(tabs).append('\t').append(column.getName()).append(": ")
						.append(attributes.get(column.getIndex()));
			}
		}
		return ret.toString();
	}
}
