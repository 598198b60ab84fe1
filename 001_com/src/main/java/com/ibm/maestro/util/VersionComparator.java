package com.ibm.maestro.util;

import com.ibm.maestro.common.utils.Version;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders version strings, or names holding one (for example "pdk-1.0.0.10.zip"), by the first
 * version found in each, component by component as numbers; equal versions fall back to text
 * order.
 */
public class VersionComparator implements Comparator<String> {

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

	@Override
	public int compare(String left, String right) {
		int c = version(left).compareTo(version(right));
		return c != 0 ? c : left.compareTo(right);
	}

	private static Version version(String s) {
		Matcher m = VERSION.matcher(s);
		return new Version(m.find() ? m.group() : "");
	}
}
