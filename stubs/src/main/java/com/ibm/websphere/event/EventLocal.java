// Stand-in for the platform's event-scoped local: a value that follows the work of one event,
// here one thread and the threads it starts.
package com.ibm.websphere.event;

public class EventLocal<T> {

  private final InheritableThreadLocal<T> local = new InheritableThreadLocal<T>();

  public static <T> EventLocal<T> createInheritableLocal() {
    return new EventLocal<T>();
  }

  public T get() {
    return local.get();
  }

  public void set(T value) {
    local.set(value);
  }
}
