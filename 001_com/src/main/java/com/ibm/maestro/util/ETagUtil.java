package com.ibm.maestro.util;

/**
 * Helper class for working with ETags
 */
public class ETagUtil {
	
	
	/**
	 * Check if an ETag conflict exists for an update
	 * @param eTag The current ETag of the target object
	 * @param mTag The MTag of the request (may be null)
	 * @param nTag The NTag of the request (may be null)
	 * @param isGet Whether or not this is a GET
	 * @return The HTTP response code for the operation: either 200, 304 or 412 
	 */
	public static int checkETag( String eTag, String mTag, String nTag, boolean isGet ){
		 
		int rc = 200;
		
		// The match tag takes precedence. The none-match tag is checked only when no match tag is
		// given.
		if (mTag != null) {
			if (eTag!=null && ("*".equals(mTag) || eTag.equals(mTag))) {
				rc = 200;
			} else {
				rc = 412;
			}
		} else if (nTag != null) {
			// "*" matches any existing ETag. A null eTag never conflicts with a none-match tag, so
			// the result stays 200.
			if (eTag!=null && ("*".equals(nTag) || eTag.equals(nTag))) {
				rc = isGet ? 304 : 412;
			} else {
				rc = 200;
			}
		} 
		
		return rc;
	}
}
