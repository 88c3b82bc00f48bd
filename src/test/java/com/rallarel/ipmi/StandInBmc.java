package com.rallarel.ipmi;

import java.net.InetAddress;

/**
 * Where the tests find the stand-in BMC (stubs/ipmi/start.sh): system properties ipmi.host,
 * ipmi.user and ipmi.password, by default the stand-in's own on this machine.
 */
public class StandInBmc {

	public static final String HOST = System.getProperty("ipmi.host", "127.0.0.1");
	public static final String USER = System.getProperty("ipmi.user", "admin");
	public static final String PASSWORD = System.getProperty("ipmi.password", "admin-pass");

	public static IPMIWrapper loggedIn() throws Exception {
		IPMIWrapper wrapper = new IPMIWrapper(InetAddress.getByName(HOST));
		wrapper.setUsername(USER);
		wrapper.setPassword(PASSWORD);
		wrapper.login();
		return wrapper;
	}

	/** Get Chassis Status: 1 on, 0 off. */
	public static int chassisPower() throws Exception {
		IPMIWrapper wrapper = loggedIn();
		try {
			return com.rallarel.ipmi.power.ACPIPower.chassisStatus(wrapper);
		} finally {
			wrapper.logout();
		}
	}
}
