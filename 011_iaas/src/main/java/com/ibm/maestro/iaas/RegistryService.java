/*
 * Declares REST operations that get, put and delete a registry JSON document and a certificate at
 * a given URL, each using a caller-supplied RestClient with a username and password, plus a lookup
 * of a full type name from a short type and parameters.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;

import javax.security.auth.login.CredentialExpiredException;

import org.apache.wink.client.RestClient;

public interface RegistryService {
	public JSONArtifact getRegistry(RestClient realRestClient, String createUrl, String username, String password, String registryId) throws HttpException;
	public void putRegistry(RestClient restClient, String regUrl, String username, String password, JSONArtifact registry) throws HttpException;
	public void deleteRegistry(RestClient realRestClient, String createUrl, String username, String password)
			throws HttpException;
	/**
	 * Certificate calls can also fail with CredentialExpiredException or MaestroSecurityException,
	 * which the registry calls do not declare; putCertificate takes the certificate as Base64
	 * text.
	 */
	public String getCertificate(RestClient restClient, String url, String username, String password) throws CredentialExpiredException, MaestroSecurityException, HttpException;
	public void putCertificate(RestClient realRestClient, String createUrl, String username, String password, String certInBase64) throws CredentialExpiredException, MaestroSecurityException, HttpException;
	public void deleteCertificate(RestClient realRestClient, String createUrl, String username, String password) throws CredentialExpiredException, MaestroSecurityException, HttpException;
	public String getFullTypeName(String type, JSONObject parms);
}
