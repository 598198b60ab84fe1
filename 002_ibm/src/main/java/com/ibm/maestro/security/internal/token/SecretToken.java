package com.ibm.maestro.security.internal.token;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Class that handles AES encryption of strings.
 */
public class SecretToken {
	private static final String AES_CBC_CIPHER = "AES/CBC/PKCS5Padding";

    static final long serialVersionUID = -1273619938969160668L;

    /**
	 * This function encrypts a string with AES using the secretKey passed in.
	 * @param secretKeyEncoded The base64 encoded key used to encrypt the string.
	 * @param stringToEncrypt The string to be encrypted.
	 * @return Encrypted string.
	 * @throws Exception
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String encrypt(String secretKeyEncoded, String stringToEncrypt) throws Exception {
		if (stringToEncrypt == null)
			return null;
		
		// Get the object to encrypt with.
		Cipher cipher = null;
		cipher = Cipher.getInstance(AES_CBC_CIPHER);
		SecretKey secretKey = new SecretKeySpec(decode(secretKeyEncoded), "AES");
		// A fresh IV for each call goes in front of the cipher text, where decrypt reads it.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		byte[] result = cipher.doFinal(stringToEncrypt.getBytes("UTF-8"));
		byte[] ivAndResult = Arrays.copyOf(iv, iv.length + result.length);
		System.arraycopy(result, 0, ivAndResult, iv.length, result.length);
		return new String(encode(ivAndResult));
	}
	
	/**
	 * This function base64 encodes a byte array. 
	 * @param byteArray The byte array to encoded.
	 * @return Base64 encoded bytes of the byte array.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static byte[] encode(byte[] byteArray) {
		return Base64.encodeBase64(byteArray);
	}

	/**
	 * Base64 decodes a string into a byte array.
	 * @param string The string to decode.
	 * @return The byte array after decoding the string.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static byte[] decode(String string) {
		return Base64.decodeBase64(string.getBytes());
	}
	
	/**
	 * This function decrypts a string that has been encrypted by the encrypt function in this class. 
	 * @param secretKeyEncoded The key used to encrypt the string previously.
	 * @param stringToDecrypt The encoded string to decrypt.
	 * @return The decrypted string.
	 * @throws Exception
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String decrypt(String secretKeyEncoded, String stringToDecrypt) throws Exception {
		if (stringToDecrypt == null)
			return null;
		
		Cipher cipher = null;
		cipher = Cipher.getInstance(AES_CBC_CIPHER);

		// Decode the data with base64 before decrypting.
		byte[] decodedBytes = decode(stringToDecrypt);
		SecretKey secretKey = new SecretKeySpec(decode(secretKeyEncoded), "AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(decodedBytes, 0, 16));
		byte[] result = cipher.doFinal(decodedBytes, 16, decodedBytes.length - 16);
		return new String(result, "UTF-8");		
    }
}
