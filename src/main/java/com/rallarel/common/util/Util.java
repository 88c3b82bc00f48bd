package com.rallarel.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Small helpers shared by the agent code.
 */
public class Util {

	private Util() {
	}

	/**
	 * The exception's class and message, followed by its first stack frame.
	 */
	public static String createExceptionStackStringShort(Throwable ex) {
		StringBuilder ret = new StringBuilder(ex.toString());
		StackTraceElement[] stack = ex.getStackTrace();
		if (stack.length > 0) {
			ret.append(" at ").append(stack[0]);
		}
		return ret.toString();
	}

	/**
	 * Joins the items with ',' (", " when withSpace), each in double quotes when quoted.
	 */
	public static String listToString(Collection<?> list, boolean quoted, boolean withSpace) {
		StringBuilder ret = new StringBuilder();
		for (Object item : list) {
			if (ret.length() > 0) {
				ret.append(withSpace ? ", " : ",");
			}
			ret.append(quoted ? "\"" + item + "\"" : String.valueOf(item));
		}
		return ret.toString();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepInSeconds(long seconds) {
		sleep(seconds * 1000L);
	}

	/**
	 * Splits at every occurrence of the character, keeping empty parts: "a,,b" gives "a", "", "b".
	 */
	public static String[] splitString(String text, char split) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = text.indexOf(split); i >= 0; i = text.indexOf(split, start)) {
			parts.add(text.substring(start, i));
			start = i + 1;
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Makes HttpsURLConnection trust the certificates of the trust store that the system property
	 * javax.net.ssl.trustStore names (password javax.net.ssl.trustStorePassword), such as a
	 * server's self-signed certificate, or else the JVM's own authorities. Host names are checked.
	 */
	public static void trustHttpsCertificates() throws Exception {
		KeyStore store = null;
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path != null) {
			String password = System.getProperty("javax.net.ssl.trustStorePassword");
			store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(path)) {
				store.load(in, password == null ? null : password.toCharArray());
			}
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
