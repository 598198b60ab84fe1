package com.ibm.maestro.util;

/**
 * Formatter for plugin bundles, with its request cache slot kept apart from the pattern and
 * shared-service slots.
 */
public class PluginMessageFormatter extends AbstractMessageFormatter {
  public PluginMessageFormatter(String pluginName, LocalizedResourceBundleLoader control) {
    super(pluginName, control);
  }

  @Override
  protected String getRequstCachePath() {
    return "/request/pluginResourceBundle/" + msgBundleName;
  }
}
