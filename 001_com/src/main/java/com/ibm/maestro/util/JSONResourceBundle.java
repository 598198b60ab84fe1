package com.ibm.maestro.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle over the key/value map of a JSON message document for one locale.
 */
public class JSONResourceBundle extends ResourceBundle {

	private final Locale locale;
	private final Map<String, Object> messages;

	public JSONResourceBundle(Locale locale, Map<String, Object> messages) {
		this.locale = locale;
		this.messages = messages;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	protected Object handleGetObject(String key) {
		return messages.get(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(messages.keySet());
	}
}
