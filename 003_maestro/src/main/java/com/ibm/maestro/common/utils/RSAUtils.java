package com.ibm.maestro.common.utils;

import static java.util.logging.Level.FINE;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.security.token.Token;
import com.ibm.ws.security.token.TokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA keys, signed tokens and the signed X-IWD-Authorization header. Keys travel as Base64
 * strings (private keys PKCS#8, public keys X.509). A token is the Base64 of
 * {"attributes": "<attributes as JSON>", "signature": "<signature of the attributes>"}. The
 * owning process of a server is named by OWNER_KEY_ID in its SecurityServices stanza, which also
 * holds <ID>_PRIVATE_KEY and <ID>_TOKEN.
 */
public class RSAUtils extends AbstractKeyUtils {
	private final static String CLASS_NAME = RSAUtils.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	private static final String SECURITY_SERVICES = "/config/SecurityServices#";

	public final static int bits = 2048;

	@Override
	public String getKeyAlgorithm() {
		return "RSA";
	}

	@Override
	public String getSignatureAlgorithm() {
		return "SHA1withRSA";
	}

	@Override
	public String getSymmetricAlgorithm() {
		return "AES/CBC/PKCS5Padding";
	}

	@Override
	public String getSymmetricKeyAlgorithm() {
		return "AES";
	}

	/**
	 * @return The private key (index 0) and public key (index 1) in encoded strings, using base64 encoding.
	 */
	@Override
	public String[] generateKeyPairs() {
		final String METHOD = "generateKeyPairs";
		String[] keyPairs = new String[2];
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(getKeyAlgorithm());
			keyPairGenerator.initialize(bits, new SecureRandom());
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			keyPairs[0] = new String(encode(keyPair.getPrivate().getEncoded()));
			keyPairs[1] = new String(encode(keyPair.getPublic().getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD, "No such algorithm: " + getKeyAlgorithm(), e);
			}
		}
		return keyPairs;
	}

	/**
	 * @return a client's shared key (index 0, 256 bits) and fallback shared key (index 1, 128
	 *         bits) for the symmetric algorithm, base64 encoded.
	 */
	public String[] generateClientSymmetricKey() throws NoSuchAlgorithmException {
		String[] keys = new String[2];
		int[] sizes = { 256, 128 };
		for (int i = 0; i < sizes.length; i++) {
			KeyGenerator generator = KeyGenerator.getInstance(getSymmetricKeyAlgorithm());
			generator.init(sizes[i], new SecureRandom());
			keys[i] = new String(encode(generator.generateKey().getEncoded()));
		}
		return keys;
	}

	/**
	 * Signs the attributes with the private key they carry under "privateKey" (which is left out
	 * of the token).
	 */
	public Token createToken(Map attributes) throws GeneralSecurityException, IOException, TokenException {
		JSONObject attrs = new JSONObject();
		attrs.putAll(attributes);
		String privateKey = (String) attrs.remove("privateKey");
		if (privateKey == null) {
			throw new GeneralSecurityException("No private key to sign the token");
		}
		String encodedValue = attrs.serialize();
		JSONObject tokenContents = new JSONObject();
		tokenContents.put("attributes", encodedValue);
		tokenContents.put("signature", generateSignature(encodedValue, privateKey));
		return new RSAToken(new String(Base64.encodeBase64(tokenContents.serialize().getBytes())));
	}

	/**
	 * Adds the tokens, the current UTC date and the signature of that date to the given
	 * endorsement and encodes it as JSON.
	 */
	public String constructProxyAuthHeader(Map endorsement, List<String> tokenStack, String privateKey) throws GeneralSecurityException, IOException {
		SimpleDateFormat format = new SimpleDateFormat(RestClientx.PROXY_AUTHORIZATION_HEADER_TIMESTAMP_FORMAT_UTC, Locale.US);
		format.setTimeZone(new SimpleTimeZone(0, RestClientx.PROXY_AUTHORIZATION_HEADER_TIMEZONE_UTC));
		String currentDate = format.format(new Date());

		JSONObject header = new JSONObject();
		header.putAll(endorsement);
		JSONObject userData = new JSONObject();
		Object existing = header.get(RestClientx.PROXY_AUTHORIZATION_HEADER_USER_DATA);
		if (existing instanceof Map) {
			userData.putAll((Map) existing);
		}
		userData.put(RestClientx.PROXY_AUTHORIZATION_HEADER_TOKENS, new ArrayList<String>(tokenStack));
		userData.put(RestClientx.PROXY_AUTHORIZATION_HEADER_DATE, currentDate);
		header.put(RestClientx.PROXY_AUTHORIZATION_HEADER_USER_DATA, userData);
		header.put(RestClientx.PROXY_AUTHORIZATION_HEADER_SIGNATURE, generateSignature(currentDate, privateKey));
		return header.serialize();
	}

	/**
	 * @return the owning process key id (index 0) and its private key (index 1).
	 */
	public String[] getOwningProcessPrivateKey(GlobalContext globalContext) {
		String id = (String) globalContext.get(SECURITY_SERVICES + "OWNER_KEY_ID");
		return new String[] { id, (String) globalContext.get(SECURITY_SERVICES + id + "_PRIVATE_KEY") };
	}

	/**
	 * @return the owning process token.
	 */
	public String getOwningProcessToken(GlobalContext globalContext) {
		String id = (String) globalContext.get(SECURITY_SERVICES + "OWNER_KEY_ID");
		return (String) globalContext.get(SECURITY_SERVICES + id + "_TOKEN");
	}
}
