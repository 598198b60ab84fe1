// Stand-in for the platform's default ExecutorService service: a growing thread pool whose
// threads run with the project bundle's class loader as context class loader.
package stubs.platform;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultExecutor extends ThreadPoolExecutor {

  public DefaultExecutor() {
    super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), DefaultExecutor::newThread);
  }

  static Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    t.setContextClassLoader(DefaultExecutor.class.getClassLoader());
    return t;
  }

  protected void deactivate() {
    shutdownNow();
  }
}
