/*
 * Lists the supported attribute data types, each with its text form and the display types allowed
 * with it, and answers lookups by that text. Matching is exact and case-sensitive.
 */
package com.ibm.maestro.appmodel.metadata;

import java.util.ArrayList;

public enum DataType {

	STRING("string"), BOOLEAN("boolean"), NUMBER("number"), FILE("file"), RANGE("range"), ARRAY("array");
	
	private String type;
	private ArrayList<DisplayType> supportedDisplayType;
	
	DataType(String type) {
		this.type = type;
		this.supportedDisplayType = new ArrayList<DisplayType>();
		init();
	}
	
	// Runs during constant construction, so the other DataType constants may not exist yet.
	private void init() {
		// number allows percentage and time, range allows only percentage, and string allows
		// password, multi-string, radio, ipaddress and host; boolean, file and array keep an empty
		// list.
		if (this.type.equals("number")) {
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.PERCENTAGE.toString()));
			this.supportedDisplayType.add(DisplayType.TIME);
		} else if (this.type.equals("range")) {
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.PERCENTAGE.toString()));
		} else if (this.type.equals("string")) {
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.PASSWORD.toString()));
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.MULTISTRING.toString()));
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.RADIO.toString()));
			this.supportedDisplayType.add(DisplayType.getDisplayType(DisplayType.IPADDRESS.toString()));
			this.supportedDisplayType.add(DisplayType.HOST);
		}
	}
		
	@Override
	public String toString() {
		return type;
	}

	public static DataType getDataType(String text) {
		for (DataType type : DataType.values()) {
			if (type.toString().equals(text)) {
				return type;
			}
		}

		// Null for unknown or null text; the base parser's getValue then leaves a string value
		// unconverted.
		return null;
	}

	public static boolean isSupported(String text) {
		for (DataType type : DataType.values()) {
			if (type.toString().equals(text)) {
				return true;
			}
		}

		return false;
	}
	
	public static boolean isSupported(String text, String display) {
		for (DataType type : DataType.values()) {
			if (type.toString().equals(text)) {
				// A null display, or the literal text "null", is accepted for any known type;
				// otherwise display must be in that type's list, so ("number", "time") passes and
				// ("boolean", "percentage") fails.
				if(display == null || display.equals("null")) {
					return true;
				} else {
					for (DisplayType displayType : type.supportedDisplayType) { 
						if(displayType.toString().equals(display)) {
							return true;
						}
					}
				} 
			}
		}

		return false;
	}
}
