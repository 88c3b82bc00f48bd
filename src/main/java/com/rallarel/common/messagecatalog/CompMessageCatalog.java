package com.rallarel.common.messagecatalog;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A component's message catalog: a resource bundle of messages whose {0}, {1}... are filled
 * with the parameters given.
 */
public class CompMessageCatalog {

	/**
	 * Passed by callers that take no locale: the catalog's own locale is used.
	 */
	protected static Locale nullLocale = null;

	private String bundleName;
	private Locale catalogLocale;

	public void initCatalog(String bundleName, Locale locale) {
		this.bundleName = bundleName;
		this.catalogLocale = locale;
		ResourceBundle.getBundle(bundleName, locale);
	}

	public String getMessageById(Locale locale, String id, Object... params) {
		String message;
		try {
			message = ResourceBundle.getBundle(bundleName, locale == null ? catalogLocale : locale).getString(id);
		} catch (MissingResourceException ex) {
			return id;
		}
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				message = message.replace("{" + i + "}", String.valueOf(params[i]));
			}
		}
		return message;
	}
}
