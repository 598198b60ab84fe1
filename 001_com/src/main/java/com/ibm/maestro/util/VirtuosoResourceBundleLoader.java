package com.ibm.maestro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads classpath bundles normally but, in debug mode, never caches them, so edited bundles are
 * seen on the next lookup.
 */
public class VirtuosoResourceBundleLoader extends ResourceBundle.Control {

  private long ttl = TTL_NO_EXPIRATION_CONTROL;

  public VirtuosoResourceBundleLoader(boolean isDebug) {
    ttl = isDebug ? TTL_DONT_CACHE : TTL_NO_EXPIRATION_CONTROL;
  }

  @Override
  public long getTimeToLive(String baseName, Locale locale) {
    return ttl;
  }
}
