/*
 * Builds the security material for a set of services and writes it to disk. Run from the command
 * line, main creates an instance for a base directory, and start then runs a fixed sequence: it
 * optionally reads a registration artifact, generates RSA key pairs, either signs admin tokens
 * locally or obtains them from a security server, writes the properties and cfg files, and adds
 * stanzas to two overrides.cfg files. All steps share the in-memory prop, keyMap and
 * serverToUnique, so their order matters. The static getters read the same properties file back
 * through a location service, and need no instance.
 */
package com.ibm.maestro.security.utils;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.RoleConstants;
import com.ibm.maestro.security.loginservice.AdminTokenLoginService;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;

/**
 * Each instance is meant for one start run; the static lookup methods do not touch instance state
 * and can be used independently.
 */
public class GenerateKeysAndTokens {

	/**
	 * Appended to ssURI to form the registration endpoint that registerWithSS posts to.
	 */
	private static final String	REG_API_PATH	= "sts/ts/servers/";

	private final static String	CLASS_NAME		= GenerateKeysAndTokens.class.getCanonicalName();
	/**
	 * Message keys such as GENERATEKEYSANDTOKENS_USAGE passed to logp are resolved through this
	 * resource bundle.
	 */
	private final static Logger	logger			= Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	/**
	 * Every key and token is written a second time under this prefix. For service KS this gives
	 * both KS_PRIVATE_KEY and _maestroLocalProp.KS_PRIVATE_KEY, so readers of either name find the
	 * same value.
	 */
	public final static String	OBSOLETE_PROP_PREFIX	= "_maestroLocalProp.";
	public final static String	PROP_PREFIX				= "";
	public final static String	PROP_SUFFIX_PUBLIC_KEY	= "_PUBLIC_KEY";
	public final static String	PROP_SUFFIX_PRIVATE_KEY	= "_PRIVATE_KEY";
	public final static String	PROP_SUFFIX_TOKEN		= "_TOKEN";
	/**
	 * The current admin token suffix matches PROP_SUFFIX_TOKEN, so admin tokens and ordinary
	 * tokens share keys such as KS_TOKEN.
	 */
	private final static String	PROP_SUFFIX_ADMIN_TOKEN		   = "_TOKEN";
	/**
	 * Only combined with OBSOLETE_PROP_PREFIX, giving keys such as
	 * _maestroLocalProp.IT_ADMIN_TOKEN.
	 */
	private final static String	OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN		   = "_ADMIN_TOKEN";

	// Attributes in properties file (without prefix)
	public final static String	PROP_ATTR_TS_PUBLIC_KEY	= "TS_PUBLIC_KEY";
	public final static String	PROP_ATTR_TS_PRIVATE_KEY	= "TS_PRIVATE_KEY";
	public final static String	PROP_ATTR_KS_PUBLIC_KEY	= "KS_PUBLIC_KEY";
	public final static String	PROP_ATTR_KS_PRIVATE_KEY	= "KS_PRIVATE_KEY";
	public final static String	PROP_ATTR_IT_PUBLIC_KEY	= "IT_PUBLIC_KEY";
	public final static String	PROP_ATTR_IT_PRIVATE_KEY	= "IT_PRIVATE_KEY";
	public final static String	PROP_ATTR_SH_PUBLIC_KEY	= "SH_PUBLIC_KEY";
	public final static String	PROP_ATTR_SH_PRIVATE_KEY	= "SH_PRIVATE_KEY";
	public final static String	PROP_ATTR_AGENT_PUBLIC_KEY	= "AGENT_PUBLIC_KEY";
	public final static String	PROP_ATTR_AGENT_PRIVATE_KEY	= "AGENT_PRIVATE_KEY";
	public final static String	PROP_ATTR_ADMIN_PUBLIC_KEY	= "ADMIN_PUBLIC_KEY";
	public final static String	PROP_ATTR_ADMIN_PRIVATE_KEY	= "ADMIN_PRIVATE_KEY";

	/**
	 * These resolve to KS_TOKEN, TS_TOKEN, IT_TOKEN and SH_TOKEN, the same literals that
	 * getAdminToken and getMyToken read.
	 */
	public final static String	PROP_ATTR_KS_ADMIN_TOKEN	= "KS"+PROP_SUFFIX_ADMIN_TOKEN;
	public final static String	PROP_ATTR_TS_ADMIN_TOKEN	= "TS"+PROP_SUFFIX_ADMIN_TOKEN;
	public final static String	PROP_ATTR_IT_ADMIN_TOKEN	= "IT"+PROP_SUFFIX_ADMIN_TOKEN;
	public final static String	PROP_ATTR_SH_ADMIN_TOKEN	= "SH"+PROP_SUFFIX_ADMIN_TOKEN;

	// Obsolete property keys
	public final static String	OBSOLETE_PROP_ATTR_KS_ADMIN_TOKEN	= OBSOLETE_PROP_PREFIX+"KS"+OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN;
	/**
	 * Resolves to _maestroLocalProp.IT_ADMIN_TOKEN, the alias written by addTokenToProp and
	 * parseServerTokens.
	 */
	public final static String	OBSOLETE_PROP_ATTR_IT_ADMIN_TOKEN	= OBSOLETE_PROP_PREFIX+"IT"+OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN;

	public final static String	PROP_ATTR_AGENT_AGENT_TOKEN	= "AGENT"+PROP_SUFFIX_TOKEN;
	public final static String	PROP_ATTR_ADMIN_AGENT_TOKEN	= "ADMIN"+PROP_SUFFIX_TOKEN;

	/**
	 * saveToPropFile writes this name under the base directory, and loadProperties reads it from
	 * $(shared.resource.dir)/security/.
	 */
	public final static String	propFileName = "keysNtokens.properties";
	/**
	 * Receives only the IT token and IT private key, in saveToPropFile.
	 */
	public final static String	cfgFileName = "keysNtokens.cfg";

	private File propFile;
	private File cfgFile;

	/**
	 * A roles object built once in the constructor and embedded in every locally created admin
	 * token.
	 */
	private JSONObject adminAttributes;
	
	/**
	 * The single in-memory store for all generated keys, tokens and unique-id key aliases;
	 * saveToPropFile and writeTokenAndKeysStanza both read from it.
	 */
	private Properties	prop;

	/**
	 * Maps a service name to its {private, public} key pair; getTokenAttributes takes the TS
	 * private key from here.
	 */
	private	Map<String, String[]>	keyMap;
	
	/**
	 * Path derived in the constructor by swapping the resources/security part of basePath for the
	 * server's overrides.cfg.
	 */
	private File shConfigFile;
	
	private File ksConfigFile;
	
	private String iwdPropsPath = null;
	
	/**
	 * Only the exact string "true" makes start read the registration artifact.
	 */
	private String byIPAS = null;
	
	/**
	 * Stays null unless extractRegistrationArtifact runs. isIPAS tests it, so it acts as the mode
	 * switch for key generation, token source and config layout.
	 */
	Properties iwdProps = null;
	
	public static final String REGARTIFACT_NAME	= "SS_REGARTIFACT";
	
	/**
	 * Sent as the X-IWD-Authorization header when registering.
	 */
	private String registrationHeader;
		
	private String ssPort;
	/**
	 * Public key of the security server. parseServerTokens uses it to verify tokens, and
	 * updateConfigFiles stores it as TS_PUBLIC_KEY.
	 */
	private String ssPubKey;
	/**
	 * Built in extractRegistrationArtifact from ssHostAddress and ssPort, so registration always
	 * targets the loopback address.
	 */
	private String ssURI;
	private String ssHostAddress	= "127.0.0.1";
	
	/**
	 * Mapping from process id to the unique id assigned by the security server
	 */
	private Map<String, String> serverToUnique = new HashMap<String, String>(4); 

	static final long serialVersionUID = -3920791060297274825L;

	/**
	 * Sets up the shared maps and the admin roles list. The list holds "1" first, then each value
	 * of RoleConstants.ALL as a string; if ALL were {2, 3}, roles would be ["1","2","3"].
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private GenerateKeysAndTokens () {
		keyMap	= new HashMap<String, String[]>();
		prop = new Properties();

		JSONArray adminRoles = new JSONArray();
		adminRoles.add(String.valueOf(1));
		for(int role: RoleConstants.ALL) {
			adminRoles.add(String.valueOf(role));
		}
		
		adminAttributes = new JSONObject();
		adminAttributes.put("roles", adminRoles);
	}

	/**
	 * Used to specify the security directory.
	 * 
	 * @param basePath The security directory in which key file and token file is/will be stored.
	 * @param byIPAS "true" when running in an ipas environment
	 * @param iwdPropsPath properties file storing registration artifact for security server (in ipas environment)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public GenerateKeysAndTokens(String basePath, String byIPAS, String iwdPropsPath) {
		// Chaining to the private constructor first ensures keyMap, prop and adminAttributes exist
		// before any path setup.
		this();
		
		final String METHOD	= "GenerateKeysAndTokens";

		File baseDir = new File(basePath);
		// The result of mkdirs is not checked here; only a path that exists as a plain file stops
		// the program.
		if(!baseDir.exists()){
			baseDir.mkdirs();
		}

		if(baseDir.exists() && baseDir.isFile()) {
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_FILEEXISTS", baseDir);
			System.exit(-1);
		}		

		// Create properties file for exports
		propFile = new File(baseDir, propFileName);

		// Create config file for attribute queries
		cfgFile = new File(baseDir, cfgFileName);
		
		String knownStruct = "resources/security";
		String shBasePath = "servers/storehouse/overrides.cfg";
		String ksBasePath = "servers/kernelservices/overrides.cfg";
		
		// The base path must contain resources/security, because both config paths are derived
		// from the text before it.
		if (!basePath.contains(knownStruct)){
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_INVALIDPATH", basePath);
			System.exit(-1);
		}
		
		// indexOf finds the first occurrence. For basePath /opt/x/resources/security, this yields
		// /opt/x/servers/storehouse/overrides.cfg and /opt/x/servers/kernelservices/overrides.cfg.
		String shConfigPath = basePath.substring(0, basePath.indexOf(knownStruct)) + shBasePath;
		String ksConfigPath = basePath.substring(0, basePath.indexOf(knownStruct)) + ksBasePath;
		
		shConfigFile = new File(shConfigPath);
		ksConfigFile = new File(ksConfigPath);
		
		// Both values are read only by start and extractRegistrationArtifact; the constructor does
		// no I/O on them.
		this.iwdPropsPath = iwdPropsPath;
		this.byIPAS = byIPAS;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void main(String[] args) {
		final String METHOD = "main";

		// Exactly one argument, the security directory, is accepted; anything else logs usage and
		// exits with -1.
		if(args.length != 1) {
			logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_USAGE", CLASS_NAME);
			System.exit(-1);
		}

		try {
			
			// The IPAS mode flag and the artifact file location come from the BY_IPAS and
			// IWD_PROPERTIES_PATH environment variables rather than from arguments.
			GenerateKeysAndTokens generator = new GenerateKeysAndTokens(args[0],System.getenv("BY_IPAS"), System.getenv("IWD_PROPERTIES_PATH"));

			generator.start();
		} catch(Throwable e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.GenerateKeysAndTokens", "222", null, new Object[] { args });
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_UNABLE_TO_GEN", e);
			System.exit(-1);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void start() throws Exception{
		// This must precede generateKeys, because it sets iwdProps, and isIPAS, which generateKeys
		// and the later steps check, depends on that field.
		if (byIPAS != null && byIPAS.equals("true")){
			extractRegistrationArtifact();
		}
		// Keys come first: local admin tokens need the TS private key, and registration posts the
		// generated public keys.
		generateKeys();
		if (!isIPAS()) {
			// Generate admin tokens signed with the TS private key
			generateAdminTokens();
		}
		else {
			// In IPAS mode the tokens come from the security server instead of being signed here.
			// This also fills serverToUnique, which updateConfigFiles needs.
			registerWithSS();
		}
		// Runs before updateConfigFiles, so the TS_PUBLIC_KEY value that updateConfigFiles sets in
		// IPAS mode reaches the overrides files but not keysNtokens.properties.
		saveToPropFile();
		updateConfigFiles();
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	void extractRegistrationArtifact() throws Exception {
		iwdProps = new Properties();
		FileInputStream fis = new FileInputStream(iwdPropsPath);
		iwdProps.load(fis);
		fis.close();
		
		//retrieve the registration artifact from the properties
		String regArtifactString = iwdProps.getProperty(REGARTIFACT_NAME);
		
		//verify the property is there
		if (regArtifactString == null) {
			throw new Exception("Missing property \""+REGARTIFACT_NAME+"\" in \""+iwdPropsPath+"\"");
		}
		
		//parse the JSON object
		Object regArtifactObject = null;
		try {
		    // JSON.parse can return an array or other non-object value, so the instanceof checks
		    // below reject those with their own message.
		    regArtifactObject = JSON.parse(regArtifactString);
		} catch(Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.GenerateKeysAndTokens", "270", this, new Object[]{});		    
			throw new Exception("Error parsing registration artifact \""+regArtifactString+"\".", e);
		}
	
		if (regArtifactObject == null){
			throw new Exception("Couldn't read registration artifact: \""+regArtifactString+"\".");
		}
		else if (!(regArtifactObject instanceof JSONObject)){
			throw new Exception("Registration artifact must be a JSON object,instead is a "+regArtifactObject.getClass().getSimpleName());
		}
		//cast into JSON
		JSONObject regArtifact = (JSONObject) regArtifactObject;
		
		//retrieve the individual fields
		registrationHeader = getJSONString(regArtifact, "Request_Header", "registration artifact");
		ssPort = getJSONString(regArtifact, "SS_Port", "registration artifact");
		ssPubKey = getJSONString(regArtifact, "SS_Public_Key", "registration artifact");
		ssURI = "http://"+ssHostAddress+":"+ssPort+"/";		
	}
	
	/**
	 * Returns the field only when it is present, is a String and is non-empty; each failure throws
	 * an Exception naming the field and the given description.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getJSONString(JSONObject jsonObj, String fieldName, String description) throws Exception {
		Object obj = jsonObj.get(fieldName);
		if (obj == null) {
			throw new Exception("Field \""+fieldName+"\" missing from " +description+".");
		}
		else if (!(obj instanceof String)) {
			throw new Exception("Error parsing "+fieldName+" - expected String but is a "+obj.getClass().getSimpleName());
		}
		else {
			String string = (String) obj;
			if (string.isEmpty()) {
				throw new Exception("Missing or empty field \""+fieldName+"\" in "+description+".");
			}
			else {
				return string;
			}
		}
	}

	/**
	 * Without IPAS it makes pairs for TS, KS and IT. With IPAS it makes SH, KS and IT instead, so
	 * no TS key pair exists and TS's public key later comes from the artifact. Each pair is
	 * indexed with the private key at [0] and the public key at [1], as addKeysToProp expects.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	void generateKeys() throws Exception{

		String[] serviceNames;
		
		if (!isIPAS()){
			serviceNames = new String[]{"TS", "KS", "IT"};
		}
		else {
			serviceNames = new String[]{"SH", "KS", "IT"};
		}
		
		for(String serviceName:serviceNames){
			addKeysToProp(serviceName, new RSAUtils().generateKeyPairs());
		}
	}

	/**
	 * Creates tokens for KS, IT and TS through AdminTokenLoginService. getTokenAttributes reads
	 * keyMap's TS entry, so this depends on generateKeys having run in non-IPAS mode.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void generateAdminTokens() throws Exception{
		AdminTokenLoginService adminTokenLoginService = new AdminTokenLoginService();
				
		for(String serviceName:new String[] { "KS", "IT", "TS"}){
			addTokenToProp(serviceName, adminTokenLoginService.createToken(getTokenAttributes(serviceName)));
		}
	}

	/**
	 * For serviceName KS this sets KS_PRIVATE_KEY, KS_PUBLIC_KEY and their _maestroLocalProp.
	 * aliases, and records the pair in keyMap. A repeated service name overwrites both.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void addKeysToProp(String serviceName, String[] keyPair) throws Exception{
		
		prop.setProperty(serviceName+PROP_SUFFIX_PRIVATE_KEY, keyPair[0]);
		prop.setProperty(serviceName+PROP_SUFFIX_PUBLIC_KEY, keyPair[1]);
		
		prop.setProperty(OBSOLETE_PROP_PREFIX+serviceName+PROP_SUFFIX_PRIVATE_KEY, keyPair[0]);
		prop.setProperty(OBSOLETE_PROP_PREFIX+serviceName+PROP_SUFFIX_PUBLIC_KEY, keyPair[1]);
		
		keyMap.put(serviceName, keyPair);
	}

	/**
	 * The token's string form is stored under two keys; for IT these are IT_TOKEN and
	 * _maestroLocalProp.IT_ADMIN_TOKEN.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void addTokenToProp(String serviceName, Token token) throws Exception{
		String tokenString = token.toString();
		prop.setProperty(serviceName+PROP_SUFFIX_TOKEN, tokenString);
		prop.setProperty(OBSOLETE_PROP_PREFIX+serviceName+OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN, tokenString);
	}

    /**
     * Whatever the owner, the attributes carry the TS private key, TS as issuer, a fixed user id
     * and name, and the shared role list. The owner and issuer public-key fields hold process type
     * ids such as KS, not key material.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject getTokenAttributes(String owner) throws Exception {
        JSONObject tokenAttributes = new JSONObject();

        tokenAttributes.put("type" , "admin");
        tokenAttributes.put("privateKey", keyMap.get("TS")[0]);
       
        tokenAttributes.put("userID", "u-0");
        tokenAttributes.put("userName", "cbadmin");
        tokenAttributes.put("authorizationAttributes", adminAttributes);

        tokenAttributes.put("ownerProcessTypeID", owner);
        tokenAttributes.put("ownerPublicKey", owner+"");
        tokenAttributes.put("issuerProcessTypeID", "TS");
        tokenAttributes.put("issuerPublicKey", "TS");

        return tokenAttributes;
    }


	/**
	 * Each file is written only if absent, so on a rerun the existing files keep their earlier
	 * contents and the newly generated values are not persisted there.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void saveToPropFile() throws Exception{
		// Write properties to persistent file
		if(!propFile.exists()) {
			FileOutputStream fos = new FileOutputStream(propFile, false);
			// Properties.store escapes keys and values and adds the given comment line.
			prop.store(fos, "Keys and Tokens generated during setup.");
			fos.close();
		} else {
			logger.logp(Level.INFO, CLASS_NAME, "saveToPropFile", "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED", propFile);
		}


		// Write IT token and private key to the cfg file
		if(!cfgFile.exists()) {
			// Written as raw bytes, not through Properties, giving IT_TOKEN=<token>, a newline,
			// then IT_PRIVATE_KEY=<key>, with no trailing newline. Both modes yield an IT token
			// before this point.
			FileOutputStream fos = new FileOutputStream(cfgFile, false);
			fos.write("IT_TOKEN=".getBytes());
			fos.write(prop.getProperty("IT_TOKEN").getBytes());
			fos.write("\nIT_PRIVATE_KEY=".getBytes());
			fos.write(prop.getProperty("IT_PRIVATE_KEY").getBytes());
			fos.close();
		} else {
			logger.logp(Level.INFO, CLASS_NAME, "saveToPropFile", "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED", cfgFile);			
		}
	}

	/**
	 * Adds an owner stanza to a config file unless a group beginning with groupName already
	 * exists. A missing file is created, along with its parent directories, holding just the
	 * stanza. An existing file is copied line by line into a temporary file, with any matching
	 * group kept unchanged up to the first line containing a closing brace. If no group matched, a
	 * new stanza is appended. The temporary file then replaces the original, so an existing
	 * SecurityServices block is never overwritten.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateConfigFile(File file, String groupName, String owner, String[] peers) throws Exception{
		if(file == null) return;

		if(!file.exists()){
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			logger.logp(Level.FINE, CLASS_NAME, "updateConfigFile", file + " has been created.");
			BufferedWriter output = new BufferedWriter (new FileWriter(file));
			writeTokenAndKeysStanza(output, "SecurityServices {", "}", owner, peers);
			output.close();
			return;
		}

		BufferedReader input = new BufferedReader(new FileReader(file));
		// The temporary file sits in the same directory as the target, so the later renameTo stays
		// within one file system. Its name starts with the owner, as in KS_.
		File tmpFile = File.createTempFile(owner + '_', ".cfg", file.getParentFile());
		BufferedWriter output = new BufferedWriter(new FileWriter(tmpFile));

		boolean groupFound = false;
		String line = input.readLine();
		while (line != null){
			String trimmed = line.trim();
			// Matching uses startsWith on the trimmed line, so any line starting with the group
			// name, such as "SecurityServices {", opens a group.
			if(trimmed.isEmpty() || !trimmed.startsWith(groupName)){
				output.write(line);
				output.newLine();
				line = input.readLine();
				continue;
			}

			groupFound = true;
			String groupStart = line;
			output.write(groupStart);
			output.newLine();
			line = input.readLine();

			while(line != null){
				// The group ends at the first line containing a closing brace, so a nested brace
				// inside the group would end the copy early.
				if(line.trim().contains("}")) break;
				output.write(line);
				output.newLine();
				line = input.readLine();
			}

			// Unterminated group: end of file reached
			if(line == null) break;

			// The closing line is copied too, so the file keeps its original block and nothing
			// from prop is merged into it.
			String groupEnd = line;
			output.write(groupEnd);
			output.newLine();
			logger.logp(Level.INFO, CLASS_NAME, "updateConfigFile", "GENERATEKEYSANDTOKENS_CFG_EXISTS_UNCHANGED", file);
			line = input.readLine();
		}

		// The stanza header is always "SecurityServices {", whatever groupName is; both callers
		// pass SecurityServices.
		if(!groupFound){
			writeTokenAndKeysStanza(output, "SecurityServices {", "}", owner, peers);
			logger.logp(Level.FINE, CLASS_NAME, "updateConfigFile", "Processing has completed, token and keys have been stored in cfg file");
		} else {
			logger.logp(Level.FINE, CLASS_NAME, "updateConfigFile", "Processing has completed, the existing keys and tokens in cfg file were not replaced.");
		}

		input.close();
		output.close();
		// The original must be deleted before renameTo, and either failure raises a
		// RuntimeException that aborts start.
		if(file.delete()){
			if (!tmpFile.renameTo(file)){
				String exMsg = "Failed to rename "+tmpFile+" to "+file+", cfg was not updated.";
				throw new RuntimeException(exMsg);
			}
		} else {
			String exMsg = "Failed to delete "+file+" and can not rename "+tmpFile+", cfg was not updated.";
			throw new RuntimeException(exMsg);
		}
	}

	/**
	 * The mode comes from iwdProps rather than the byIPAS string, so it is true only after the
	 * artifact file has been opened.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean isIPAS(){
		return iwdProps != null;
	}
	
	/**
	 * Used by the static getters, which have no instance and must check the BY_IPAS environment
	 * variable directly.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static boolean isIPAS_static(){
		String byIPAS = System.getenv("BY_IPAS");
		if (byIPAS != null && byIPAS.equals("true")){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Writes the header, OWNER_TYPE_ID and OWNER_KEY_ID (both set to owner), the owner's token,
	 * private key and public key, one public-key line per peer, and the footer. In IPAS mode a
	 * peer such as KS is looked up through serverToUnique, so its line reads KS_PUBLIC_KEY=
	 * followed by the value stored under <uniqueid>_PUBLIC_KEY.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void writeTokenAndKeysStanza(BufferedWriter output, String header, String footer, String owner, String[] peers) throws IOException{
		final String METHOD = "writeTokenAndKeysStanza";

		String ownerKey = owner;

		logger.logp(Level.INFO, CLASS_NAME, METHOD, "owner: "+owner+"   ownerKey: "+ownerKey);

		output.write(header);								output.newLine();
		output.write("\tOWNER_TYPE_ID=" + ownerKey);		output.newLine();
		output.write("\tOWNER_KEY_ID=" + ownerKey);			output.newLine();

		output.write("\t"+ownerKey+"_TOKEN=");			output.write(prop.getProperty(owner+"_TOKEN"));			output.newLine();
		output.write("\t"+ownerKey+"_PRIVATE_KEY=");	output.write(prop.getProperty(owner+"_PRIVATE_KEY"));	output.newLine();
		output.write("\t"+ownerKey+"_PUBLIC_KEY=");		output.write(prop.getProperty(ownerKey+"_PUBLIC_KEY"));	output.newLine();

		for(String peer:peers){
			if (isIPAS()){
				String peerUniqueID = this.serverToUnique.get(peer);
				output.write("\t"+peer+"_PUBLIC_KEY=");
				// parseServerTokens copied each server's public key under its unique id, and TS
				// maps to itself, so this resolves to the same key value under the peer's plain
				// name.
				output.write(prop.getProperty(peerUniqueID+"_PUBLIC_KEY"));			output.newLine();
			}
			else {
				output.write("\t"+peer+"_PUBLIC_KEY=");
				output.write(prop.getProperty(peer+"_PUBLIC_KEY"));			output.newLine();
			}			
		}

		output.write(footer);								output.newLine();
	}

	/**
	 * Without IPAS, the storehouse file gets owner TS with peers KS and IT, and the kernelservices
	 * file gets owner KS with peers TS and IT. With IPAS, storehouse gets owner SH, and both files
	 * also list TS as a peer.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateConfigFiles() throws Exception{
		final String METHOD = "updateConfigFiles";
		logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATEKEYSANDTOKENS_STATUS_MESSAGE");

		if (!isIPAS()){
			updateConfigFile(shConfigFile,"SecurityServices", "TS", new String[]{"KS", "IT"});
			updateConfigFile(ksConfigFile,"SecurityServices", "KS", new String[]{"TS", "IT"});
		}
		else {
			// IMPORTANT - need to write TS_PUBLIC_KEY
			prop.setProperty(PROP_ATTR_TS_PUBLIC_KEY, this.ssPubKey);
			// The TS to TS mapping lets writeTokenAndKeysStanza treat TS like a registered peer,
			// reading the TS_PUBLIC_KEY set just above from the artifact.
			serverToUnique.put("TS", "TS");
			updateConfigFile(shConfigFile,"SecurityServices", "SH", new String[]{"KS", "IT", "TS"});
			updateConfigFile(ksConfigFile,"SecurityServices", "KS", new String[]{"SH", "IT", "TS"});
		}
	}

	/**
	 * Loads keysNtokens.properties into the same prop object, so file values overwrite matching
	 * in-memory keys. It throws if the file does not exist.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Properties getProperties() throws Exception{
		FileInputStream fis = new FileInputStream(propFile);
		prop.load(fis);
		fis.close();
		return prop;
	}
		

	/**
	 * Returns {propertyName, value} for the calling server. Server names are compared
	 * case-insensitively: storehouse maps to SH or TS depending on BY_IPAS, kernelservices to KS,
	 * and securityserver to TS. It returns null for a missing or empty file or an unknown server,
	 * and the value element is null if the key is absent.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getMyPrivateKey(AlpineLocation locationService) {
		 
		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) {
			return null;
		}
				
		String serverName = locationService.getServerName();
		if(serverName.equalsIgnoreCase("storehouse")) {
			if (isIPAS_static()){
				return new String[]{"SH_PRIVATE_KEY", p.getProperty("SH_PRIVATE_KEY")};
			}
			else {
				return new String[] {"TS_PRIVATE_KEY", p.getProperty("TS_PRIVATE_KEY")};
			}
		} else if(serverName.equalsIgnoreCase("kernelservices")) {
			return new String[] {"KS_PRIVATE_KEY", p.getProperty("KS_PRIVATE_KEY")};
		} else if(serverName.equalsIgnoreCase("securityserver")) {
			return new String[] {"TS_PRIVATE_KEY", p.getProperty("TS_PRIVATE_KEY")};
		}
		return null;
	}

	/**
	 * Uses the same server-name mapping as getMyPrivateKey, but for public keys.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getMyPublicKey(AlpineLocation locationService) {
		 
		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) {
			return null;
		}
				
		String serverName = locationService.getServerName();
		if(serverName.equalsIgnoreCase("storehouse")) {
			if (isIPAS_static()){
				return new String[]{"SH_PUBLIC_KEY", p.getProperty("SH_PUBLIC_KEY")};
			}
			else {
				return new String[] {"TS_PUBLIC_KEY", p.getProperty("TS_PUBLIC_KEY")};
			}
		} else if(serverName.equalsIgnoreCase("kernelservices")) {
			return new String[] {"KS_PUBLIC_KEY", p.getProperty("KS_PUBLIC_KEY")};
		} else if(serverName.equalsIgnoreCase("securityserver")) {
			return new String[] {"TS_PUBLIC_KEY", p.getProperty("TS_PUBLIC_KEY")};
		}
		return null;
	}
	/**
	 * Ignores the server name; it returns TS_PUBLIC_KEY whenever the file loads non-empty.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getTSPublicKey(AlpineLocation locationService){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) 
			return null;
		else
			return new String[] {"TS_PUBLIC_KEY", p.getProperty("TS_PUBLIC_KEY")};		
	}

	
	/**
	 * Only TS, SH, KS and IT are accepted, each case-sensitive; KS, for example, gives
	 * {"KS_PUBLIC_KEY", value}, and any other name returns null.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getPublicKey(AlpineLocation locationService, String serviceName){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) 
			return null;
		else{
			if ("TS".equals(serviceName) || "SH".equals(serviceName) || "KS".equals(serviceName) || "IT".equals(serviceName)){
				return new String[] {serviceName + "_PUBLIC_KEY", p.getProperty(serviceName + "_PUBLIC_KEY")};
			}
			else return null;
		}
	}
	
	/**
	 * Appends _PUBLIC_KEY unless the id already contains it anywhere, so both u7 and u7_PUBLIC_KEY
	 * look up u7_PUBLIC_KEY. The first element is the id exactly as passed. This reaches the
	 * unique-id aliases that parseServerTokens stored before the file was saved.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getPublicKeyByID(AlpineLocation locationService, String pubKeyID){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) {
			return null;
		}
		else{
			String resolvedPubKeyID = null;
			if (!pubKeyID.contains(PROP_SUFFIX_PUBLIC_KEY)){
				resolvedPubKeyID = pubKeyID + PROP_SUFFIX_PUBLIC_KEY;
			}
			else {
				resolvedPubKeyID = pubKeyID;
			}
				
			return new String[] {pubKeyID, p.getProperty(resolvedPubKeyID)};		
		}
	}
	
	/**
	 * Mirrors getPublicKeyByID with the _PRIVATE_KEY suffix. No unique-id private-key aliases are
	 * written here, so only the service ids resolve.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getPrivateKeyByID(AlpineLocation locationService, String privKeyID){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) {
			return null;
		}
		else{
			String resolvedPrivKeyID = null;
			if (!privKeyID.contains(PROP_SUFFIX_PRIVATE_KEY)){
				resolvedPrivKeyID = privKeyID + PROP_SUFFIX_PRIVATE_KEY;
			}
			else {
				resolvedPrivKeyID = privKeyID;
			}
				
			return new String[] {privKeyID, p.getProperty(resolvedPrivKeyID)};		
		}
	}

	/**
	 * Like getTSPublicKey, it returns the TS private key whenever the file loads non-empty.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String[] getTSPrivateKey(AlpineLocation locationService){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) return null;
		
		return new String[] {"TS_PRIVATE_KEY", p.getProperty("TS_PRIVATE_KEY")};		
	}
	

	/**
	 * Accepts KS, IT or TS in any case; SH and any other value return null even when an SH_TOKEN
	 * entry exists.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getAdminToken(AlpineLocation locationService, String ksOrIt){

		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) 
			return null;
		else{
			if (ksOrIt.equalsIgnoreCase("KS"))
				return p.getProperty("KS_TOKEN");						
			else if (ksOrIt.equalsIgnoreCase("IT"))
				return p.getProperty("IT_TOKEN");						
			else if (ksOrIt.equalsIgnoreCase("TS"))
				return p.getProperty("TS_TOKEN");
			else
				return null;
		}		
	}	
	
	/**
	 * Uses the same server-name mapping as getMyPrivateKey, returning the token string itself
	 * rather than a name/value pair.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getMyToken(AlpineLocation locationService){
		 
		Properties p = loadProperties(locationService);
		if(p == null || p.isEmpty()) 
			return null;
		
		String serverName = locationService.getServerName();
		
		if(serverName.equalsIgnoreCase("kernelservices")) {
			return p.getProperty("KS_TOKEN");
		} else if(serverName.equalsIgnoreCase("storehouse")){
			if (isIPAS_static()){
				return p.getProperty("SH_TOKEN");
			}
			else {
				return p.getProperty("TS_TOKEN");
			}
		} else if(serverName.equalsIgnoreCase("securityserver")){
			return p.getProperty("TS_TOKEN");
		}
		return null;
	}
	
	/**
	 * Returns null only when the resource does not exist. An IOException is logged and the
	 * possibly empty Properties are still returned, which is why every caller treats an empty
	 * result like a missing file.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static Properties loadProperties(AlpineLocation locationService){
		 
		final String METHOD = "loadProperties";

		Properties p = new Properties();

		try {
			AlpineResource propResource = locationService.resolveResource("$(shared.resource.dir)/security/" + propFileName);
			if (!propResource.exists()) return null;

			InputStream is = propResource.get();
			p.load(is);
			is.close();
			
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.GenerateKeysAndTokens", "770", null, new Object[] { locationService });
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "EXCEPTION_CAUGHT", e);
		}		
		
		return p;
	}
	
    /**
     * starts a registration with ipas security server, retrieving tokens for all required servers
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void registerWithSS() throws Exception {
		
		//start the registration request for read servers
		String[] servers = new String[]{"IT","KS","SH"};
		// SH must already have a key pair, so this relies on generateKeys having run in IPAS mode.
		JSONObject serverKeys = generateSSRequest(servers);
		
        //post this list of keys to the readily-configured security server
		RestClient client = new RestClient();

        Resource resource = client.resource(ssURI+REG_API_PATH); 
        resource.header("X-IWD-Authorization", new String[]{registrationHeader});
        ClientResponse response = resource.contentType("application/json").accept("application/json").post(serverKeys);

        //check the return code
        if (response.getStatusCode() != 200) {

        	//retrieve the message 
        	Object entObj = response.getEntity(JSONObject.class);
        	// The error entity is read only to add its text to the exception message below.
        	if (entObj instanceof JSONObject) {
        		Object msgObj = ((JSONObject)entObj).get("msg");
        		if (msgObj != null) {
        			msgObj.toString();
        		}
        	}
        	else if (entObj != null) {
        		entObj.toString();
        	}        	
        	
        	// Any status other than 200 aborts registration, and therefore start, before any token
        	// is stored.
        	throw new Exception("Registration with SecurityServer failed. Received http status "+response.getStatusCode()+", "+response.getMessage()+((entObj!=null)?(": "+entObj.toString()):""));
        }
        
        // otherwise, we have been successful
        
        //retrieve the results from the JSONObject entity
        JSONObject results = response.getEntity(JSONObject.class);
        
        //extract the tokens section
        Object resultsArrayObj = results.get("tokens");
        // A successful response must carry a tokens array. Both a missing field and a wrong type
        // are rejected before parsing.
        if (resultsArrayObj == null) {
        	throw new Exception("Null instead of array of server ids and tokens.");
        }
        else if (!(resultsArrayObj instanceof JSONArray)) {
        	throw new Exception("Expected JSONArray from SecurityServer, instead received "+resultsArrayObj.getClass().getSimpleName());
        }
        JSONArray resultsArray = (JSONArray) resultsArrayObj;
        
        //store the results in our properties
        parseServerTokens(resultsArray);
        
        //ensure we have all tokens
        for (String server : servers) {
        	// parseServerTokens accepts however many entries arrive, so this check ensures each of
        	// IT, KS and SH received a token.
        	if (prop.getProperty(server+"_TOKEN") == null) {
        		throw new Exception("Did not receive token for server \""+server+"\" from security server.");
        	}
        }        
	}
	
	/**
	 * generates the JSONObject server key map for each server from the list of identifiers
	 *  @param servers array of identifiers (IDs such as "IT", not unique IDs)
	 *  @return a JSONObject for the request, (which includes a list of JSONObject key mappings)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	 JSONObject generateSSRequest(String[] servers)
	{
		//we have to create the JSONObject for the request
		// the expected JSONArray is an array 
		// the entries of the array are JSONObjects (one for each server)
		// and they have two fields:
		//  "processid" - which is the server ("SH") 
		//  "publickey" - the public key for that server
		JSONArray serverKeys = new JSONArray();
				
		// Builds {"keys":[{"processid":"IT","publickey":...}, ...]} in the order of the servers
		// array, reading each public key from prop.
		for (String server : servers) {
			JSONObject serverKey = new JSONObject();
			serverKey.put("processid", server);
			serverKey.put("publickey", prop.getProperty(server+"_PUBLIC_KEY"		));
			serverKeys.add(serverKey);
        }
        		
        //now wrap this in a key
        JSONObject object = new JSONObject();
        object.put("keys", serverKeys);
        
        return object;
	}
	 
    /**
     * Retrieves the JSONArray response and stuffs it into our internal properties array
     *  It decodes the tokens, verifies them, and inserts them.
     *  @param results the series of entries in the JSONArray response from the server
     *  @throws Exception if something goes wrong in decoding/inserting
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	 void parseServerTokens(JSONArray results) throws Exception {
        
    	 // Each entry must be an object with non-empty processid, token and uniqueid, and
    	 // processid must be SH, KS or IT. The token is decoded and parsed as JSON, and its
    	 // attributes must verify against ssPubKey with the given signature. Only then is the
    	 // original encoded token stored, the public key copied under the unique id and the
    	 // mapping recorded. The first bad entry throws, leaving entries already processed in
    	 // prop.
    	 final RSAUtils rsaUtils = new RSAUtils();
    	 
    	 //read every entry in the array
        for (Object obj : results) {
        	if (!(obj instanceof JSONObject)) {
        		throw new Exception("Expected JSONObject - instead got "+obj.getClass().getSimpleName());
        	}
        	
        	final JSONObject jobj = (JSONObject) obj;
        	
        	final String processid = getJSONString(jobj, "processid", "tokens");
        	final String token = getJSONString(jobj, "token", "tokens");
        	final String uniqueid = getJSONString(jobj, "uniqueid", "tokens");
        	
        	//the processid must be one of the known servers
        	if (!"SH".equals(processid) && !"KS".equals(processid) && !"IT".equals(processid)) {
        		throw new Exception("Invalid \"processid\" field received - \""+processid+"\".");
        	}
        
        	// now lets decode the token
        	String tokenString = new String(rsaUtils.decode(token));
        	
        	//parse the token string into a JSON object
        	JSONObject tokenObject =null;
        	
        	try {		    
        	// A non-object result raises ClassCastException inside this try block, so it is
        	// reported the same way as a parse error.
        	tokenObject = (JSONObject) JSON.parse(tokenString);
        	} catch (Exception e) {
        		FFDCFilter.processException(e, "com.ibm.maestro.security.utils.GenerateKeysAndTokens", "910", this, new Object[]{results});
        		throw new Exception("Error parsing \"token\" field for process "+processid+": "+tokenString);
        	}
        	
        	//extract the signature and attributes field
        	String signature = getJSONString(tokenObject, "signature", "signature field for "+processid);
        	String attributes = getJSONString(tokenObject, "attributes", "attributes field for "+processid);
        	
        	//now verify the signature on the token.  If we fail to verify, the token is invalid!
        	if (!rsaUtils.verifySignature(attributes, signature, ssPubKey)) {
    			throw new Exception("Signature of token for processid "+processid+" is incorrect.");
        	}
        	
        	//we verified the signature - so store the final token into our properties
    		prop.setProperty(processid+"_TOKEN", token);
    		// Stores the same legacy alias form as addTokenToProp, for example
    		// _maestroLocalProp.KS_ADMIN_TOKEN.
    		prop.setProperty(OBSOLETE_PROP_PREFIX+processid+OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN, token);
    		
    		// Also store the public key under the unique id
    		String publicKeyName = uniqueid + PROP_SUFFIX_PUBLIC_KEY;
    		// With processid KS and uniqueid abc, this sets abc_PUBLIC_KEY to the KS public key,
    		// so it can be found by unique id in the saved file.
    		prop.setProperty(publicKeyName, prop.getProperty(processid+PROP_SUFFIX_PUBLIC_KEY));
    		
    		// store the mapping to the unique id of this server
    		this.serverToUnique.put(processid, uniqueid);
        }
	}

	/**
	 * Returns the live Properties object, so callers see and affect the generator's state.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	Properties getProp() {
		return prop;
	}

}
