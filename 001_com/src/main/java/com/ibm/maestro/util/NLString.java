package com.ibm.maestro.util;

/**
 * Defers localization: it holds only a key and resolves the text through the formatter on each
 * toString call, so the current request's locale applies. Equality, ordering and hashing use the
 * key alone and ignore the formatter.
 */
public class NLString implements Comparable<Object> {
  private String key = null;
  private AbstractMessageFormatter formatter = null;

  public NLString(String key, AbstractMessageFormatter formatter) {
    if (key == null || formatter == null) {
      throw new NullPointerException();
    }
    this.key = key;
    this.formatter = formatter;
  }

  @Override
  public String toString() {
    return formatter.getMessage(key);
  }

  public int compareTo(Object o) {
    // Throws ClassCastException when compared with anything that is not an NLString.
    return key.compareTo(((NLString) o).key);
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o instanceof NLString) {
      return key.equals(((NLString) o).key);
    }

    return false;
  }

  public int hashCode() {
    return key.hashCode();
  }
}
