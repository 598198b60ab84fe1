// Part of the launcher stand-in: a java.util.logging LogManager that keeps its handlers through
// JVM shutdown, so what components log while the framework stops (on Ctrl-C / SIGTERM) is shown.
package stubs.launcher;

import java.util.logging.LogManager;

public class LauncherLogManager extends LogManager {

  @Override
  public void reset() {
    // The JVM's shutdown hook would drop every handler before the framework has stopped.
  }
}
