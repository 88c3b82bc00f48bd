// Stand-in for the maker's localization service (not to be had): a small working replacement
// that looks each message up in the catalog registered under the descriptor's provider name.
package com.dell.dsm.services.localization;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DsmLocalizationService {

	private static final DsmLocalizationService instance = new DsmLocalizationService();

	private final ConcurrentHashMap<String, DsmLocalizationCompCatalogProvider> providers =
			new ConcurrentHashMap<String, DsmLocalizationCompCatalogProvider>();

	public static DsmLocalizationService get() {
		return instance;
	}

	public void registerProvider(String name, DsmLocalizationCompCatalogProvider provider) {
		providers.put(name, provider);
	}

	public String getLocalizedString(MessageDescriptor descriptor, Locale locale) {
		DsmLocalizationCompCatalogProvider provider = providers.get(descriptor.getProviderName());
		if (provider == null) {
			return descriptor.getMessageId();
		}
		return provider.getMessage(locale, descriptor.getMessageId(), descriptor.getParameters());
	}
}
