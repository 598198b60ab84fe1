package com.ibm.maestro.security.utils;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class InitBootAdminData
{
	private final static String CLASS_NAME = InitBootAdminData.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	final static long serialVersionUID = 2835518467483742951L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public InitBootAdminData()
	{
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void main(String[] args)
	{
		final String METHOD = "main";
		
		if (args.length != 3) {
			System.out.println("args needed: userdata path, crypto path, password");
			System.exit(-1);
		}

		try {
			String userdataPath = args[0], cryptoPath = args[1], password = args[2];
			
			// check whether userdata file exists
			File userdataFile = new File(userdataPath);
			if (!userdataFile.exists()) {
				System.out.println("userdata file does not exist at " + userdataPath + ". userdataFile.absPath=" + userdataFile.getAbsolutePath());
				System.exit(-1);
			}
			
			// check whether crypto file exists
			File cryptoFile = new File(cryptoPath);
			if (!cryptoFile.exists()) {
				System.out.println("crypto file does not exist at " + cryptoPath + ". userdataFile.absPath=" + userdataFile.getAbsolutePath());
				System.exit(-1);
			}
			
			// check whether password was specified
			if (password == null || password.trim().isEmpty()) {
				System.out.println("password was not specified.");
				System.exit(-1);
			}
			
			// if the admin password is still the default value, there is no need to change
			//	  it. so return success to the caller. they are assumed to know that a pw
			//	  change was not performed.
			if (password.equals("cbadmin")) {
				System.out.println("no change is requried.");
				System.exit(0);
			}
			
			// read the existing userdata file
	    	FileInputStream fis = new FileInputStream(userdataFile);
	    	JSONObject userdataJSON = new JSONObject();
	    	userdataJSON = JSONObject.parse(fis);
	    	fis.close();

			// read the existing crypto file
	    	fis = new FileInputStream(cryptoFile);
	    	JSONObject cryptoJSON = new JSONObject();
			cryptoJSON = JSONObject.parse(fis);
	    	fis.close();

	    	// generate a salt value, generate password hash
	    	String salt = InitBootAdminData.generateSalt();
	    	// modify crypto file. update salt and algorithm values
	    	cryptoJSON.put("salt", salt);
	    	cryptoJSON.put("algorithm", "SHA-1");
			
			// modify user data file. update password
	    	userdataJSON.put("password", InitBootAdminData.hashPassword(password, salt));
	    		    	
			// save the modified userdata json object
	    	FileOutputStream fos = new FileOutputStream(userdataFile);
	    	userdataJSON.serialize(fos);
	    	fos.close();
	    	
			// save the modified crypto json object
	    	fos = new FileOutputStream(cryptoFile);
	    	cryptoJSON.serialize(fos);
	    	fos.close();
		} catch (Throwable t) {
			FFDCFilter.processException(t, "com.ibm.maestro.security.utils.InitBootAdminData", "100", (Object) null, new Object[] { args[0], args[1] });
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "EXCEPTION_CAUGHT", t);
			System.exit(-1);
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String generateSalt()
	{
		Random rand = new SecureRandom();
		Object randomObj = new Object();
		String randomString = randomObj.toString() + rand.nextInt();
		return randomString;
	}
	
	/**
	 * Takes a password and a salt and returns the Base64-encoded SHA-1 hash
	 * of the salted password.
	 * 
	 * @param password
	 * @param salt
	 * @return null if the password or salt is null, or the hash could not
	 *         be computed.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String hashPassword(String password, String salt)
	{
		final String METHOD = "hashPassword";
		String passwd = null;

		if ((password != null) && (salt != null)) {
			try {
				MessageDigest digestAlgorithm = MessageDigest.getInstance("SHA-1"); // use SHA-1
				String saltedPassword = password + salt;
				byte[] digest = digestAlgorithm.digest(saltedPassword.getBytes("UTF-8"));
				passwd = Base64.encodeBase64String(digest);

				// Apache encodeBase64String() function adds a new line char value to the end
				// of the string that is returned, so we need to remove it here.
				if (passwd != null) {
					while ((passwd.length() > 0) && Character.isWhitespace(passwd.charAt(passwd.length() - 1))) {
						passwd = passwd.substring(0, passwd.length() - 1);
					}
				}
			} catch (Exception ex) {
				FFDCFilter.processException(ex, CLASS_NAME, "135", (Object) null, new Object[] { salt }); 
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Failed to encrypt the password.");
				}
			}

		} else if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Failed to generate an encrypted password.");
		}

		return passwd;
	}
}
