/*
 * Keeps the version string trimmed; getMajor parses the part before the first dot, so " 10.2 "
 * gives 10.
 */
package com.rallarel.common.util;

/**
 * A dotted release version such as "6.5.0".
 */
public class Release {

	private final String version;

	public Release(String version) {
		this.version = version.trim();
	}

	public int getMajor() {
		return Integer.parseInt(Util.splitString(version, '.')[0].trim());
	}

	@Override
	public String toString() {
		return version;
	}
}
