package com.rallarel.common.storable;

/**
 * One column of a StorableObject: its attribute index and its column name. The type code is
 * the stored column's type, which nothing here reads.
 */
public class StorableAttribute {

	private final Integer index;
	private final String name;

	public StorableAttribute(Integer index, String name, int typeCode) {
		this.index = index;
		this.name = name;
	}

	public Integer getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
}
