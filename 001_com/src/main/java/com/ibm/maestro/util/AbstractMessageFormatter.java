/*
 * Looks up localized message text in a named resource bundle. It keeps two bundles: one chosen per
 * request from the user's language or the request's accepted locales, and one fixed for log output
 * using the JVM default locale. The per-request bundle is cached in GlobalContext under a path
 * that the subclass supplies, which the constructor reads once. If a key is missing, the key
 * itself is returned, and MessageFormat is applied only when arguments are passed.
 */
package com.ibm.maestro.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class AbstractMessageFormatter {
  private static final String COUNTRY = "country";
  private static final String LANGUAGE = "language";
  private static final String CLASS_NAME = AbstractMessageFormatter.class.getCanonicalName();
  private static Logger _logger = Logger.getLogger(CLASS_NAME);
  private static final Locale DEFAULT_LOCALE = Locale.getDefault();

  protected String msgBundleName = null;
  private ResourceBundle.Control control = null;
  private String cachePath = null;

  private ResourceBundle defaultBundle = null;

  /**
   * Called from the constructor, so a subclass implementation runs before that subclass's own
   * fields are initialized.
   */
  protected abstract String getRequstCachePath();

  protected ResourceBundle getDefaultResourceBundle() {
    if (defaultBundle == null) {
      // Built lazily once per instance; the ROOT locale is the fallback when the default locale
      // finds no matching bundle.
      defaultBundle = getResourceBundleBestMatch(new Locale[] { DEFAULT_LOCALE, Locale.ROOT });
    }
    return defaultBundle;
  }

  protected ResourceBundle getRequestResourceBundle() {
    // The bundle is cached under cachePath, so the locale resolution below runs only on the first
    // lookup in a given context.
    ResourceBundle bundle = (ResourceBundle) GlobalContext.zget(cachePath, null);
    if (bundle == null) {
      List<Map<String, String>> localeList = null;
      String userLang = (String) GlobalContext.zget("/user/lang", null);
      if (userLang == null) {
        // An empty default still lets getPreferredLocales produce the default and root locales.
        localeList = (List<Map<String, String>>) GlobalContext.zget("/request/locales",
            Collections.<Map<String, String>> emptyList());
      } else {
        Map<String, String> locale = new HashMap<String, String>();
        // For example, "fr_CA" gives language fr and country CA, while "de" gives only language
        // de.
        String[] strs = userLang.split("_");
        locale.put(LANGUAGE, strs[0]);
        if (strs.length > 1) {
          locale.put(COUNTRY, strs[1]);
        }
        localeList = new ArrayList<Map<String, String>>();
        localeList.add(locale);
      }
      Locale[] locales = getPreferredLocales(localeList);
      bundle = getResourceBundleBestMatch(locales);
      GlobalContext.zput(cachePath, bundle);
    }
    return bundle;
  }

  protected static Locale[] getPreferredLocales(List<Map<String, String>> locales) {
    // LinkedHashSet keeps the preference order and drops repeats, such as a requested locale equal
    // to the default one.
    Set<Locale> localeList = new LinkedHashSet<Locale>();
    if (locales != null) {
      for (Map<String, String> locale : locales) {
        String language = locale.get(LANGUAGE);
        String country = locale.get(COUNTRY);
        if (language != null) {
          if (country == null) {
            localeList.add(new Locale(language));
          } else {
            localeList.add(new Locale(language, country));
          }
        }
      }
    }
    // The default and root locales are always appended last, as the final fallbacks.
    localeList.add(DEFAULT_LOCALE);
    localeList.add(Locale.ROOT);
    return localeList.toArray(new Locale[localeList.size()]);
  }

  public AbstractMessageFormatter(String msgBundleName, ResourceBundle.Control control) {
    this.msgBundleName = msgBundleName;
    this.control = control;
    this.cachePath = getRequstCachePath();
  }

  public String getMessage(String key) {
    return getMessage(key, (Object[]) null);
  }

  public String getMessage(String key, Object... args) {
    String msg = null;
    try {
      msg = getRequestResourceBundle().getString(key);
      // With no arguments the stored text is returned unformatted, so its quotes and braces are
      // left as written.
      if (args != null) {
        msg = MessageFormat.format(msg, args);
      }
    } catch (MissingResourceException e) {
      // A missing key yields the key itself rather than an exception.
      msg = key;
    }

    return msg;
  }

  public String getLogMessage(String key) {
    return getLogMessage(key, (Object[]) null);
  }

  public String getLogMessage(String key, Object... args) {
    String msg = null;
    try {
      // Log text always comes from the default-locale bundle, whatever the request's language.
      msg = getDefaultResourceBundle().getString(key);
      if (args != null) {
        msg = MessageFormat.format(msg, args);
      }
    } catch (MissingResourceException e) {
      msg = key;
    }

    return msg;
  }

  /**
   * Returns the first bundle whose locale equals, or shares the language of, one of the given locales
   * (tried in order), or null if none matches.
   */
  protected ResourceBundle getResourceBundleBestMatch(Locale[] locales) {
    for (Locale locale : locales) {
      ResourceBundle tmpBundle = null;
      Locale clientAcceptedLocale = locale;
      if (control != null) {
        tmpBundle = ResourceBundle.getBundle(msgBundleName, clientAcceptedLocale, control);
      } else {
        tmpBundle = ResourceBundle.getBundle(msgBundleName, clientAcceptedLocale);
      }
      // getBundle may return a fallback bundle. If fr_CA is requested and only fr exists, the
      // bundle's locale is fr; that is not equal, but it passes the language check below. If only
      // the root bundle exists, its empty language does not match fr, so the next locale is tried.
      if (tmpBundle.getLocale().equals(clientAcceptedLocale)) {
        if (_logger.isLoggable(Level.FINEST))
          LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
              "returning exact match");
        return tmpBundle;
      }
      if (tmpBundle.getLocale().getLanguage().equals(clientAcceptedLocale.getLanguage())) {
        if (_logger.isLoggable(Level.FINEST))
          LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
              "returning match based on client matching locale (but not language)");
        return tmpBundle;
      }
    }
    return null;
  }

}
