package com.ibm.maestro.util;

import zero.core.context.GlobalContext;

/**
 * Request-locale formatter for classpath bundles, using one cache slot per bundle name.
 */
public class MessageFormatter extends AbstractMessageFormatter {
  private static final String DEVELOPMENT = "development";

  public MessageFormatter(String msgBundleName) {
    // Debug mode is on when the runtime mode is "development" or is not configured at all, which
    // disables bundle caching.
    this(msgBundleName, DEVELOPMENT.equals(GlobalContext
        .zget("/config/runtime/mode", DEVELOPMENT)));
  }

  public MessageFormatter(String msgBundleName, boolean isDebug) {
    super(msgBundleName, new VirtuosoResourceBundleLoader(isDebug));
  }

  @Override
  protected String getRequstCachePath() {
    return "/request/resourceBundle/" + msgBundleName;
  }
}
