/*
 * Gathers the constants of the security service: configuration property names, user registry
 * operation names, HTTP method names, JSON keys for users, groups, tokens and authorization rules,
 * file names, storage key prefixes and paging names. Every member is a public static final field,
 * so readers share one fixed set of values and no calls or call order are involved. Many token and
 * header keys repeat the values in CommonConstants exactly, so a key changed in one class alone
 * makes the two classes name different JSON fields. Apart from the serial number, the only
 * non-string value is CASSANDRA_MAX_FETCH_COUNT, the int 500.
 */
package com.ibm.purescale.security;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class Constants {
    /**
     * Configuration property names
     */
    public static final String STOREHOUSE_URL_CONFIG_NAME       = "storehouse.url";
    public static final String SECURITYSERVER_URL_CONFIG_NAME   = "securityserver.url";
    
	/**
	 * 
	 * user registry profile constants
	 */
    public static final String PROFILE_USER_REGISTRY_TYPE       = "userRegistryType";
	/**
	 * Operation names are all lower case with no separators, for example "resetpassword" rather
	 * than "resetPassword", and must be matched in that form.
	 */
	public static final String PROFILE_OPERATION_CREATEUSER     = "createuser";
	public static final String PROFILE_OPERATION_REMOVEUSER     = "removeuser";
	public static final String PROFILE_OPERATION_AUTHENTICATE   = "authenticate";
	public static final String PROFILE_OPERATION_RESETPASSWORD  = "resetpassword";
	public static final String PROFILE_OPERATION_CHANGEPASSWORD = "changepassword";
    /**
     * HTTP operation names
     */
    public static final String POST_OPERATION                   = "POST";
    public static final String GET_OPERATION                    = "GET";
    public static final String PUT_OPERATION                    = "PUT";
    public static final String DELETE_OPERATION                 = "DELETE";
    
    /**
     *  Server specific constants
     */
    public static final String SERVER_ID                    = "server.id";
    public static final String SERVER_PASSWORD              = "server.password";
    public static final String SERVER_PASSWORDSALT          = "server.passwordSalt";
    /**
     * Subject key for the local server, dotted like the server names above it.
     */
    public static final String EVENT_LOCAL_SERVER_SUBJECT   = "security.server.subject";
    
    /**
     * JSON key parameters for groupdata
     */
    public static final String GROUP_DATA_MEMBERS            = "members";
    public static final String GROUP_DATA_NAME               = "name";
    /**
     * Group JSON carries "id" and "gid" as two separate keys, so they name two distinct fields.
     */
    public static final String GROUP_DATA_ID                 = "id";
    public static final String GROUP_DATA_GID                 = "gid";
    public static final String GROUP_DATA_DESCRIPTION        = "description";
    public static final String GROUP_DATA_CREATED            = "created";
    public static final String GROUP_DATA_UPDATED            = "updated";
    
    /**
     * JSON key parameters for requirement structure
     */
    public static final String GROUPS                         = "groups";
    /**
     * "groups" and "roles" equal TOKEN_GROUPS and TOKEN_ROLES below, so requirement structures and
     * tokens name these lists the same way.
     */
    public static final String ROLES                          = "roles";

    /**
     * JSON key parameter for User Logon 
     */
    public static final String TOKEN                          = "token";
    /**
     * "userid" is all lower case, while TOKEN_USER_ID is "userID"; JSON keys are case-sensitive,
     * so the two are different keys.
     */
    public static final String USERID                         = "userid";
    /**
     * Same "uuid" value as CommonConstants.UUID.
     */
    public static final String UUID                           = "uuid";
    public static final String PASSWORD                       = "password";
    /**
     * Key Names for Key and Certificate storage
     */
    public static final String PRIVATE_KEY                    = "privateKey";
    public static final String PUBLIC_KEY                     = "publicKey";
    public static final String SHARED_KEY                     = "sharedKey";
    /**
     * The shared and fallback shared key names match the CommonConstants values exactly.
     */
    public static final String FALLBACK_SHARED_KEY            = "fallbackSharedKey";
    /**
     * "type" here equals TOKEN_TYPE, so a key entry and a token both use the same field name for
     * their type.
     */
    public static final String SALT                           = "salt";
    public static final String ALGORITHM                      = "algorithm";
    public static final String TYPE                           = "type";

    /**
     * Key Names in userdata 
     */
    public static final String LOGIN_DISABLED                  = "loginDisabled";  //Login disabled if true
    
    /**
     * UserData file name 
     */
    public static final String USER_DATA                      = "userdata.json";
    /**
     * Plain file names with no directory part, so a caller must join each one to a directory path.
     */
    public static final String USER_CRYPTO                    = "usercrypto.json";
    public static final String GROUP_DATA                     = "groupdata.json";

    /**
     * Hash Algorithm 
     */
    public static final String  CRYPTO_ALGORITHM               = "SHA-1";
    
    /**
     * Relative paths with no leading or trailing slash, for example "admin/users", so joining a
     * name onto them needs a "/" in between.
     */
    public static final String  ADMIN_USERS_ROOT_DIR            = "admin/users";   
    public static final String  ADMIN_GROUPS_ROOT_DIR           = "admin/groups";   
    /**
     * ADMIN_USERS is an alias that holds the same "admin/users" string, so changing the root
     * directory changes both.
     */
    public static final String  ADMIN_USERS                     = ADMIN_USERS_ROOT_DIR;
    
    /**
     * name of the file under user directory that store user profile in User Registry 
     */
    public static final String PROFILE_VIRTUAL_ID_FILE          = "virtualid.json";
    
    /**
     * ProfileData name in userdata.json
     */
    public static final String      USER_DATA_PROFILE          = "profileData";
    
	/**
	 * JSON key parameters for Tokens
	 */
	 public static final String TOKEN_VERSION               = "version";
	 /**
	  * The token keys repeat the CommonConstants values one for one in a slightly different order;
	  * for example TOKEN_CREATION_TIME is "AT" in both classes.
	  */
	 public static final String TOKEN_PRIVATE_KEY           = "privateKey";
	 public static final String TOKEN_TYPE                  = "type";   
	 public static final String TOKEN_USER_ID               = "userID";   
	 public static final String TOKEN_USER_NAME             = "userName";
	 public static final String TOKEN_DEPLOYMENT_ID         = "deploymentID";
	 public static final String TOKEN_AGENT_USER_ID         = "agentUserID";
	 public static final String TOKEN_EXPIRATION_TIME       = "expirationTime"; 
	 public static final String TOKEN_AUTHORIZATION_ATTRIBUTES = "authorizationAttributes";   
	 public static final String TOKEN_CREATION_TIME         = "AT";   
	 public static final String TOKEN_CUSTOM_ATTRIBUTES     = "customAttributes";   
	 public static final String TOKEN_OWNING_PROCESS_TYPE_ID= "ownerProcessTypeID";
	 public static final String TOKEN_OWNER_PUBLIC_KEY      = "ownerPublicKey";
	 public static final String TOKEN_ISSUER_PROCESS_TYPE_ID= "issuerProcessTypeID"; 
	 public static final String TOKEN_ISSUER_PUBLIC_KEY     = "issuerPublicKey";
	 /**
	  * The capital "I" in "IssuerDigitalSignature" sets it apart from the other camel-case keys,
	  * and it must be matched exactly as written.
	  */
	 public static final String TOKEN_ISSUER_DIGITAL_SIGNATURE = "IssuerDigitalSignature";
	 public static final String TOKEN_ATTRIBUTES            = "attributes";
	 public static final String TOKEN_SIGNATURE             = "signature";
	 public static final String TOKEN_GROUPS                = "groups";
	 public static final String TOKEN_ROLES                 = "roles";
	
	 /**
	  * Constants for token types
	  */
	 public static final String TOKEN_TYPE_AGENT            = "agent";
	 /**
	  * Lower-case token type names, identical to the CommonConstants set.
	  */
	 public static final String TOKEN_TYPE_ADMIN            = "admin";
	 public static final String TOKEN_TYPE_DEPLOYMENT       = "deployment";
	 public static final String TOKEN_TYPE_USER             = "user";
	 public static final String TOKEN_TYPE_SECRET           = "secret";
	
	/**
	 * Authorization rules constants
	 */
	
	public static final String RULES_VARIABLES               = "variables";
	/**
	 * "URL" is upper case while the other rule keys are camel or lower case, such as "noRole" and
	 * "notmatch", so each key must be used exactly as spelled.
	 */
	public static final String RULES_RULES                   = "rules";
	public static final String RULES_ROLE                    = "role";
	public static final String RULES_NO_ROLE                 = "noRole";
	public static final String RULES_MATCH                   = "match";
	public static final String RULES_NOTMATCH                = "notmatch";
	public static final String RULES_PERMISSION              = "permission";
	public static final String RULES_METHOD                  = "method";
	public static final String RULES_URL                     = "URL";
	public static final String RULES_ALLOW                   = "allow";
	public static final String RULES_BLOCK                   = "block";
	
	/**
	 * Authroization header constants
	 */
	public static final String PROXY_AUTHORIZATION_HEADER_TOKENS           =  "tokens";
	/**
	 * These values equal the CommonConstants proxy header values, including the header name
	 * "X-IWD-Authorization".
	 */
	public static final String PROXY_AUTHORIZATION_HEADER_SIGNATURE        =  "signature";
	public static final String PROXY_AUTHORIZATION_HEADER_TEMPROLES        =  "temproles";
	public static final String PROXY_AUTHORIZATION_HEADER_ENCRYPTED_DATA   =  "encrypted_data";
	public static final String PROXY_AUTHORIZATION_HEADER_USER_DATA        =  "userdata";
	public static final String PROXY_AUTHORIZATION_HEADER_DATE             =  "date";
	public static final String PROXY_AUTHORIZATION_HEADER                  =  "X-IWD-Authorization";
	
	/**
	 * A fixed user UUID, "u-0", defined as a constant rather than generated, so it is the same
	 * value wherever this class is loaded.
	 */
	public static final String USER_CBADMIN_UUID   = "u-0";
	
	/**
	 * Status and message keys for user data, written with no separator, for example
	 * "currentstatus".
	 */
	public static final String USER_DATA_CURRENT_STATUS 		= "currentstatus" ;
	public static final String USER_DATA_CURRENT_MESSAGE 		= "currentmessage" ;
	/**
	 * User Registry names
	 */
	public static final String LDAPUSERREGISTRY = "LDAPUserRegistry";
	public static final String FILEUSERREGISTRY = "FileUserRegistry";
	
	/**
	 * Cassandra index names
	 */
	
	public static final String CASSANDRA_INDEX_FOR_STRING = "IUserGroupRole";
	/**
	 * One index name covers string values and the other covers map values.
	 */
	public static final String CASSANDRA_INDEX_FOR_MAP    = "ISecurityMembership";
	
	
	 /**
	  * Cassandra Key inout and output parameters
	  */
	public static final String CASSANDRA_KEY_INOUT_USER                 = "user/";
	/**
	 * The keys ending in "/" (user/, group/, groupusermembers/, roleusermembers/,
	 * rolegroupmembers/) have the form of path prefixes. The "Every…" keys add a fixed last
	 * segment; for example "groupusermembers/EveryoneByName" begins with
	 * CASSANDRA_KEY_IN_GROUP_OUT_USERS.
	 */
	public static final String CASSANDRA_KEY_INOUT_GROUP                = "group/";
	public static final String CASSANDRA_KEY_IN_GROUP_OUT_USERS         = "groupusermembers/";
	public static final String CASSANDRA_KEY_IN_ALL_USERS_BY_NAME       = "groupusermembers/EveryoneByName";
	public static final String CASSANDRA_KEY_IN_ALL_USERS_BY_STATUS     = "groupusermembers/EveryoneByStatus";
	public static final String CASSANDRA_KEY_IN_ALL_GROUPS              = "groupgroupmembers/EveryGroup";
	public static final String CASSANDRA_KEY_IN_ROLE_OUT_USERS          = "roleusermembers/";
	public static final String CASSANDRA_KEY_IN_ROLE_OUT_GROUPS         = "rolegroupmembers/";
	/**
	 * Parameter names for a cursor, a fetch count and a sorted list, each prefixed with
	 * "Storehouse"; CASSANDRA_MAX_FETCH_COUNT below holds the value 500.
	 */
	public static final String CASSANDRA_PARAM_CURSOR                   = "StorehouseCursor";
    public static final String CASSANDRA_PARAM_FETCH_COUNT              = "StorehouseFetchCount";
    public static final String CASSANDRA_PARAM_SORTED_LIST = "StorehouseSortedList";
    public static final String CASSANDRA_RESULT_SORTED          = "sorted";
    
    /**
     * Sort keys "id", "name" and "status"; "name" and "status" line up with the EveryoneByName and
     * EveryoneByStatus keys above.
     */
    public static final String CASSANDRA_SORT_BY_ID             = "id";
    public static final String CASSANDRA_SORT_BY_NAME           = "name";
    public static final String CASSANDRA_SORT_BY_STATUS         = "status";
    public static final String CASSANDRA_CURSOR_PREFIX             = "cursorPrefix";   
	 /**
	  * Constants for the rest paging support
	  */
    public static final int    CASSANDRA_MAX_FETCH_COUNT     = 500;
	static final long serialVersionUID = -2133962640618245756L;
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Constants() {
        super();
    }
  
}
