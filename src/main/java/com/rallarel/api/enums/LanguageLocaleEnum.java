package com.rallarel.api.enums;

/**
 * The languages a message can be shown in; toString() gives lang_COUNTRY.
 */
public enum LanguageLocaleEnum {
	en_US;
}
