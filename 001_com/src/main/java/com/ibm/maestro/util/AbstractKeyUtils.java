/*
 * Signs text with a Base64 encoded private key and checks such signatures with a Base64 encoded
 * public key, leaving the key and signature algorithm names to subclasses. Both generateSignature
 * and verifySignature turn the key text into bytes with decode, rebuild the key with a KeyFactory
 * for getKeyAlgorithm, and run a Signature for getSignatureAlgorithm over the message bytes.
 * encode turns the raw signature back into Base64 text. Checked crypto failures are logged and
 * become a null signature or a false result, while Base64 failures surface as RuntimeException.
 */
package com.ibm.maestro.util;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Logger;

import zero.core.security.util.Base64;

public abstract class AbstractKeyUtils {
	private final static String CLASS_NAME = AbstractKeyUtils.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Name passed to KeyFactory, so it must match the kind of key the Base64 key strings hold.
	 */
	public abstract String getKeyAlgorithm();
	
	/**
	 * Name passed to Signature.getInstance; the signer and the verifier must use the same one for
	 * a signature to check out.
	 */
	public abstract String getSignatureAlgorithm();
	
	/**
	 * Signs a message with the given private key.
	 * 
	 * @param plainMsg
	 * @param privateKeyString - the private key in encoded string, using base64 encoding.
	 * @return The signature of the message. signed by the key.
	 */
	public String generateSignature(String plainMsg, String privateKeyString) {
		final String METHOD = "generateSignature";
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD, "Generate Signature... PlainMsg: " + plainMsg);
		}
		try {
			// The key text must decode to PKCS#8 bytes; a decode failure throws RuntimeException
			// out of this method instead of reaching the catch blocks below.
			PrivateKey privateKey = KeyFactory.getInstance(getKeyAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(decode(privateKeyString)));
			Signature signature = Signature.getInstance(getSignatureAlgorithm());
			signature.initSign(privateKey, new SecureRandom());
	        // getBytes uses the platform default charset, so a verifier must turn the same message
	        // into the same bytes for the check to pass; a null plainMsg throws
	        // NullPointerException.
	        signature.update(plainMsg.getBytes());
	        byte[] signatureBytes = signature.sign();
	        String signatureString = new String(encode(signatureBytes));
	        if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD, "Signature: ", signatureString);
	        }
			return signatureString;
		} catch (InvalidKeyException ke) {
			if (logger.isLoggable(SEVERE)) {
				logger.logp(SEVERE, CLASS_NAME, METHOD, "Invalid Key Exception", ke);
			}
		} catch (InvalidKeySpecException kse) {
			if (logger.isLoggable(SEVERE)) {
				logger.logp(SEVERE, CLASS_NAME, METHOD, "Invalid Key Spec Exception", kse);
			}
		} catch (NoSuchAlgorithmException nsae) {
			if (logger.isLoggable(SEVERE)) {
				logger.logp(SEVERE, CLASS_NAME, METHOD, "No Such Algorithem Exception: " + getSignatureAlgorithm(), nsae);
			}
		} catch (SignatureException se) {
			if (logger.isLoggable(SEVERE)) {
				logger.logp(SEVERE, CLASS_NAME, METHOD, "Signature Exception", se);
			}
		}
		// Reached only after one of the four caught exceptions, so callers must treat null as
		// failed signing.
		return null;
	}

	
	public boolean verifySignature(String plainMsg, String signatureString, String publicKeyString) {
		final String METHOD = "verifySignature";
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD, "Verify Signature... PlainMsg: " + plainMsg + ", signature: " + signatureString + ", public key: " + publicKeyString);
		}
		boolean result = false;
		// A null signature or key gives false without any crypto work.
		if (signatureString!=null && publicKeyString != null) {
			
			try {
				// The public key text must decode to X.509 bytes, the form generateKeyPairs writes
				// at index 1.
				PublicKey publicKey = KeyFactory.getInstance(getKeyAlgorithm()).generatePublic(new X509EncodedKeySpec(decode(publicKeyString)));
				Signature signature = Signature.getInstance(getSignatureAlgorithm());
				signature.initVerify(publicKey);
				signature.update(plainMsg.getBytes());
				// A signature that decodes but does not match gives false; crypto exceptions are
				// logged only at FINE and also leave result false.
				result = signature.verify(decode(signatureString));
			} catch (InvalidKeyException ke) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD, "Invalid Key Exception", ke);
				}
			} catch (InvalidKeySpecException kse) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD, "Invalid Key Spec Exception", kse);
				}
			} catch (NoSuchAlgorithmException nsae) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD, "No Such Algorithem Exception: " + getSignatureAlgorithm(), nsae);
				}
			} catch (SignatureException se) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD, "Signature Exception", se);
				}
			}
		}
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD, "Signature verification result: ", result);
		}
		return result;
	}
	
	public byte[] encode(byte[] result) {
		ByteArrayOutputStream baso = new ByteArrayOutputStream();
		try {
			Base64.encode(result,baso);
		} catch (IOException e) {
			// Wrapped so callers need not declare IOException.
			throw new RuntimeException(e);
		}
		return baso.toByteArray();
	}
	public byte[] decode(String secretKeyEncoded) {
		ByteArrayOutputStream baso = new ByteArrayOutputStream();
		try {
			// Malformed input surfaces as RuntimeException with the original exception as cause.
			Base64.decode(secretKeyEncoded,baso);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return baso.toByteArray();
	}
	
	/**
	 * Subclasses return key text that generateSignature and verifySignature can read back.
	 */
	public abstract String[] generateKeyPairs();

}
