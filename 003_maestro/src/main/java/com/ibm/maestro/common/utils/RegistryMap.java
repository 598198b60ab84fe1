package com.ibm.maestro.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * RegistryMap is a sychronized map wrapper of a HashMap
 * 
 * @param <K>
 * @param <V>
 */
public class RegistryMap<K, V> {

  private HashMap<K, V> registryMap = new HashMap<K, V>();

  static final long serialVersionUID = -1798155917497719359L;

  public synchronized V put(K key, V value) {
    return registryMap.put(key, value);
  }

  /**
   * Removes the entry only when it holds this same instance, compared by identity rather than
   * equals. A null value counts as a match for an absent key and returns true.
   */
  public synchronized boolean removeIfMatch(K key, V value) {
    V prev = registryMap.remove(key);

    if(prev == value) {
      return true;
    }

    // If we did not find the value (different registration), put it back
    if (prev != null) {
      // Any other value is put back while the lock is still held.
      registryMap.put(key, prev);
    }
    return false;
  }

  public synchronized V remove(K key) {
    V prev = registryMap.remove(key);
    return prev;
  }

  public synchronized V get(Object key) {
    return registryMap.get(key);
  }

  public Set<K> keySet() {
    return registryMap.keySet();
  }

  public Collection<V> values() {
    return registryMap.values();
  }

  public synchronized void clear() {
    registryMap.clear();
  }
}
