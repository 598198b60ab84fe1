/*
 * Lists the display types an attribute may declare, each with its text form, and finds a constant
 * by exact text.
 */
package com.ibm.maestro.appmodel.metadata;

public enum DisplayType {

	PERCENTAGE("percentage"), PASSWORD("password"), MULTISTRING("multi-string"), RADIO("radio"), IPADDRESS("ipaddress"), HOST("host"), TIME("time");

	private String type;

	DisplayType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

	public static DisplayType getDisplayType(String text) {
		for (DisplayType type : DisplayType.values()) {
			if (type.toString().equals(text)) {
				return type;
			}
		}

		// Unknown text gives null.
		return null;
	}

}
