// Stand-in for the platform's high availability manager exception of this name.
package com.ibm.wsspi.hamanager;

public class HAException extends Exception {

  private static final long serialVersionUID = 1L;

  public HAException(String message) {
    super(message);
  }
}
