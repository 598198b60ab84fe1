package com.ibm.maestro.security.utils;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.RoleConstants;
import com.ibm.maestro.storehouse.admin.InformixDBAccess;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.codec.binary.Base64;

public class IPASGenerateKeysAndTokens
{
	private final static String CLASS_NAME = IPASGenerateKeysAndTokens.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	private static ResourceBundle resBundle = logger.getResourceBundle();

	final static long serialVersionUID = 3262270582505290963L;

	public final static String TOKEN_OWNING_PROCESS_TYPE_TS = "TS";
	public final static String TOKEN_OWNING_PROCESS_TYPE_IPAS = "IPAS";

	// Constants used for generating a token.
	public final static String TOKEN_ROLES = "roles";
	public final static String TOKEN_TYPE = "type";
	public final static String TOKEN_TYPE_ADMIN = "admin";
	public final static String TOKEN_USER_ID = "userID";
	public final static String TOKEN_USER_NAME = "userName";
	public final static String TOKEN_AUTHORIZATION_ATTRIBUTES = "authorizationAttributes";
	public final static String TOKEN_OWNING_PROCESS_TYPE_ID = "ownerProcessTypeID";
	public final static String TOKEN_OWNER_PUBLIC_KEY = "ownerPublicKey";
	public final static String TOKEN_ISSUER_PROCESS_TYPE_ID = "issuerProcessTypeID";
	public final static String TOKEN_ISSUER_PUBLIC_KEY = "issuerPublicKey";
	public final static String TOKEN_KEY_ID_TS = "TS";
	public final static String TOKEN_PRIVATE_KEY = "privateKey";
	public final static String TOKEN_ATTRIBUTES = "attributes";
	public final static String TOKEN_SIGNATURE = "signature";

	// Constants used for naming properties.
	public final static String PUBLIC_KEY = "publicKey";
	public final static String PRIVATE_KEY = "privateKey";
	public final static String TOKEN = "token";

	public final static String SECURITY_SERVER_RELATIVE_PATH = "servers/securityserver";
	public final static String PROP_PREFIX = "";
	public final static String PROP_SUFFIX_PUBLIC_KEY = "_PUBLIC_KEY";
	public final static String PROP_SUFFIX_PRIVATE_KEY = "_PRIVATE_KEY";
	public final static String PROP_SUFFIX_TOKEN = "_TOKEN";
	private final static String PROP_SUFFIX_ADMIN_TOKEN = "_TOKEN";
	public final static String PROP_ATTR_SS_PUBLIC_KEY = TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_PUBLIC_KEY;
	public final static String PROP_ATTR_SS_PRIVATE_KEY = TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_PRIVATE_KEY;
	public final static String PROP_ATTR_SS_ADMIN_TOKEN = TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_ADMIN_TOKEN;

	public final static String propFileName = "keysNtokens.properties";
	public final static String cfgFileName = "keysNtokens.cfg";

	final static String DB_KEY_PREFIX = "sts/ts/servers/";

	private JSONObject adminAttributes;
	private Properties prop;
	private File propFile;
	private File cfgFile;

	// Generated key pairs by service name.
	private Map<String, String[]> keyMap = new HashMap<String, String[]>();

	private File ssConfigFile;
	private File baseDir;

	// Security server path derived from the base path, used for the database access.
	private String informixBasePath;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private IPASGenerateKeysAndTokens() {
		this.prop = new Properties();

		/*
		 * Hard-coded authorization attributes for the admin token:
		 * role 1 followed by all known roles.
		 */
		JSONArray adminRoles = new JSONArray();
		adminRoles.add(String.valueOf(1));
		for (int role : RoleConstants.ALL) {
			adminRoles.add(String.valueOf(role));
		}

		adminAttributes = new JSONObject();
		adminAttributes.put(TOKEN_ROLES, adminRoles);
	}

	/**
	 * The base path is used to determine the location of properties file.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IPASGenerateKeysAndTokens(String basePath)
	{
		this();
		final String METHOD = "GenerateKeysAndTokens";

		baseDir = new File(basePath);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		if (baseDir.exists() && baseDir.isFile()) {
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Specified path " + baseDir +
							" is an existing file.  It must be a non-existing path or an existing directory.");
			System.exit(-1);
		}

		// Locations of the generated properties and config files.
		propFile = new File(basePath + "resources/security", propFileName);
		cfgFile = new File(basePath + "resources/security", cfgFileName);

		String ssBasePath = SECURITY_SERVER_RELATIVE_PATH + "/overrides.cfg";
		this.ssConfigFile = new File(basePath + ssBasePath);
		logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Specified path ssConfigFile: " + this.ssConfigFile);

		informixBasePath = basePath + SECURITY_SERVER_RELATIVE_PATH;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void main(String[] args)
	{
		final String METHOD = "main";
		if (args.length != 1) {
			logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_USAGE", new Object[] { CLASS_NAME });
			System.exit(-1);
		}

		try {
			IPASGenerateKeysAndTokens generator = new IPASGenerateKeysAndTokens(args[0]);
			generator.start();
		} catch (Throwable t) {
			FFDCFilter.processException(t, "com.ibm.maestro.security.utils.IPASGenerateKeysAndTokens", "145", (Object) null,
							new Object[] { args });
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_UNABLE_TO_GEN", t);
			System.exit(-1);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void start() throws Exception {
		try {
			logger.logp(Level.INFO, CLASS_NAME, "start", "Start", new Object[] {CLASS_NAME});
			createConfigurationFiles();
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.IPASGenerateKeysAndTokens", "157", this, new Object[0]);
			logger.logp(Level.INFO, CLASS_NAME, "start", "Start caught exception: ", e);
			e.printStackTrace();
			throw e;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void createConfigurationFiles() throws Exception
	{
		// Keep keys and tokens from an earlier run so files and database stay matched.
		if (propFile.exists() || cfgFile.exists()) {
			logger.logp(Level.INFO, CLASS_NAME, "createConfigurationFiles", "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED", new Object[] {propFile.exists() ? propFile : cfgFile});
			return;
		}

		// Keys and Admin tokens will be created in the properties for IPAS and TS.
		generateKeys();
		generateAdminTokens();

		// Update properties file and keysNtokens.cfg
		saveToPropFile();

		// Create the security server config file.
		updateConfigFiles();

		// Now store the keys and tokens in a database.
		saveToDatabase();
	}

	/**
	 * Generates a key pair for each service with RSAUtils.
	 * 
	 * @throws Exception
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void generateKeys() throws Exception {
        for (String serviceName : new String[] { TOKEN_OWNING_PROCESS_TYPE_IPAS, TOKEN_OWNING_PROCESS_TYPE_TS })
		{
			addKeysToProp(serviceName, new RSAUtils().generateKeyPairs());

		}
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void generateAdminTokens() throws Exception {
		// Create an admin token. The one built provides full rights to all data.
        for (String serviceName : new String[] { TOKEN_OWNING_PROCESS_TYPE_IPAS, TOKEN_OWNING_PROCESS_TYPE_TS })
		{
			addTokenToProp(serviceName, new RSAUtils().createToken(getTokenAttributes(serviceName)));
		}
    }

    /**
     * This is called by generateKeys with the generated key pair.
     * 
     * @param serviceName
     * @param keyPair
     * @throws Exception
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void addKeysToProp(String serviceName, String[] keyPair) throws Exception {
		prop.setProperty(serviceName + PROP_SUFFIX_PRIVATE_KEY, keyPair[0]);
		prop.setProperty(serviceName + PROP_SUFFIX_PUBLIC_KEY, keyPair[1]);

		// Kept so the TS private key can be used for the admin tokens.
		this.keyMap.put(serviceName, keyPair);
	}

    /**
     * This is called by generateAdminTokens with the created token.
     * @param serviceName
     * @param token
     * @throws Exception
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void addTokenToProp(String serviceName, Token token) throws Exception {
		String tokenString = null; 
		tokenString = token.toString();
		prop.setProperty(serviceName + PROP_SUFFIX_TOKEN, tokenString);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private JSONObject getTokenAttributes(String owner) throws Exception {
		JSONObject tokenAttributes = new JSONObject();
        tokenAttributes.put(TOKEN_TYPE, TOKEN_TYPE_ADMIN); // Identify as an admin token
        tokenAttributes.put(TOKEN_PRIVATE_KEY, keyMap.get(TOKEN_OWNING_PROCESS_TYPE_TS)[0]);
        tokenAttributes.put(TOKEN_USER_ID, "u-0"); // User id of cbadmin.
        tokenAttributes.put(TOKEN_USER_NAME, "cbadmin");
        tokenAttributes.put(TOKEN_AUTHORIZATION_ATTRIBUTES, adminAttributes);
        tokenAttributes.put(TOKEN_OWNING_PROCESS_TYPE_ID, owner);
        tokenAttributes.put(TOKEN_OWNER_PUBLIC_KEY, new StringBuilder().append(owner).toString());
        tokenAttributes.put(TOKEN_ISSUER_PROCESS_TYPE_ID, TOKEN_OWNING_PROCESS_TYPE_TS);
        tokenAttributes.put(TOKEN_ISSUER_PUBLIC_KEY, TOKEN_OWNING_PROCESS_TYPE_TS);
        
        return tokenAttributes;
    }

    /**
     * Save the keys and tokens, except the TS private key and token, to a properties file,
     * and the IPAS keys and token with the TS public key to a config file.
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void saveToPropFile() throws Exception {
        if(!propFile.exists()) {
	        Properties propsToSave = new Properties();
	        propsToSave.putAll(prop);
	        // Only IPAS private key and token should be kept on file system
	        propsToSave.remove("TS_PRIVATE_KEY");
	        propsToSave.remove("TS_TOKEN");
			if (!propFile.getParentFile().exists()) {
				propFile.getParentFile().mkdirs();
			}
			FileOutputStream propOut = new FileOutputStream(propFile, false);
			propsToSave.store(propOut, "Keys and Tokens generated during setup.");
			propOut.close();
        }
        
        if (!cfgFile.exists()) {
        	FileOutputStream cfgOut = new FileOutputStream(cfgFile, false);

        	cfgOut.write("IPAS_TOKEN=".getBytes());
        	cfgOut.write(prop.getProperty("IPAS_TOKEN").getBytes());

        	cfgOut.write("\nIPAS_PRIVATE_KEY=".getBytes());
        	cfgOut.write(prop.getProperty("IPAS_PRIVATE_KEY").getBytes());

        	cfgOut.write("\nIPAS_PUBLIC_KEY=".getBytes());
        	cfgOut.write(prop.getProperty("IPAS_PUBLIC_KEY").getBytes());

        	cfgOut.write("\nSS_PUBLIC_KEY=".getBytes());
        	cfgOut.write(prop.getProperty("TS_PUBLIC_KEY").getBytes());
			cfgOut.close();
		} else {
			logger.logp(Level.INFO, CLASS_NAME, "saveToPropFile", "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED", new Object[] {cfgFile});
		}
    }

    /**
     * Create the config file with the token and keys stanza if it does not exist yet.
     * 
     * @param file
     * @param groupName
     * @param owner
     * @param peers
     * @throws Exception
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateConfigFile(File file, String groupName, String owner, String[] peers) throws Exception {
		if (file == null) {
			return;
		}

		if (!file.exists()) {
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			logger.logp(Level.FINEST, CLASS_NAME, "updateConfigFile", file+" has been created.");
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
			writeTokenAndKeysStanza(output, groupName + " {", "}", owner, peers);
			output.close();
			return;
		} 
	}

	/**
	 * Write token and keys.
	 * 
	 * @param output
	 * @param header
	 * @param footer
	 * @param owner
	 * @param peers
	 * @throws IOException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void writeTokenAndKeysStanza(BufferedWriter output, String header, String footer, String owner, String[] peers) throws IOException {
		output.write(header);
		output.newLine();
		output.write("\tOWNER_TYPE_ID=" + owner);
		output.newLine();
		output.write("\tOWNER_KEY_ID=" + owner);
		output.newLine();

		// Token
		output.write("\t" + owner + PROP_SUFFIX_TOKEN + "=");
		output.write(prop.getProperty(owner + PROP_SUFFIX_TOKEN));
		output.newLine();

		// Private key
		output.write("\t" + owner + PROP_SUFFIX_PRIVATE_KEY + "=");
		output.write(prop.getProperty(owner + PROP_SUFFIX_PRIVATE_KEY));
		output.newLine();

		// Public keys for the owner and peers
		output.write("\t" + owner + PROP_SUFFIX_PUBLIC_KEY + "=");
		output.write(prop.getProperty(owner + PROP_SUFFIX_PUBLIC_KEY));
		output.newLine();

		for (String peer : peers) {
			output.write("\t" + peer + PROP_SUFFIX_PUBLIC_KEY + "=");
			output.write(prop.getProperty(peer + PROP_SUFFIX_PUBLIC_KEY));
			output.newLine();
		}
		output.write(footer);
		output.newLine();
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateConfigFiles() throws Exception {
		// SS config file contains TS private key and the peer (IPAS)
		updateConfigFile(this.ssConfigFile, "SecurityServices", "TS", new String[] { "IPAS" });
	}

	/** Save the IPAS and TS public, private keys and admin tokens to the database
	 * 	@throws Exception
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void saveToDatabase() throws Exception {
		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "prop", prop.stringPropertyNames());

		JSONObject ipasKeysAndToken = new JSONObject();
		ipasKeysAndToken.put(PUBLIC_KEY, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_IPAS + "_PUBLIC_KEY"));
		ipasKeysAndToken.put(PRIVATE_KEY, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_IPAS + "_PRIVATE_KEY"));
		ipasKeysAndToken.put(TOKEN, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_IPAS + "_TOKEN"));
		
		JSONObject ssKeysAndToken = new JSONObject();
		ssKeysAndToken.put(PUBLIC_KEY, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_TS + "_PUBLIC_KEY"));
		ssKeysAndToken.put(PRIVATE_KEY, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_TS + "_PRIVATE_KEY"));
		ssKeysAndToken.put(TOKEN, prop.getProperty(TOKEN_OWNING_PROCESS_TYPE_TS + "_TOKEN"));

		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "Creating InformixDBAccess instance");
		InformixDBAccess dbAccess = new InformixDBAccess(informixBasePath);
		
		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "Putting securityserver keys and token to DB");
		dbAccess.putJSON(DB_KEY_PREFIX + TOKEN_OWNING_PROCESS_TYPE_TS, ssKeysAndToken);
		
		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "Putting IPAS keys and token to DB");
		dbAccess.putJSON(DB_KEY_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IPAS, ipasKeysAndToken);
		
		JSONObject testGetJSON = (JSONObject) dbAccess.getJSON(DB_KEY_PREFIX + TOKEN_OWNING_PROCESS_TYPE_TS);
		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "InformixDBAccess getJSON returned for TS.  Size: " + testGetJSON.size());

		testGetJSON = (JSONObject) dbAccess.getJSON(DB_KEY_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IPAS);
		logger.logp(Level.INFO, CLASS_NAME, "saveToDatabase", "InformixDBAccess getJSON returned for IPAS. Size: " + testGetJSON.size());
	}

    /**
     * Create token from the given attributes.
     * 
     * @param attributes
     * @return
     * @throws FailedLoginException
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private Token createToken(JSONObject attributes) throws FailedLoginException {
		final String METHOD = "createToken";

		if(logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "attributes: " + attributes.keySet());
		}

        JSONObject tokenContents = new JSONObject();
        String encodedValue;
        String privateKey = (String) attributes.get("privateKey");
        attributes.remove("privateKey");
        try {
        	encodedValue = attributes.serialize();

        	if (privateKey != null) {
				// Sign the attributes with the owners private key.
	        	RSAUtils rsaUtils = new RSAUtils();
				String signature = rsaUtils.generateSignature(encodedValue, privateKey);
				tokenContents.put("attributes", encodedValue);
				tokenContents.put("signature", signature);
				if(logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Raw Content: " + tokenContents);
				}
        	}
            String token = tokenContents.serialize();
			String encodedToken = new String(Base64.encodeBase64(token.getBytes()));
            return newRSAToken(encodedToken);
        } catch (Exception ex) {
			FFDCFilter.processException(ex, "com.ibm.maestro.security.utils.IPASGenerateKeysAndTokens", "363", this, new Object[] { attributes });
			throw new RuntimeException("Unable to encrypt the token", ex);
        }	
    }
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getNLSMessage(String key, Object[] objs) {
		
		if (objs == null) return resBundle.getString(key);
		
		return MessageFormat.format(resBundle.getString(key), objs);
	}
	
	/**
	 * Creates a new RSA Token.  Uses Java reflection:
	 * RSAToken rsaToken = new RSAToken (encodedToken) as a substitute for this call
	 * 
	 * @return new RSAToken(encodedToken)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Token newRSAToken(String encodedToken) {
		try {
			@SuppressWarnings ("rawtypes")
			Class tokenClass = Class.forName("com.ibm.maestro.security.internal.token.RSAToken");
			@SuppressWarnings ("rawtypes")
			Constructor c = tokenClass.getConstructor (new Class[]{String.class});
			@SuppressWarnings ("unchecked")
			Object o = c.newInstance (new Object[]{encodedToken});
			if (o instanceof Token) {
				return (Token) o;
			}
			throw new RuntimeException("Unable to encrypt the token", new Exception("Failed to create an com.ibm.maestro.security.internal.token.RSAToken instance using reflection."));
		} catch (Exception ex) {
			FFDCFilter.processException(ex, "com.ibm.maestro.security.utils.IPASGenerateKeysAndTokens", "394", this, new Object[] { encodedToken });
			throw new RuntimeException("Unable to encrypt the token", ex);
		}
	}
}
