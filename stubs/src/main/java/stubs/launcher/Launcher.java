// Stand-in for the platform's server launcher. "Launcher <server>" reads
// <usr>/servers/<server>/server.cfg and then overrides.cfg (stanzas "Name {", "\tKEY=value", "}";
// a later stanza of the same name adds to or replaces the keys of the earlier one; a value in
// brackets, "[a=1, b=2]", is a list, String[] {"a=1", "b=2"}, as list settings are read), starts Apache
// Felix with every bundle found in the bundles directory (SCR, ConfigAdmin, ...), hands each
// stanza to ConfigAdmin as the configuration of the PID of that name, and then starts the
// project bundle, whose components (all configuration-policy "require") start for the stanzas
// the server has. It stops the framework, and so every component, on exit (Ctrl-C / SIGTERM).
// Settings (system properties): usr.dir (default "usr"), bundles.dir (default
// "target/bundles"), bundle (the project bundle; default the jar this class runs from). A
// usr/servers/<server>/logging.properties, when present, configures java.util.logging.
// Framework properties set for the components: server.name, server.config.dir
// (usr/servers/<server>), shared.resource.dir (usr/resources).
package stubs.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

public class Launcher {

  private final File usrDir;
  private final String serverName;
  private final File bundlesDir;
  private final File projectBundle;
  private Framework framework;
  private Bundle project;

  public Launcher(File usrDir, String serverName, File bundlesDir, File projectBundle) {
    this.usrDir = usrDir.getAbsoluteFile();
    this.serverName = serverName;
    this.bundlesDir = bundlesDir;
    this.projectBundle = projectBundle;
  }

  public static void main(String[] args) throws Exception {
    if (System.getProperty("java.util.logging.manager") == null) {
      System.setProperty("java.util.logging.manager", LauncherLogManager.class.getName());
    }
    if (args.length != 1) {
      System.err.println("usage: java -cp <felix framework>:<project bundle> " + Launcher.class.getName() + " <server name>");
      System.exit(1);
    }
    File logging = new File(System.getProperty("usr.dir", "usr"), "servers/" + args[0] + "/logging.properties");
    if (logging.isFile() && System.getProperty("java.util.logging.config.file") == null) {
      System.setProperty("java.util.logging.config.file", logging.getPath());
    }
    String bundle = System.getProperty("bundle");
    final Launcher launcher = new Launcher(new File(System.getProperty("usr.dir", "usr")), args[0],
        new File(System.getProperty("bundles.dir", "target/bundles")),
        bundle != null ? new File(bundle) : new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    try {
      launcher.start();
    } catch (Exception e) {
      e.printStackTrace();
      launcher.stop();
      System.exit(1);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
    launcher.framework.waitForStop(0);
  }

  /** Reads the stanzas of a configuration file into the map (stanza name to its keys). */
  public static Map<String, Map<String, String>> readStanzas(File file, Map<String, Map<String, String>> into) throws IOException {
    if (!file.exists()) {
      return into;
    }
    BufferedReader in = new BufferedReader(new FileReader(file));
    try {
      Map<String, String> stanza = null;
      for (String line; (line = in.readLine()) != null;) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) {
          continue;
        }
        if (stanza == null && t.endsWith("{")) {
          String name = t.substring(0, t.length() - 1).trim();
          stanza = into.get(name);
          if (stanza == null) {
            stanza = new LinkedHashMap<String, String>();
            into.put(name, stanza);
          }
        } else if (stanza != null && t.equals("}")) {
          stanza = null;
        } else if (stanza != null && t.indexOf('=') > 0) {
          int eq = t.indexOf('=');
          stanza.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
      }
    } finally {
      in.close();
    }
    return into;
  }

  public Framework start() throws Exception {
    File serverDir = new File(usrDir, "servers/" + serverName);
    if (!serverDir.isDirectory()) {
      throw new IllegalArgumentException("No server directory " + serverDir);
    }
    Map<String, Map<String, String>> stanzas = new LinkedHashMap<String, Map<String, String>>();
    readStanzas(new File(serverDir, "server.cfg"), stanzas);
    readStanzas(new File(serverDir, "overrides.cfg"), stanzas);

    Map<String, String> props = new HashMap<String, String>();
    props.put("org.osgi.framework.storage", new File(serverDir, "workarea/osgi").getPath());
    props.put("org.osgi.framework.storage.clean", "onFirstInit");
    props.put("server.name", serverName);
    props.put("server.config.dir", serverDir.getPath());
    props.put("shared.resource.dir", new File(usrDir, "resources").getPath());
    framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
    // The framework's threads inherit this context class loader; the class path's copy of the
    // bundle's classes must not be found through it (JAX-RS looks its implementation up there).
    Thread.currentThread().setContextClassLoader(null);
    framework.init();
    BundleContext bc = framework.getBundleContext();
    List<Bundle> platform = new ArrayList<Bundle>();
    File[] jars = bundlesDir.listFiles((d, n) -> n.endsWith(".jar"));
    if (jars == null) {
      throw new IllegalArgumentException("No bundles directory " + bundlesDir);
    }
    Arrays.sort(jars);
    for (File jar : jars) {
      platform.add(bc.installBundle(jar.toURI().toString()));
    }
    project = bc.installBundle(projectBundle.toURI().toString());
    framework.start();
    for (Bundle b : platform) {
      if (b.getHeaders().get("Fragment-Host") == null) {
        b.start();
      }
    }
    configure(bc, stanzas);
    project.start();
    return framework;
  }

  /** Each stanza becomes the ConfigAdmin configuration of the PID of that name. */
  private void configure(BundleContext bc, Map<String, Map<String, String>> stanzas) throws Exception {
    // All references: the launcher's own class path does not wire the ConfigAdmin API.
    ServiceReference[] refs = bc.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null);
    ServiceReference ref = refs == null ? null : refs[0];
    if (ref == null) {
      throw new IllegalStateException("No ConfigurationAdmin in " + bundlesDir);
    }
    Object ca = bc.getService(ref);
    Class<?> caType = ref.getBundle().loadClass("org.osgi.service.cm.ConfigurationAdmin");
    Class<?> cType = ref.getBundle().loadClass("org.osgi.service.cm.Configuration");
    Method getConfiguration = caType.getMethod("getConfiguration", String.class, String.class);
    Method update = cType.getMethod("update", java.util.Dictionary.class);
    for (Map.Entry<String, Map<String, String>> stanza : stanzas.entrySet()) {
      Hashtable<String, Object> dict = new Hashtable<String, Object>();
      for (Map.Entry<String, String> e : stanza.getValue().entrySet()) {
        String v = e.getValue();
        dict.put(e.getKey(), v.startsWith("[") && v.endsWith("]") ? v.substring(1, v.length() - 1).split("\\s*,\\s*") : v);
      }
      dict.put("config.stanza", stanza.getKey());
      update.invoke(getConfiguration.invoke(ca, stanza.getKey(), null), dict);
    }
  }

  public Framework getFramework() {
    return framework;
  }

  public void stop() {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    try {
      if (framework != null && (framework.getState() & (Bundle.ACTIVE | Bundle.STARTING)) != 0) {
        // The project's components deactivate on this thread, which has the project bundle's class
        // loader as context class loader, as the platform's threads have it (the framework's own
        // threads have none, and Wink's clients cannot be made without one).
        if (project.getState() == Bundle.ACTIVE) {
          Thread.currentThread().setContextClassLoader(project.adapt(BundleWiring.class).getClassLoader());
          project.stop();
        }
        framework.stop();
        framework.waitForStop(60000);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Thread.currentThread().setContextClassLoader(context);
    }
  }
}
