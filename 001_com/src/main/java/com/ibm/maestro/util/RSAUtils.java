/*
 * Supplies RSA and SHA1withRSA to the base class, makes 2048-bit key pairs, and builds a JSON
 * endorsement holding tokens, a timestamp formatted at zero offset and a signature over that
 * timestamp. The signed timestamp is kept in static fields shared by every instance and thread and
 * is reused for 500 ms per private key. A read-write lock guards that cache: readers check it
 * under the read lock, and on a miss the write lock rechecks and refreshes it. signToken is the
 * single-token entry to constructProxyAuthHeader.
 */
package com.ibm.maestro.util;

import static java.util.logging.Level.FINE;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import zero.json.Json;

public class RSAUtils extends AbstractKeyUtils {
	private final static String CLASS_NAME = RSAUtils.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	public final static String VIRTUALID_FILE_NAME = "virtualid.json";

	public static final String VIRTUALID_VIRTUAL_ID = "virtualID";
	
	public static final String VIRTUALID_ACCESS_ID = "accessID";
	
	public static final String VIRTUALID_PUBLIC_ID = "publicKey";
	
	public static final String VIRTUALID_PRIVATE_ID = "privateKey";
	
	public static final String VIRTUALID_ADMIN_ID = "ADMIN";
	
	public static final String VIRTUALID_AGENT_ID = "AGENT";
	
	private static final long signatureCacheThresh = 500; // 500 milliseconds
	
	/**
	 * Cache of the last signed timestamp: its time in milliseconds, its formatted text, the
	 * signature over that text and the private key that made it. All four change together under
	 * writeLock.
	 */
	private static long signatureCacheTimeValue=0;
	private static String signatureCacheTimeString;
	private static String signatureCacheValue=null;
	private static String signatureCacheKey=null;
	
	/**
	 * Static, so one lock guards the cache for all instances.
	 */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static final Lock writeLock = lock.writeLock();
	private static final Lock readLock = lock.readLock();
	          
	
	@Override
	public String getKeyAlgorithm() {
		return "RSA";
	}

	@Override
	public String getSignatureAlgorithm() {
		return "SHA1withRSA";
	}
	
	/**
	 * Key size in bits given to the generator.
	 */
	public final static int bits = 2048;
	
	/**
	 * @return The private key (index 0) and public key (index 1) in encoded strings, using base64 encoding.
	 */
	@Override
	public String[] generateKeyPairs () {
		final String METHOD = "generateKeyPairs";
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD, "Generate keypairs...");
		}
		// If the algorithm is missing, both entries stay null and the array is still returned.
		String[] keyPairs = new String[2];
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(getKeyAlgorithm());
			keyPairGenerator.initialize(bits,new SecureRandom());
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			PrivateKey privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();
			// getEncoded yields PKCS#8 for the private key and X.509 for the public key, the forms
			// generateSignature and verifySignature expect.
			keyPairs[0] = new String(encode(privateKey.getEncoded()));
			keyPairs[1] = new String(encode(publicKey.getEncoded()));
			
		} catch (NoSuchAlgorithmException e) {
			if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD, "No such algorithm: " + getKeyAlgorithm(), e);
			}
		}
		return keyPairs;
	}
	
	/**
	 * Adds the tokens, the current date and a signature of that date to the
	 * given data and encodes it as JSON. The signed date is cached for a short
	 * time and shared between calls.
	 * 
	 * @param initialData
	 *            the endorsement map to fill in
	 * @param tokenStack
	 *            the tokens to include
	 * @param privateKey
	 *            the private key used to sign the date
	 * @return The JSON encoded endorsement.
	 */
	public String constructProxyAuthHeader(Map<String, Object> initialData, List<String> tokenStack,
			String privateKey) throws IOException {
		final String METHOD = "constructProxyAuthHeader";
		// initialData is changed in place, not copied, so the caller's map ends up holding the
		// user data and the signature.
		Map<String, Object> endorsement = initialData;
		Map<String, Object> userData = null;
		// An existing user data entry is reused and must be a Map<String, Object>; otherwise a
		// fresh map is made.
		if (endorsement.containsKey(TrustConstants.PROXY_AUTHORIZATION_HEADER_USER_DATA)) {
			userData = (Map<String, Object>) endorsement.get(TrustConstants.PROXY_AUTHORIZATION_HEADER_USER_DATA);
		} else {
			userData = new HashMap<String,Object>();
		}
		
		// Copies the tokens, so later changes to tokenStack do not alter what is put in the map.
		List<String> rsaTokens = new ArrayList<String>();
		for(String token : tokenStack) {
			rsaTokens.add(token);
		}
		
		String signature = null;
		String currentDate =null;
		readLock.lock();
		try {
			// A hit needs a non-null cached signature, the same private key, and a timestamp
			// younger than the threshold. For a cache made at 1000 ms, a call at 1499 reuses it
			// and one at 1500 does not.
			if (signatureCacheValue!=null && signatureCacheKey!=null && signatureCacheKey.equals(privateKey)) {
				if (System.currentTimeMillis() < signatureCacheTimeValue + signatureCacheThresh) {
					signature = signatureCacheValue;
					currentDate = signatureCacheTimeString;
				}
			}
		} finally {
			readLock.unlock();
		}

		if (signature==null) {
			writeLock.lock();
			try {
				// Rechecked under the write lock because another thread may have refreshed the
				// cache between releasing the read lock and taking this one; that thread's result
				// is then reused.
				if (System.currentTimeMillis() >= signatureCacheTimeValue + signatureCacheThresh
						|| signatureCacheKey == null || !signatureCacheKey.equals(privateKey)) {
					Date dtNow = new Date();
					SimpleDateFormat currentDateFormat = new SimpleDateFormat(
											TrustConstants.PROXY_AUTHORIZATION_HEADER_TIMESTAMP_FORMAT,
											Locale.US);
					// Zero offset with the ID from TrustConstants, so the date text does not
					// depend on the server's time zone.
					SimpleTimeZone stz = new SimpleTimeZone(0, TrustConstants.PROXY_AUTHORIZATION_HEADER_TIMEZONE);
					currentDateFormat.setTimeZone(stz);
					String strCurrDate = currentDateFormat.format(dtNow);

					RSAUtils rsaUtils = new RSAUtils();
					// The cache time comes from the same Date that was formatted, so the 500 ms
					// window counts from the signed instant.
					signatureCacheTimeValue = dtNow.getTime();
					signatureCacheTimeString = strCurrDate;
					// If signing fails this stores null. Callers within the window for the same
					// key then get a null signature, since the check above does not look at the
					// cached value.
					signatureCacheValue = rsaUtils.generateSignature(strCurrDate, privateKey);
					signatureCacheKey = privateKey;
				}
				signature = signatureCacheValue;
				currentDate = signatureCacheTimeString;
			} finally {
				writeLock.unlock();
			}
		}

		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD, "request.getHeaders().get(\"Date\"): " + currentDate);
		}
		// Tokens and date go under user data; the signature sits beside them at the top level.
		userData.put(TrustConstants.PROXY_AUTHORIZATION_HEADER_TOKENS, rsaTokens);
		userData.put(TrustConstants.PROXY_AUTHORIZATION_HEADER_DATE, currentDate);
		endorsement.put(TrustConstants.PROXY_AUTHORIZATION_HEADER_USER_DATA, userData);
		endorsement.put(TrustConstants.PROXY_AUTHORIZATION_HEADER_SIGNATURE, signature);
		
		try {
			// Reflection and argument errors from encoding are rethrown unchecked; only
			// IOException is declared.
			return Json.encode(endorsement,false);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Wraps one token in a list and builds the header with signerKey; endorsement is changed in
	 * place as in constructProxyAuthHeader.
	 */
	public String signToken(Map<String, Object> endorsement, String token, String signerKey) throws IOException {
		List<String> tokenList = new ArrayList<String>();
		tokenList.add(token);
		return constructProxyAuthHeader(endorsement,tokenList,signerKey);
	}

}
