/*
 * Holds the string keys shared by token JSON, the custom authorization headers, key storage and
 * owner process identifiers. Every member is a public static final String read by other classes,
 * so there is no state to change and no call order to keep. The values are JSON keys and header
 * names that are matched exactly and case-sensitively, so editing a value changes what is written
 * and what is looked up on both sides.
 */
package com.ibm.purescale.security;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class CommonConstants {

    /**
     * JSON key parameters for Tokens
     */
	 public static final String TOKEN_VERSION               = "version";
	 /**
	  * "privateKey" here equals PRIVATE_KEY further down, so a token field and a stored key entry
	  * share one name.
	  */
	 public static final String TOKEN_PRIVATE_KEY           = "privateKey";
	 public static final String TOKEN_TYPE                  = "type";   
	 public static final String TOKEN_USER_ID               = "userID";   
	 public static final String TOKEN_USER_NAME             = "userName";
	 public static final String TOKEN_AGENT_USER_ID         = "agentUserID";
	 public static final String TOKEN_DEPLOYMENT_ID         = "deploymentID";
	 public static final String TOKEN_EXPIRATION_TIME       = "expirationTime"; 
	 /**
	  * The creation time is stored under the short key "AT", not a spelled-out name, so anything
	  * reading a token must look up this exact value.
	  */
	 public static final String TOKEN_CREATION_TIME         = "AT";   
	 public static final String TOKEN_AUTHORIZATION_ATTRIBUTES = "authorizationAttributes";   
	 public static final String TOKEN_CUSTOM_ATTRIBUTES     = "customAttributes";   
	 public static final String TOKEN_OWNING_PROCESS_TYPE_ID= "ownerProcessTypeID";
	 public static final String TOKEN_OWNER_PUBLIC_KEY      = "ownerPublicKey";
	 public static final String TOKEN_ISSUER_PROCESS_TYPE_ID= "issuerProcessTypeID"; 
	 public static final String TOKEN_ISSUER_PUBLIC_KEY     = "issuerPublicKey";
	 /**
	  * Unlike the other token keys this one starts with a capital letter; JSON lookups are
	  * case-sensitive, so the spelling must be kept exactly as written.
	  */
	 public static final String TOKEN_ISSUER_DIGITAL_SIGNATURE = "IssuerDigitalSignature";
	 public static final String TOKEN_ATTRIBUTES            = "attributes";
	 /**
	  * Same value as PROXY_AUTHORIZATION_HEADER_SIGNATURE and
	  * BASIC_AUTHORIZATION_HEADER_SIGNATURE, so a lookup of "signature" matches all three.
	  */
	 public static final String TOKEN_SIGNATURE             = "signature";
     public static final String TOKEN_GROUPS                   = "groups";
	 public static final String TOKEN_ROLES                    = "roles";
	
	 /**
	  * Constants for token types
	  */
	 public static final String TOKEN_TYPE_AGENT            = "agent";
	 /**
	  * Token type names are lower case, while the owner process type IDs further down are upper
	  * case, so "admin" and "ADMIN" are distinct values.
	  */
	 public static final String TOKEN_TYPE_ADMIN            = "admin";
	 public static final String TOKEN_TYPE_DEPLOYMENT       = "deployment";
	 public static final String TOKEN_TYPE_USER             = "user";
	 public static final String TOKEN_TYPE_SECRET           = "secret";
	 
	 /**
	  * Constants for processing the Authorization header
	  */
	 public static final String PROXY_AUTHORIZATION_HEADER_TOKENS           =  "tokens";
	 public static final String PROXY_AUTHORIZATION_HEADER_SIGNATURE        =  "signature";
	 public static final String PROXY_AUTHORIZATION_HEADER_ENCRYPTED_DATA   =  "encrypted_data";
	 public static final String PROXY_AUTHORIZATION_HEADER_TEMPROLES        =   "temproles";
	 public static final String PROXY_AUTHORIZATION_HEADER_USER_DATA        =  "userdata";
	 public static final String PROXY_AUTHORIZATION_HEADER_DATE             =  "date";
	 public static final String PROXY_AUTHORIZATION_HEADER                  = "X-IWD-Authorization";
	 
	 /**
	  * Constants for processing the Authorization header for Basic Authentication
	  */
	 public static final String BASIC_AUTHORIZATION_HEADER                   = "X-IWD-BasicAuth";
	 /**
	  * The basic-auth group reuses "date", "signature", "encrypted_data" and "userdata" from the
	  * proxy group, so both schemes name these fields the same way and only the header names
	  * differ.
	  */
	 public static final String BASIC_AUTHORIZATION_HEADER_DATE              =  "date";
	 public static final String BASIC_AUTHORIZATION_HEADER_SIGNATURE         =  "signature";
	 public static final String BASIC_AUTHORIZATION_HEADER_ENCRYPTED_DATA    =  "encrypted_data";
	 /**
	  * "cipher_text", "username" and "password" appear only in the basic-auth group.
	  */
	 public static final String BASIC_AUTHORIZATION_HEADER_CIPHER_TEXT       =  "cipher_text";
	 public static final String BASIC_AUTHORIZATION_HEADER_USERID            =  "username";
	 public static final String BASIC_AUTHORIZATION_HEADER_PASSWORD          =  "password";
	 /**
	  * Key whose value names the cipher; the two constants after it are the algorithm names
	  * defined for it, "AES128" and "AES256".
	  */
	 public static final String BASIC_AUTHORIZATION_ENCRYPTION_ALGORITHM     =  "encryption_algorithm";
	 public static final String BASIC_AUTHORIZATION_ENC_ALGO_AES128          =  "AES128";
	 public static final String BASIC_AUTHORIZATION_ENC_ALGO_AES256          =  "AES256";
	 public static final String BASIC_AUTHORIZATION_HEADER_USER_DATA         = "userdata";

	 /**
	  * Key Names for Key and Certificate storage
	  */
	 public static final String PUBLIC_KEY =                    "publicKey";
	 public static final String PRIVATE_KEY =                   "privateKey";
	 public static final String SHARED_KEY =                    "sharedKey";
	 /**
	  * The second shared key name kept beside SHARED_KEY; both names repeat in Constants with the
	  * same values.
	  */
	 public static final String FALLBACK_SHARED_KEY =           "fallbackSharedKey";
	 
	 /**
	  * Constants for Owner Process Type ID in Token
	  */
	 public static final String TOKEN_OWNING_PROCESS_TYPE_IT = 		"IT";
	 public static final String TOKEN_OWNING_PROCESS_TYPE_KS = 			"KS";
	 /**
	  * "SH" exists only as an owning process type; the key ID group below has no "SH" entry.
	  */
	 public static final String TOKEN_OWNING_PROCESS_TYPE_SH =   			"SH";
	 public static final String TOKEN_OWNING_PROCESS_TYPE_TS =  		"TS";
	 public static final String TOKEN_OWNING_PROCESS_TYPE_SS = 		"SS";
	 public static final String TOKEN_OWNING_PROCESS_TYPE_AGENT = 		"AGENT";
	 public static final String TOKEN_OWNING_PROCESS_TYPE_ADMIN = 		"ADMIN";
	
	 /**
	  * Key IDs repeat the owning process type values one to one, for example TOKEN_KEY_ID_KS and
	  * TOKEN_OWNING_PROCESS_TYPE_KS are both "KS", so either constant matches the same string.
	  */
	 public static final String TOKEN_KEY_ID_IT = 			"IT";
	 public static final String TOKEN_KEY_ID_KS = 			"KS";
	 public static final String TOKEN_KEY_ID_SS = 		"SS";
	 public static final String TOKEN_KEY_ID_TS = 		"TS";
	 public static final String TOKEN_KEY_ID_AGENT = 		"AGENT";
	 public static final String TOKEN_KEY_ID_ADMIN = 		"ADMIN";
	 
	/**
	 * These names are written in capitals with underscores, unlike the camel-case token JSON keys
	 * above.
	 */
	public static final String OWNER_TYPE_ID = "OWNER_TYPE_ID";
	public static final String OWNER_KEY_ID = "OWNER_KEY_ID";
	public static final String OWNER_TOKEN = "OWNER_TOKEN";

	/**
	 * "USER" follows the upper-case style of the key IDs above.
	 */
	public static final String ENDORSING_KEY_ID_USER = "USER";
	
		public static final String UUID = "uuid";
		public static final String ID = "id";
		
		public static final String SECURITY_SERVER_NAME = "securityserver";
	
	/* the prefix of a db key */
	
	public static final String DB_KEY_PREFIX = "sts/ts/servers/";
	static final long serialVersionUID = -8868081633979111518L;
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public CommonConstants() {
        super();
    }
  
}
