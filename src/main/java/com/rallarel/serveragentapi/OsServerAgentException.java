/*
 * Exception for server agent failures that keeps its MessageDescriptor, so the text can be
 * rendered in any locale after it is thrown. The base Exception message is fixed in English at
 * construction. The sent and received strings are optional and stay null with the one-argument
 * constructor.
 */
package com.rallarel.serveragentapi;

import com.rallarel.api.enums.LanguageLocaleEnum;
import com.dell.dsm.services.localization.DsmLocalizationService;
import com.dell.dsm.services.localization.MessageDescriptor;

import java.util.Locale;

public class OsServerAgentException extends Exception {

	private static final long serialVersionUID = 1394208339975196750L;
	private final String sentString;
	private final String receivedString;
	private MessageDescriptor msgDescriptor = null;

	public OsServerAgentException(MessageDescriptor messageDesc) {
		this(messageDesc, null, null);
	}

	public OsServerAgentException(MessageDescriptor messageDesc, String sent, String received) {
		super(DsmLocalizationService.get().getLocalizedString(messageDesc, Locale.ENGLISH));
		this.msgDescriptor = messageDesc;
		sentString = sent;
		receivedString = received;
	}

	public String getReceivedString() {
		return receivedString;
	}

	public String getSentString() {
		return sentString;
	}
	
	public MessageDescriptor getMessageDescriptor() {
		return msgDescriptor;
	}

	/**
	 * Uses the JVM default locale, so the result can differ from getMessage, which was rendered in
	 * English.
	 */
	@Override
	public String getLocalizedMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * Splits the enum text on "_" and needs at least two parts; for example, "en_US" becomes
	 * Locale("en", "US"). Text with no underscore throws ArrayIndexOutOfBoundsException.
	 */
	public String getLocalizedMessage(LanguageLocaleEnum locale) {
		String[] localeArray = locale.toString().split("_");
		return getLocalizedMessage(new Locale(localeArray[0], localeArray[1]));
	}

	public String getLocalizedMessage(Locale locale) {
		return DsmLocalizationService.get().getLocalizedString(msgDescriptor, locale);
	}

}
