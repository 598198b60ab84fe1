// Stand-in for the platform's vault service type; the project's PrototypeVaultService implements it.
package com.ibm.ws.security;

public interface VaultService {

  String storeBlob(String data) throws VaultServiceException;

  String retrieveBlob(String uniqueKey) throws VaultServiceException;

  boolean removeBlob(String uniqueKey) throws VaultServiceException;
}
