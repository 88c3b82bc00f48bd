package com.rallarel.common.net;

/**
 * Builds http and https URLs from a host. The host may carry its own ":port"; a bare IPv6
 * literal is put in brackets.
 */
public class UriHelper {

	private UriHelper() {
	}

	public static String getHttpUrlAsString(String host, int port) {
		return "http://" + hostPart(host) + ":" + port;
	}

	public static String getHttpsUrlAsString(String host, int port) {
		return "https://" + hostPart(host) + ":" + port;
	}

	public static String getHttpUrlAsString(String host, String path) {
		return "http://" + hostPart(host) + path;
	}

	public static String getHttpsUrlAsString(String host, String path) {
		return "https://" + hostPart(host) + path;
	}

	private static String hostPart(String host) {
		String text = host.trim();
		if (text.indexOf(':') != text.lastIndexOf(':') && !text.startsWith("[")) {
			return "[" + text + "]";
		}
		return text;
	}
}
