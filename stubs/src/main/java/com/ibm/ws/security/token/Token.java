// Stand-in for the platform's security token type; the project's RSAToken and AgentToken
// implement it.
package com.ibm.ws.security.token;

public interface Token {

  boolean isValid() throws Exception;

  String getType();

  byte[] getBytes() throws TokenException;
}
