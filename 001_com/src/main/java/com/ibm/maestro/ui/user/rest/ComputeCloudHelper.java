/*
 * Builds a compute cloud entry by creating a key pair with a POST to the cloud's keys endpoint,
 * using basic authentication with the profile's credentials. genCloudEntry copies the profile's
 * username and password into instance fields, which getConnection reads, so they must be set
 * before createUniqueKeyPair runs. The returned key name and key material are merged into the
 * result together with the credentials under devcloud keys. Name conflicts are retried with fresh
 * random names, and any other non-200 status becomes a MaestroDefaultException.
 */
package com.ibm.maestro.ui.user.rest;

import com.ibm.maestro.http.client.BasicAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class ComputeCloudHelper implements CloudHelper {

	private final String CLASS_NAME = ComputeCloudHelper.class.getCanonicalName();
	private final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
	private final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");
	
	/**
	 * Credentials read by getConnection; set by the two-argument constructor and overwritten on
	 * each genCloudEntry call, so an instance keeps the last profile's values.
	 */
	private String userId;
	private String password;

	public ComputeCloudHelper(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}
	
	public ComputeCloudHelper() {
		super();
	}
	
	@Override
	public Map<String, Object> genCloudEntry(Map<String, Object> param, Map<String, Object> profile) {
		Map<String, Object> result = new HashMap<String, Object>();
		String userId = (String) profile.get("username");
		String password = (String) profile.get("password");
		// Only the presence of url and keyName is checked, so a key mapped to null passes and
		// reaches the casts below.
		if (!param.containsKey("url"))
			throw new MaestroIllArgumentException("Parameter: url is not set");
		if (!param.containsKey("keyName"))
			throw new MaestroIllArgumentException("Parameter: keyName is not set");
		String url = (String) param.get("url");
		String keyName = (String) param.get("keyName");
		this.userId = userId;
		this.password = password;
		result.putAll(createUniqueKeyPair(keyName, url));
		
		result.put("devcloud.email", userId);
		result.put("devcloud.password", password);
		
		return result;
	}
	

	public Map<String, String> createUniqueKeyPair(String prefix, String cloudUrl) {
		final String METHOD_NAME = "createUniqueKeyPair";
		Map<String, String> keyPair = null;
		// The keys path is appended directly, so cloudUrl must end in a separator: a base of base/
		// yields base/keys.
		String url = cloudUrl + "keys";
		
		String newKeyName = null;
		ServiceConnection conn = null;
		int status = 0;
		try {
			// retry with a new key name while the name conflicts
			do {
				if (conn != null) {
					conn.close();
					LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "DevCloud.KeyPair.Confilct",newKeyName);
				}
				conn = getConnection();
				conn.setContentType("application/x-www-form-urlencoded");
				// A random UUID suffix makes each attempt's name distinct: prefix web gives web_
				// followed by 36 UUID characters.
				newKeyName = prefix + "_" + UUID.randomUUID().toString();
				String param = "name=" + newKeyName;
				conn.setRequestBody(param);
				status = conn.requestService(url, Connection.Operation.POST);
			} while (status == 409);

			// Only 200 counts as success; every other status, 201 included, goes to the error
			// path.
			if (status == 200) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "DevCloud.KeyPair.Created", newKeyName);
				Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
				keyPair = getKeyPair(result);
			} else {
				handelUnkownError(METHOD_NAME, status);
			}
		} finally {
			// Closes the last connection whether the request succeeded or threw.
			conn.close();
		}
		return keyPair;
	}

	/**
	 * Always throws, with the HTTP status in both the logged message and the exception.
	 */
	private void handelUnkownError(String method, int status) {
		String errMsg = msgFormatter.getMessage("User.UnknownError", status);
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, method, "User.UnknownError", status);

		throw new MaestroDefaultException(status, errMsg);
	}
	
	/**
	 * Maps keyName to devcloud.publicKey and keyMaterial to devcloud.privateKey; fields missing
	 * from the response are left out.
	 */
	private Map<String, String> getKeyPair(Map<String, Object> keyMap) {
		HashMap<String, String> keyPair = new HashMap<String, String>();
		if (keyMap.containsKey("keyName"))
			keyPair.put("devcloud.publicKey", (String) keyMap.get("keyName"));
		if (keyMap.containsKey("keyMaterial")) {
			String privateKey = (String) keyMap.get("keyMaterial");
			keyPair.put("devcloud.privateKey", privateKey);
		}
		return keyPair;
	}
	
	private ServiceConnection getConnection() {
		// Each connection asks for JSON responses, and the success path casts the decoded result
		// to a map.
		ServiceConnection conn = new ServiceConnection(BasicAuthenticationScheme.newIntance(userId, password));
		ArrayList<Object> header = new ArrayList<Object>();
		header.add("application/json");
		conn.setRequestHeader("Accept", header);
		return conn;		
	}
}
