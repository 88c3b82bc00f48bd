/*
 * Formats a date as fourteen digits from year down to second, in the JVM's default time zone.
 */
package com.rallarel.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private DateUtil() {
	}

	public static String dateAs_yyyymmddhhmmss(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
}
