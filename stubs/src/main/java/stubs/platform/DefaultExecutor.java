// Stand-in for the platform's default ExecutorService service: a growing thread pool.
package stubs.platform;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultExecutor extends ThreadPoolExecutor {

  public DefaultExecutor() {
    super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
  }

  protected void deactivate() {
    shutdownNow();
  }
}
