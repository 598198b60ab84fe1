// Stand-in for the platform's high availability manager exception of this name.
package com.ibm.wsspi.hamanager.bboard;

import com.ibm.wsspi.hamanager.HAException;

public class SubjectPostClosedException extends HAException {

  private static final long serialVersionUID = 1L;

  public SubjectPostClosedException(String message) {
    super(message);
  }
}
