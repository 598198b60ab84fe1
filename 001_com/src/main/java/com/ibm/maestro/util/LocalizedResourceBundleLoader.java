package com.ibm.maestro.util;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Supplies ResourceBundle.getBundle with bundles built from in-memory maps keyed by exact locale
 * instead of from classpath resources.
 */
public class LocalizedResourceBundleLoader extends ResourceBundle.Control {
  public Map<Locale, Map<String, Object>> resouceBundles;

  public LocalizedResourceBundleLoader(Map<Locale, Map<String, Object>> resourceBundles) {
    this.resouceBundles = resourceBundles;
  }

  @Override
  public long getTimeToLive(String baseName, Locale locale) {
    // Bundles are never kept in the ResourceBundle cache, so each lookup rebuilds them from the
    // current contents of the map.
    return TTL_DONT_CACHE;
  }

  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
      throws IllegalAccessException, InstantiationException, IOException {
    ResourceBundle result = null;
    if (resouceBundles != null) {
      // Returning null when no map exists for this locale lets ResourceBundle fall back to its
      // next candidate locale.
      Map<String, Object> resourceBundle = resouceBundles.get(locale);
      if (resourceBundle != null) {
        result = new JSONResourceBundle(locale, resourceBundle);
      }
    }
    return result;
  }
}
