package com.rallarel.common.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
	 * Makes HttpsURLConnection accept any certificate and host name, for servers with
	 * self-signed certificates.
	 */
	public static void trustHttpsCertificates() throws Exception {
		TrustManager[] trustAll = { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}
}
