// Stand-in for the platform's global context service: a key/value store shared by a server's
// components. "/config/<stanza>#<key>" reads the server's configuration (the ConfigAdmin
// configuration of PID <stanza>, filled by the launcher from server.cfg/overrides.cfg); put
// stores a value that later gets return first.
package com.ibm.websphere.context;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class GlobalContext {

  private static final String CONFIG = "/config/";

  private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
  private volatile ConfigurationAdmin configAdmin;

  public Object get(String key) {
    Object value = values.get(key);
    if (value != null || configAdmin == null || !key.startsWith(CONFIG)) {
      return value;
    }
    int hash = key.indexOf('#');
    if (hash < 0) {
      return null;
    }
    String pid = key.substring(CONFIG.length(), hash);
    try {
      Configuration[] configs = configAdmin.listConfigurations("(service.pid=" + pid + ")");
      if (configs == null) {
        return null;
      }
      Dictionary props = configs[0].getProperties();
      return props == null ? null : props.get(key.substring(hash + 1));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } catch (InvalidSyntaxException e) {
      return null;
    }
  }

  public void put(String key, Object value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  protected void setConfigurationAdmin(ConfigurationAdmin ca) {
    configAdmin = ca;
  }

  protected void unsetConfigurationAdmin(ConfigurationAdmin ca) {
    if (configAdmin == ca) {
      configAdmin = null;
    }
  }
}
