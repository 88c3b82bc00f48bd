package com.rallarel.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressHelper {

	private InetAddressHelper() {
	}

	/**
	 * True for the wildcard address (0.0.0.0 or ::), written in any form. Host names are not
	 * looked up.
	 */
	public static boolean isAnyLocalAddress(String address) {
		String text = address.trim();
		if (text.length() == 0 || !(text.indexOf(':') >= 0 || text.matches("[0-9.]+"))) {
			return false;
		}
		try {
			return InetAddress.getByName(text).isAnyLocalAddress();
		} catch (UnknownHostException ex) {
			return false;
		}
	}
}
