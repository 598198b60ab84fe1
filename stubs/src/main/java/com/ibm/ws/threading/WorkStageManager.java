// Stand-in for the platform's work stage manager: one named thread pool per stage.
package com.ibm.ws.threading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkStageManager {

  private final Map<String, ExecutorService> stages = new ConcurrentHashMap<String, ExecutorService>();

  public ExecutorService getStage(String name) {
    return stages.computeIfAbsent(name, n -> Executors.newCachedThreadPool());
  }

  protected void deactivate() {
    for (ExecutorService es : stages.values()) {
      es.shutdownNow();
    }
    stages.clear();
  }
}
