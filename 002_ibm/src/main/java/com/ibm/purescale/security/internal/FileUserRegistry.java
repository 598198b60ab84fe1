/*
 * Keeps user credentials in storehouse JSON files and checks passwords against a salted hash. Each
 * user has a data file that holds the hash and a crypto file that holds the salt, both located
 * from the uuid, so changePassword and authenticate each read or write that pair. createUser
 * hashes with a fresh salt and hands the record to the inherited addUser. resetPassword makes a
 * random numeric password and stores it through changePassword. Incoming passwords arrive
 * XOR-encoded and are decoded before hashing.
 */
package com.ibm.purescale.security.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.ws.security.utils.XOREncoder;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUserRegistry extends com.ibm.purescale.security.AbstractUserRegistry
{
	private static String CLASS_NAME = FileUserRegistry.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	private static final ResourceBundle bundle = logger.getResourceBundle();;
	
	/* (non-Javadoc)
	 * @see com.ibm.purescale.security.AbstractUserRegistry#getName()
	 */
	@Override
	public String getName() {
		return "FileUserRegistry";
	}

	/**
	 * The configuration map is not used.
	 */
	protected void activate(Map<?,?> config) {
		// NOP
	}

	@Override
	public boolean changePassword(String uuid, String password)
			throws com.ibm.purescale.security.UserServiceException {

		final String METHOD="changePassword";

		StoreHouseHelper shHelper = StoreHouseHelper.instance();
		boolean result = false;

		// A fresh salt is made for each change, so it must also replace the salt in the crypto
		// file for later authentication to match the new hash.
		password = XOREncoder.decode(password);
		String salt = generateSalt();
		String userDataPath = getUserDataPath(uuid);

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userDataPath: " + userDataPath);
		}
		
		JSONObject userDataJSON = (JSONObject)shHelper.getFile(userDataPath);
		if (userDataJSON != null)
		{
			// The data file is written before the crypto file is read; result becomes true only
			// when both files exist and both updates ran.
			userDataJSON.put("password", hashPassword(password, salt));

			shHelper.updateFile(userDataPath, userDataJSON);

			String userCryptoPath = getUserCryptoPath(uuid);

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userCryptoPath: " + userCryptoPath);
			}
			
			JSONObject userCryptoJSON = (JSONObject) shHelper.getFile(userCryptoPath);
			if (userCryptoJSON != null)
			{
				userCryptoJSON.put("salt", salt);

				shHelper.updateFile(userCryptoPath, userCryptoJSON);

				result = true;
			}
		}
		return result;
	}

	@Override
	public String createUser(String userid, String password) throws UserServiceException {

		password = XOREncoder.decode(password);
		String salt = generateSalt();
		JSONObject newUser = new JSONObject();
		newUser.put("userid", userid);
		newUser.put("password", hashPassword(password, salt));
		newUser.put("salt", salt);
		// The record carries the salt and an algorithm label alongside the hash, for addUser to
		// store.
		newUser.put("algorithm", "SHA-1");

		return this.addUser(newUser);
	}

	/**
	 * Authenticates the user against the password hash and salt stored in the storehouse.
	 */
	@Override
	public String authenticate(String userid, String password)
			throws com.ibm.purescale.security.UserServiceException {
		final String METHOD = "authenticate";

		StoreHouseHelper shHelper = StoreHouseHelper.instance();

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userid: " + userid);

		// extract the cleartext password
		password = XOREncoder.decode(password);

		String uuid = getUniqueID(userid);

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uuid: " + uuid);

		// check if this is a new user, return error if its not in registry
		if (userid.equals(uuid)) {
			throw new UserServiceException(SecurityMessageConstants.getNLSMessage("USER_NOT_FOUND", new Object[] {userid}), HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		//If not new go and obtain user information from storehouse
		JSONObject userDataJSON = (JSONObject)shHelper.getFile(getUserDataPath(uuid));
		JSONObject userCryptoJSON = (JSONObject)shHelper.getFile(getUserCryptoPath(uuid));
	
		// The stored hash comes from the data file and the salt from the crypto file.
		String storedPW = (String) userDataJSON.get("password");
		String storedSalt = (String) userCryptoJSON.get("salt");
		// The entered password is hashed with the stored salt; success needs a non-empty stored
		// hash, a non-empty entered password and an exact string match of the two hashes, and any
		// other case throws 401.
		String hashEntry = hashPassword(password, storedSalt);
		
		//If the userid & password match what is stored in SH then continue.
		if(storedPW != null && !storedPW.isEmpty() && password != null && !password.isEmpty() && 
				storedPW.equals(hashEntry)){
			if(logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User found and password is correct.");
			return uuid;
		}else { 
			//Did not match, return error.
			logger.logp(Level.INFO, CLASS_NAME, METHOD, "USERID_OR_PASSWORD_NOT_CORRECT", new Object[] {userid});

			String eMsg = bundle.getString("USERID_OR_PASSWORD_NOT_CORRECT");
			throw new com.ibm.purescale.security.UserServiceException(MessageFormat.format(eMsg, userid), HttpURLConnection.HTTP_UNAUTHORIZED);
		}
	}


	@Override
	public String resetPassword(String uuid) throws UserServiceException {
		// Masking with Long.MAX_VALUE clears the sign bit, so the password is a non-negative
		// decimal number of at most 19 digits; a masked value of 42 gives the password 42.
		String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE);
		boolean changeResult = this.changePassword(uuid, password);
		// A false result from changePassword, meaning the data or crypto file was missing, becomes
		// a 500 and no password is returned.
		if (!changeResult) {
			throw new UserServiceException(HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return password;
	}


	@Override
	public boolean isUserExistInRegistry(String userid) throws UserServiceException {
		// Delegates to the inherited existence check by userid.
		return doesUserExist(userid);
	}

	/**
	 * Returns the storehouse path of the crypto information of the user.
	 * @param uuid The UID for the user being processed
	 * @return The path of the user's crypto file
	 */
	private String getUserCryptoPath(String uuid) {
		// For uuid u1 this gives admin/users/u1/usercrypto.json.
		return "admin/users/" + uuid + "/" + "usercrypto.json";
	}
}
