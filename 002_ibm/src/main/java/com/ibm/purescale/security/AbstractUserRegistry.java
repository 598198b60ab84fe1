package com.ibm.purescale.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;

public abstract class AbstractUserRegistry implements SecurityUserRegistry {

	private final static String CLASS_NAME = AbstractUserRegistry.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(AbstractUserRegistry.class.getCanonicalName(), "com.ibm.purescale.security.i18n.securitymessages");
	
	protected CommonService commonService;
	protected UserService userService;
	protected RSAUtils rsaUtils = new RSAUtils();
   
    @Override
    public void setUserService(UserService us)
    {
        userService = us;
    }
    protected final String generateUniqueID(){
        UriBuilder storeHouseURIBuilder = UriBuilder.fromUri(StoreHouseHelper.instance().getStoreHouseURL()).segment("admin","users");
        String location = StoreHouseHelper.instance().createNameSpace(storeHouseURIBuilder.build().toString()+"/");
        return location;
    }
    /**
     * Get the unique id of a user.
     *  userid, user UUID
     * @return userid unique id of the user obtained directly from the user registry
     *         UUID if an LTPA token is passed
     *         The userid if users UUID cannot be retrieved from the user registry
     */
    @FFDCIgnore({UserServiceException.class})
    @Override
    public final String getUniqueID(String userid)
    {
        String METHOD = "getUniqueID";
        if(logger.isLoggable(Level.FINEST)){
        	logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userid: " + userid); 
        }
        if(null != userid && !userid.equals(""))
        {
        	// will have to do an index query on user
        	Feedback fb = StoreHouseHelper.instance().getCassandraIndexFromStoreHouse(
            		"IUserGroupRole", "user/"+userid, null, -1, false);
            if(fb.getStatus() == 200){
                JSONObject resultJSON = (JSONObject)fb.getResult();
                Set<String> keys = resultJSON.keySet();
                for(String key:keys) {
                	//take the first one. This will the the uuid
                    return key;
                }
            }    
        } //end if(null != userid && !userid.equals(""))
        if(logger.isLoggable(Level.FINEST)){
        	logger.logp(Level.FINEST, CLASS_NAME, METHOD, "No uuid found for User: " + userid+" return userid"); 
        }
        return userid;
    } //end getUniqueID
    
    /**
     * Get the user ID of a user.
     *
     * @param uniqueID String uniqueID
     * @return userid String user ID obtained directly from the user registry
     */
    @FFDCIgnore({UserServiceException.class, Throwable.class})
    @Override
    public final String getUserID(String uniqueID)
    {
    	// this Optional API maps the basic user ID to the users UUID. Since the scale keeps the mapping itself  
    	// based on the userid, all we do is first check to see if the input was actually UUID and then just 
    	// return the same UUID as we would once again map it
    	String METHOD = "getUserID";
        if(logger.isLoggable(Level.FINEST)){logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uniqueID: " + uniqueID);}
        if(null != uniqueID && !uniqueID.equals(""))
        {
	        try {
	        	String userDataPath = this.getUserDataPath(uniqueID);
    			JSONObject userDataJSON = (JSONObject) StoreHouseHelper.instance().getFile(userDataPath, true);
    			if(userDataJSON!=null && userDataJSON.containsKey("userid")){
	        		return (String) userDataJSON.get("userid");
	        	}
			} catch (Throwable e) {
				//Just continue as this exception likely means this is already the userid and not a uuid
			}
        }
        if(logger.isLoggable(Level.FINEST)){logger.logp(Level.FINEST, CLASS_NAME, METHOD, "No userid found for uuid: " + uniqueID+" return uniqueID");}
        return uniqueID;
    } //end getUserID

	@Override
	public boolean isGroupExist(String groupName) throws UserServiceException {
		return false;
	}
	
	@Override
	public boolean isUserExistInRegistry(String userid) throws UserServiceException {
		return false;
	}
	
	@Override
    public void addExistingGroupMembers(String groupName) throws UserServiceException {
		return;
	}

	/**
     * Delete a user from the user registry.
     * @param uuid The  unique id of the user
     * @return boolean Returns 'true' if user is removed, else returns 'false'
     */
    @Override
    public final boolean removeUser(String uuid)
                    throws UserServiceException
    {
            String METHOD = "removeUser";
            if (logger.isLoggable(Level.FINEST))
            {
                    logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uuid: " + uuid);
            }
            JSONObject result = userService.removeProfile(uuid);
            return (Boolean) result.get("result");
    }
	
	

    /**
     * Check if a user exists in the user registry.
     *
     * @param userid String userID
     * @return boolean Returns 'true' if user exists in the user registry, else returns 'false'
     */
    @Override
    public final boolean doesUserExist(String userid)
    {
                String METHOD = "doesUserExist";
                if (logger.isLoggable(Level.FINEST))
                {
                        logger.logp(Level.FINEST, CLASS_NAME, METHOD, "userid: " + userid);
                }

                Feedback fb = StoreHouseHelper.instance().getCassandraIndexFromStoreHouse(
                                "IUserGroupRole", "user/"+userid, null, -1, false);
                if(fb.getStatus() == 200){
                        return true;
                }
                return false;
        
    }
    @Override
	public final JSONArray getUsers(boolean includeCbadmin, String cursor, int fetchCount, String sortBy) throws UserServiceException {
    	String METHOD = "getUsers";
		if(logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "includeCbadmin: "+includeCbadmin+". cursor: "+cursor+". fetchCount: "+fetchCount+". sortBy: "+sortBy);}
		JSONArray ret = new JSONArray();
    	//first find out which kind of sorting we need
    	String cassandraKey = "groupusermembers/EveryoneByName";
    	if (sortBy == null) {
    		sortBy = "name";
    	} else if ("name".equals(sortBy)) {
    		cassandraKey = "groupusermembers/EveryoneByName";
    	} else if ("status".equals(sortBy)) {
    		cassandraKey = "groupusermembers/EveryoneByStatus";
    	} else if ("id".equals(sortBy)) {
    		cassandraKey = "groupusermembers/Everyone";
    	} else {
    		sortBy = "name";
    	}
    	// will have to do an index query on this group
    	Feedback fb = StoreHouseHelper.instance().getCassandraIndexFromStoreHouse(
        		"ISecurityMembership", cassandraKey, cursor, fetchCount, true);
        if(fb.getStatus() == 200){
            JSONObject resultJSON = (JSONObject)fb.getResult();
            if (resultJSON != null) {
            	JSONArray sortedResult = (JSONArray) resultJSON.get("sorted");
                if (sortedResult != null) {
	            	Iterator<JSONObject> it = sortedResult.iterator();
	            	while(it.hasNext()) {
	            		JSONObject element = it.next();
	            		String elementKey = "";
	            		for( String key : (Set<String>) element.keySet()) {
	            			elementKey = key;
	            		}
	            		String cursorPrefix = "";
	            		String userID = elementKey;
	        			String uuid =  (String) element.get(elementKey);
	        			if ("name".equals(sortBy) || "status".equals(sortBy)) {
	        				// the key holds the sort prefix and the userid separated by "/"
	        				String[] splitKey = elementKey.split("/");
	        				if(splitKey[0]==null){
	        					splitKey[0]="";
	        				}
	        				if(splitKey[1]==null){
	        					splitKey[1]="";
	        				}
	                		cursorPrefix = splitKey[0] + "/";
	                		userID = splitKey[1];
	        			}

	        			//Skip "u-0" as this is not a real user
	        			if(!uuid.equals("u-0") || (uuid.equals("u-0") && includeCbadmin)){
	        				JSONObject userJSON = new JSONObject();
	        				userJSON.put("userid", userID);
	        				userJSON.put("uuid", uuid);
	        				userJSON.put("cursorPrefix", cursorPrefix);
	        				ret.add(userJSON);
	        			}
	            	}
                }
                return ret;
            }

        }else{
        	if(logger.isLoggable(Level.FINE)){logger.logp(Level.FINE, CLASS_NAME, METHOD, "includeCbadmin: "+includeCbadmin+". cursor: "
				+cursor+". fetchCount: "+fetchCount+". sortBy: "+sortBy+". status="+fb.getStatus());}
        }
        return ret;
	}
	protected final String addUser(JSONObject newUser) throws UserServiceException {
		String METHOD = "addUser";
		String userid = (String) newUser.get("userid");
		
		// Check to see if a user with this userID already exists. Throw a duplicate exception if 
		// it does
		if (this.doesUserExist(userid)) {
			throw new UserServiceException(
					SecurityMessageConstants.getNLSMessage(
							"USER_ALREADY_EXISTS",
							new Object[] { (String) newUser.get("userid") }),409);
		}
		
		String uuid = "";
		do {
			uuid = generateUniqueID();
		} while (uuid.equals(userid)); // I don't think it's possible for them to match, but leaving
										// do-while here, just in case

		newUser.put("uuid", uuid);
		newUser.put("type", getName());
		
		if( logger.isLoggable(Level.FINE)){logger.logp(Level.FINE, CLASS_NAME, METHOD, "Skipping isBasicAuthSupported for user "+userid);}
	
		// Populate the keys required
		if(logger.isLoggable(Level.FINEST)){
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Populate user keys");
		}
		String[] keypairs = rsaUtils.generateKeyPairs();
		newUser.put("privateKey", keypairs[0]);
		newUser.put("publicKey", keypairs[1]);
		
		try {
			String[] symmetricKeys = rsaUtils.generateClientSymmetricKey();
			newUser.put("sharedKey", symmetricKeys[0]);
			newUser.put("fallbackSharedKey", symmetricKeys[1]);
		} catch (NoSuchAlgorithmException e) {
			FFDCFilter.processException (e, AbstractUserRegistry.class.getCanonicalName(), "302", this, new Object[] { newUser });
			throw new UserServiceException(e);
		}

		userService.createUserData(newUser);
		return uuid;
	}

	protected void setCommonService(CommonService commonService) {
	    this.commonService = commonService;
	}
	
	protected void unsetCommonService(CommonService commonService) {
	    if (this.commonService == commonService) {
	        this.commonService = null;
	    }
	}

	protected String getUserDataPath(String uuid){
		return "admin/users/"+uuid+ "/"+ "userdata.json";
	}
	
	public static String generateSalt() {
		SecureRandom rand = new SecureRandom();
		byte[] saltBytes = new byte[16];
		rand.nextBytes(saltBytes);
		return Base64.encodeBase64URLSafeString(saltBytes);
	}

	public static String hashPassword(String password, String salt) {

		String METHOD = "hashPassword";
		String hash = null;

		// Just return null if the password and salt were not provided
		if (password != null && salt != null) {
			
			try {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				String input = password + salt; // password plus salt
				byte[] output = sha1.digest(input.getBytes("UTF-8"));
				hash = Base64.encodeBase64String(output);
				if(hash!=null){
					while (hash.length() > 0
							&& Character.isWhitespace(hash.charAt(hash.length()-1))) {
						hash = hash.substring(0, hash.length()-1);
					}
				}
			} catch (Exception e) {
				FFDCFilter.processException(e, AbstractUserRegistry.class.getCanonicalName(), "354", null, new Object [] {password, salt});
				if(logger.isLoggable(Level.FINEST)){logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Failed to encrypt the password.");}
			}
		} else {
			if(logger.isLoggable(Level.FINEST)){logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Failed to generate an encrypted password.");}
		}

		return hash;
	}
}
