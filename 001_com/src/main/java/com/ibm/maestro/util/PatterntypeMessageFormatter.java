package com.ibm.maestro.util;

/**
 * Formatter for pattern type bundles, with a request cache slot kept apart from the plugin and
 * shared-service slots.
 */
public class PatterntypeMessageFormatter extends AbstractMessageFormatter {
  public PatterntypeMessageFormatter(String patterntype, LocalizedResourceBundleLoader control) {
    super(patterntype, control);
  }

  @Override
  protected String getRequstCachePath() {
    return "/request/patternResourceBundle/" + msgBundleName;
  }
}
