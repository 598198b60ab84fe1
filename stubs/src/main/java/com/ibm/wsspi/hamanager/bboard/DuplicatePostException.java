// Stand-in for the platform's high availability manager exception of this name.
package com.ibm.wsspi.hamanager.bboard;

import com.ibm.wsspi.hamanager.HAException;

public class DuplicatePostException extends HAException {

  private static final long serialVersionUID = 1L;

  public DuplicatePostException(String message) {
    super(message);
  }
}
