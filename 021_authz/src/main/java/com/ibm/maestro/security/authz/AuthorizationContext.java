package com.ibm.maestro.security.authz;

/**
 * Marker for the authorization state of a request.
 * 
 */
public interface AuthorizationContext
{
}
