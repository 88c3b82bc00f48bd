// Stand-in for the maker's localization service (not to be had): hands message look-ups to a
// component's message catalog.
package com.dell.dsm.services.localization;

import com.rallarel.common.messagecatalog.CompMessageCatalog;

import java.util.Locale;

public class DsmLocalizationCompCatalogProvider {

	private final CompMessageCatalog catalog;

	public DsmLocalizationCompCatalogProvider(String name, CompMessageCatalog catalog) {
		this.catalog = catalog;
	}

	public String getMessage(Locale locale, String messageId, Object... parameters) {
		return catalog.getMessageById(locale, messageId, parameters);
	}
}
