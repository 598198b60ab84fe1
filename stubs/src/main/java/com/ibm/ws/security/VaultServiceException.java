// Stand-in for the platform's vault service exception.
package com.ibm.ws.security;

public class VaultServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public VaultServiceException(String message) {
    super(message);
  }

  public VaultServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
