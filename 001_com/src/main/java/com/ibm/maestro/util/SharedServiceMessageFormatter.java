package com.ibm.maestro.util;

/**
 * Formatter for shared-service bundles, with its request cache slot keyed by service id and kept
 * apart from the plugin and pattern slots.
 */
public class SharedServiceMessageFormatter extends AbstractMessageFormatter {
  public SharedServiceMessageFormatter(String serviceId, LocalizedResourceBundleLoader control) {
    super(serviceId, control);
  }

  @Override
  protected String getRequstCachePath() {
    return "/request/sharedServiceResourceBundle/" + msgBundleName;
  }
}
