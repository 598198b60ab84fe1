/*
 * Builds the current locale string, taking the "/user/lang" value from GlobalContext when set and
 * otherwise the first entry of "/request/locales". Both public methods share one helper and differ
 * only in separator: "-" gives a lowercase country, "_" an uppercase one.
 */
package com.ibm.maestro.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.context.GlobalContext;

public class LocaleUtil {
	private static final String DEFAULT_LANGUAGE = "en";
	private static final String LANGUAGE = "language";
	private static final String COUNTRY = "country";
	private static final String DOJO_LOCALE_SPLITTER = "-";
	private static final String ISO_LOCALE_SPLITTER = "_";
	private static final Set<String> GROUP1_LANGUAGES = new HashSet<String>();
	
	static {
		GROUP1_LANGUAGES.add("de");
		GROUP1_LANGUAGES.add("en");
		GROUP1_LANGUAGES.add("es");
		GROUP1_LANGUAGES.add("fr");
		GROUP1_LANGUAGES.add("it");
		GROUP1_LANGUAGES.add("ja");
		GROUP1_LANGUAGES.add("ko");
		GROUP1_LANGUAGES.add("pt");
		GROUP1_LANGUAGES.add("zh");
	}
	
	public static String getCurrentLocale() {
		return getCurrentLocale(DOJO_LOCALE_SPLITTER);
	}

	public static String getCurrentISOLocale() {
		return getCurrentLocale(ISO_LOCALE_SPLITTER);
	}
	
	
	@SuppressWarnings("unchecked")
	private static String getCurrentLocale(String spliter) {
		String language = DEFAULT_LANGUAGE;
		String country = null;
		// A user language skips the language set check; for "zh_tw" the result is "zh-tw" with "-"
		// or "zh_TW" with "_".
		String userLang = (String)GlobalContext.zget("/user/lang", null);
		
		if (userLang == null) {
			List<Map<String, String>> locales = (List<Map<String, String>>)GlobalContext.zget("/request/locales");
			// An empty request list leaves the default "en" with no country.
			if (locales.size() > 0) {
				Map<String, String> firstLocale = locales.get(0);
				language = firstLocale.get(LANGUAGE).toLowerCase();
				if (!GROUP1_LANGUAGES.contains(language)) {
					language = DEFAULT_LANGUAGE;
				}

				// Only Chinese keeps a country from the request; any other language is returned
				// alone.
				if ("zh".equals(language)) {
					String str = firstLocale.get(COUNTRY);
					if (str != null && !str.isEmpty())
						country = ISO_LOCALE_SPLITTER.equals(spliter) ? str.toUpperCase() : str.toLowerCase();
				}
			}
		}
		else {
			// Only the first two parts are used; anything after a second "_" is ignored.
			String[] locales = userLang.split(ISO_LOCALE_SPLITTER);
			language = locales[0].toLowerCase();
			if (locales.length > 1) {
				if (ISO_LOCALE_SPLITTER.equals(spliter)) {
					country = locales[1].toUpperCase();
				}else {
					country = locales[1].toLowerCase();
				}
			}
		}
		
		return country == null ? language : language + spliter + country;
	}
}
