package com.ibm.maestro.util;

import java.net.URI;
import java.net.URISyntaxException;

public class InletEncoder {
	public static String encodePath(final String path)
			throws URISyntaxException {
		// This constructor quotes characters illegal in a path, for example a space becomes %20,
		// but keeps '/'. toASCIIString also escapes non-ASCII characters.
		URI uri = new URI(null, null, path, null);
		return uri.toASCIIString();
	}

	public static String encodeFilePath(final String path) {
		// Encodes every slash, so "a/b" becomes "a%2Fb" and can travel as one segment.
		return path.replaceAll("/", "%2F");
	}
	
	/**
	 * Extract a relative URI from the given URI. If the location is a full URI ('http://www.host.example/abc/def.html'), return the relative URI
	 *
	 * @param location
	 * @return
	 */
	public static String getRelativeURI(String location) {
		int schemeIndex = location.indexOf("://");
		if (schemeIndex > 0){
			int slashIndex = location.indexOf('/', schemeIndex+3);
			if (slashIndex >= 0) {
				location = location.substring(slashIndex);
            } else {
            	location = "/";
            }
		}

		return location;
	}
}
