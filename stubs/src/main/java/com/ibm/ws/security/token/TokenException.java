// Stand-in for the platform's security token exception: a message, an error code and user data.
package com.ibm.ws.security.token;

import java.util.Map;

public class TokenException extends Exception {

  private static final long serialVersionUID = 1L;

  private int errorCode;
  private Map<String, String> userData;

  public TokenException() {
  }

  public TokenException(String message) {
    super(message);
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public Map<String, String> getUserData() {
    return userData;
  }

  public void setUserData(Map<String, String> userData) {
    this.userData = userData;
  }
}
