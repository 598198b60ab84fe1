/*
 * Persister for unsupported Content-Types: its constructor records a 415 error naming the type, so
 * create returns null and initialize reads nothing.
 */
package com.ibm.maestro.rest;

public class InvalidContentPersister extends AbstractPersister {
	String contentType = "";

	public InvalidContentPersister(String invalidStringType) {

		contentType = invalidStringType;
		final String METHODNAME = "initialize";
		setErrorInfo(
				415, 
				msgFormatter.getMessage("Persister.invalidContentType", new Object[]{contentType}),
				CLASS_NAME, METHODNAME,null);

	}

	private static final String CLASS_NAME = InvalidContentPersister.class
			.getCanonicalName();

	@Override
	protected void initialize() {

	}

}
