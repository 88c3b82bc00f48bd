// Stand-in for the maker's localization service (not to be had): names a provider, a message id
// and the message's parameters.
package com.dell.dsm.services.localization;

public class MessageDescriptor {

	private final String providerName;
	private final String messageId;
	private final Object[] parameters;

	public MessageDescriptor(String providerName, String messageId, Object... parameters) {
		this.providerName = providerName;
		this.messageId = messageId;
		this.parameters = parameters;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getMessageId() {
		return messageId;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
