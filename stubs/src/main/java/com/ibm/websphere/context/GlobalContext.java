// Stand-in for the platform's global context service: a key/value store shared by a server's
// components. "/config/<stanza>#<key>" reads the server's configuration (the ConfigAdmin
// configuration of PID <stanza>, filled by the launcher from server.cfg/overrides.cfg); put
// stores a value that later gets return first. Putting "/config/com.ibm.ws.ras#trace.specification"
// also applies it, as the platform's logging runtime does: each "<logger>[.*]=<level>" (several
// joined by ':'; "*" is the root logger) sets that logger's level, and the root logger's handlers
// are lowered to it where they would drop its lines; what the previous specification changed
// goes back to its level before.
package com.ibm.websphere.context;

import java.io.IOException;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class GlobalContext {

  private static final String CONFIG = "/config/";
  private static final String TRACE = "/config/com.ibm.ws.ras#trace.specification";
  /** The loggers and handlers the trace specification changed, with their levels before. */
  private static final Map<Object, Level> traced = new LinkedHashMap<Object, Level>();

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
    if (TRACE.equals(key) && value != null) {
      trace((String) value);
    }
  }

  private static synchronized void trace(String specification) {
    for (Map.Entry<Object, Level> e : traced.entrySet()) {
      if (e.getKey() instanceof Logger) {
        ((Logger) e.getKey()).setLevel(e.getValue());
      } else {
        ((Handler) e.getKey()).setLevel(e.getValue());
      }
    }
    traced.clear();
    for (String entry : specification.split(":")) {
      int eq = entry.indexOf('=');
      if (eq < 0) {
        continue;
      }
      String name = entry.substring(0, eq).trim();
      if (name.endsWith(".*")) {
        name = name.substring(0, name.length() - 2);
      }
      Logger logger = Logger.getLogger("*".equals(name) ? "" : name);
      Level level = Level.parse(entry.substring(eq + 1).trim().toUpperCase());
      if (!traced.containsKey(logger)) {
        traced.put(logger, logger.getLevel());
      }
      logger.setLevel(level);
      for (Handler handler : Logger.getLogger("").getHandlers()) {
        if (level.intValue() < handler.getLevel().intValue()) {
          if (!traced.containsKey(handler)) {
            traced.put(handler, handler.getLevel());
          }
          handler.setLevel(level);
        }
      }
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
