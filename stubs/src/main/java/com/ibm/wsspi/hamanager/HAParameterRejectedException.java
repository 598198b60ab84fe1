// Stand-in for the platform's high availability manager exception of this name.
package com.ibm.wsspi.hamanager;

public class HAParameterRejectedException extends HAException {

  private static final long serialVersionUID = 1L;

  public HAParameterRejectedException(String message) {
    super(message);
  }
}
