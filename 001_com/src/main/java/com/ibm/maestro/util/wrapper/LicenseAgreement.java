/*
 * Wraps a remote solutions service for license handling. One call posts license options for a
 * solution version, one reads the version's license record, and getLicense joins that record with
 * license HTML fetched through StorehouseManager, picking a language from the request's locales.
 * Each remote call opens its own ServiceConnection and closes it in a finally block, so calls
 * share no connection state. Unsuccessful HTTP statuses are thrown as wrapper exceptions that
 * carry the service's result text.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllStateException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class LicenseAgreement {

	/**
	 * Posts licenseOptions as a JSON body to SOLUTIONS_URL + solutionId + "/" + version + "/" and
	 * returns the decoded reply. Only 200 and 202 count as success. A 404 becomes
	 * MaestroResourceNotFoundException, a 409 becomes MaestroIllStateException, and any other
	 * status becomes MaestroDefaultException with the status code.
	 */
	public static Map<String, String> changeLicenseStatus(String solutionId, String version, Map<String, String> licenseOptions) {
		ServiceConnection service = new ServiceConnection();
        service.setContentType("application/json");
        service.setRequestBody(licenseOptions);
        int status;
        try {
            status = service.requestService(ConfigUtils.SOLUTIONS_URL + solutionId + "/" + version + "/", Connection.Operation.POST);
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_ACCEPTED:         	
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MaestroResourceNotFoundException(service.getResultString());
                case HttpURLConnection.HTTP_CONFLICT:
                    throw new MaestroIllStateException(service.getResultString());
                default:
                    throw new MaestroDefaultException(status, service.getResultString());
            }
            return (Map<String, String>)service.getDecodeResult();
        }
        finally {
            // Running in finally releases the connection on the return path and on every thrown
            // status exception.
            service.close();
        }
	}
	
	/**
	 * Reads the license record with a GET, and its URL has no trailing slash. Any status other
	 * than 200, including 404, is thrown as MaestroDefaultException.
	 */
	public static Map<String, String> getLicenseInfo(String solutionId, String version) {
		ServiceConnection service = new ServiceConnection();
        int status;
        try {
            status = service.requestService(ConfigUtils.SOLUTIONS_URL + solutionId + "/" + version, Connection.Operation.GET);
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    break;
                default:
                    throw new MaestroDefaultException(status, service.getResultString());
            }
            return (Map<String, String>)service.getDecodeResult();
        }
        finally {
            service.close();
        }
	}

	/**
	 * Returns a map with "status" and "text" (the license HTML), or null when StorehouseManager
	 * raises MaestroResourceNotFoundException. getLicenseInfo runs before the try block, so its
	 * exceptions propagate instead of giving null.
	 */
	public static Map<String, String> getLicense(String solutionId, String version, String languageTag) {
		Map<String, String> aLicense = getLicenseInfo(solutionId, version);
		try {
			if (languageTag == null) {
				String store = StorehouseManager.get(aLicense.get("url") + "licenses/");
				// Trims two characters from each end and splits on "\",\"", so a listing
				// ["de.html","fr_FR.html"] becomes de.html and fr_FR.html. A listing shorter than
				// four characters makes substring throw.
				List<String> storeList = Arrays.asList(store.substring(2, store.length() - 2).split("\",\""));
				List<Map<String, String>> locales = (List<Map<String,String>>)GlobalContext.zget("/request/locales");
				// Locales are tried in request order. For each one, a language_COUNTRY file is
				// preferred over a bare language file, and the first hit ends the search. For
				// example, locale fr/ca checks fr_CA.html and then fr.html.
				for (Map<String, String> localeMap : locales) {
					String language = localeMap.get("language");
					String country = localeMap.get("country");
					if (country != null && storeList.contains(language + "_" + country.toUpperCase() + ".html")) { 
						languageTag = language + "_" + country.toUpperCase();
						break;
					}
					if (storeList.contains(language + ".html")) { 
						languageTag = language;
						break;
					}
				}
			}
			// Falls back to "en" when no locale matched a file.
			if (languageTag == null) {
				languageTag = "en";
			}
			Map<String, String> licensePackage = new HashMap<String, String>();
			// String.valueOf turns a missing status into the text "null" rather than a null entry.
			licensePackage.put("status", String.valueOf(aLicense.get("status")));
			licensePackage.put("text", StorehouseManager.get(aLicense.get("url") + "licenses/" + languageTag + ".html"));
			return licensePackage;
		}
		catch(MaestroResourceNotFoundException e) {
			return null;
		}
	}

}
