// Stand-in for the platform's event-scoped local: a value that follows the work of one event,
// here one thread and the threads it starts; beginEvent starts a new event on the thread (the
// web-container stand-in calls it as each request begins, its threads being pooled).
package com.ibm.websphere.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventLocal<T> {

  private static final List<EventLocal<?>> all = new CopyOnWriteArrayList<EventLocal<?>>();

  private final InheritableThreadLocal<T> local = new InheritableThreadLocal<T>();

  public static <T> EventLocal<T> createInheritableLocal() {
    EventLocal<T> l = new EventLocal<T>();
    all.add(l);
    return l;
  }

  /** A new event on this thread: no value of an earlier one is kept. */
  public static void beginEvent() {
    for (EventLocal<?> l : all) l.local.remove();
  }

  public T get() {
    return local.get();
  }

  public void set(T value) {
    local.set(value);
  }
}
