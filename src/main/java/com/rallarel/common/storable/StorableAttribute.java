package com.rallarel.common.storable;

/**
 * One column of a StorableObject: its attribute index, its column name and its type code.
 */
public class StorableAttribute {

	private final Integer index;
	private final String name;
	private final int typeCode;

	public StorableAttribute(Integer index, String name, int typeCode) {
		this.index = index;
		this.name = name;
		this.typeCode = typeCode;
	}

	public Integer getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public int getTypeCode() {
		return typeCode;
	}
}
