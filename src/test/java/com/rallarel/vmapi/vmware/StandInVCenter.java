package com.rallarel.vmapi.vmware;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.vmapi.VirtualCluster;
import com.rallarel.vmapi.VirtualHost;
import com.rallarel.vmapi.VirtualServerConnection;
import com.rallarel.vmapi.vmware.methods.VmWareMethod;
import com.rallarel.vmapi.vmware.methods.VmWareMethodException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Where the tests find the stand-in vCenter (stubs/vcenter/start.sh): system property
 * vcenter.host, by default the stand-in's proxy on this machine; the stand-in takes any user.
 */
public class StandInVCenter {

	public static final String HOST = System.getProperty("vcenter.host", "127.0.0.1:8443");

	public static VmWareViJavaConnection connect() throws Exception {
		Util.trustHttpsCertificates();
		VirtualServerConnection server = new VirtualServerConnection();
		server.setAttribute(VirtualServerConnection.ATTRIndex_HostName, HOST);
		server.setAttribute(VirtualServerConnection.ATTRIndex_UserName, "user");
		server.setAttribute(VirtualServerConnection.ATTRIndex_UseHttps, true);
		server.setPassword("pass");
		VmWareViJavaConnection conn = VmWareViJavaConnection.createVMWareConnection(server);
		conn.connect(false);
		return conn;
	}

	/** Presents a LUN of the stand-in's storage array, or grows it; copyOf names a datastore to copy. */
	public static void presentLun(String uuid, long mb, String copyOf) throws Exception {
		Util.trustHttpsCertificates();
		HttpURLConnection http = (HttpURLConnection) new URL("https://" + HOST + "/standin/lun?uuid=" + uuid + "&mb=" + mb
				+ (copyOf == null ? "" : "&copyof=" + copyOf)).openConnection();
		http.setRequestMethod("POST");
		// Any status other than 200 is an error; getResponseCode is what sends the request.
		if (http.getResponseCode() != 200) {
			throw new IllegalStateException("stand-in refused the LUN: " + http.getResponseCode());
		}
		// The body is read to its end before the method returns.
		try (InputStream in = http.getInputStream()) {
			while (in.read() >= 0) {
				// drain
			}
		}
	}

	/** Runs the method and checks that it fails with the catalog's message for it. */
	public static void assertFailsWith(VmWareViJavaConnection conn, VmWareMethod method, String message) {
		try {
			// fail throws an AssertionError, which the catch below does not take, so a method that
			// succeeds fails the test.
			conn.runMethod(method);
			org.junit.Assert.fail("expected " + message);
		} catch (VmWareMethodException ex) {
			org.junit.Assert.assertEquals(OsMessageCatalog.getMessage("OS_ErrorRunningVmwareMethod", method.getMethodName(), message),
					ex.getMessage());
		}
	}

	public static VirtualHost host(VmWareViJavaConnection conn, String name) throws Exception {
		// Searches every cluster's host list for an exact name and returns null when none matches.
		// The tests look up DC0_H0 this way too, so they need it to be listed among
		// getClusterInformation's clusters.
		for (VirtualCluster cluster : conn.getClusterInformation()) {
			for (VirtualHost host : cluster.getHostList()) {
				if (host.getAttributeString(VirtualHost.ATTRIndex_Name).equals(name)) {
					return host;
				}
			}
		}
		return null;
	}

	public static ArrayList<String> lunNames(VirtualHost host) {
		ArrayList<String> names = new ArrayList<String>();
		for (com.rallarel.vmapi.VirtualScsiLun lun : host.getLunList()) {
			names.add(lun.getAttributeString(com.rallarel.vmapi.VirtualScsiLun.ATTRIndex_Name));
		}
		return names;
	}
}
