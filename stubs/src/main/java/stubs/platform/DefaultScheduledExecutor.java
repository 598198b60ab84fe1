// Stand-in for the platform's ScheduledExecutorService service.
package stubs.platform;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DefaultScheduledExecutor extends ScheduledThreadPoolExecutor {

  public DefaultScheduledExecutor() {
    super(4, DefaultExecutor::newThread);
  }

  protected void deactivate() {
    shutdownNow();
  }
}
