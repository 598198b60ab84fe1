/*
 * Fetches the current user's keys and the root CA certificate from the STS service by HTTP GET,
 * each call on its own new ServiceConnection. Either method returns only on status 200 and
 * otherwise throws MaestroDefaultException with the status and response body; finally closes the
 * connection on both paths.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;

import java.util.Map;

import zero.core.connection.Connection;

public class STSUtil {

	public static Map<String, Object> getCurrentUserKeys(){
		ServiceConnection conn = new ServiceConnection();
		String url=ConfigUtils.STS_SERVICE_URL+"tokens/keys";
		try {
			int status = conn.requestService(url,Connection.Operation.GET);
			switch (status) {
			case 200:
				// The decoded body must be a Map, or this cast throws ClassCastException; key and
				// value types go unchecked.
				return (Map<String, Object>)conn.getDecodeResult();
			default:
				throw new MaestroDefaultException(status,conn.getResultString());
			}
		} finally{
			conn.close();
		}
	}
	
	public static String getRootCert(){
		ServiceConnection conn = new ServiceConnection();
		String url=ConfigUtils.STS_SERVICE_URL+"ts/rootcacertificate";
		try {
			int status = conn.requestService(url,Connection.Operation.GET);
			switch (status) {
			case 200:
				return conn.getResultString();
			default:
				throw new MaestroDefaultException(status,conn.getResultString());
			}
		} finally{
			conn.close();
		}
	}
}
