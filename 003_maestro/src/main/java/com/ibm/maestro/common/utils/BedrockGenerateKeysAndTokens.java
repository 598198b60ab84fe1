/*
 * Generates RSA key pairs and signed admin tokens for several process types, writes them into a
 * properties file, a short cfg file and stanza-based override files, then copies those files into
 * a firmware directory tree. start checks five files and takes one of three paths: if all exist,
 * only the firmware copies are refreshed; if none exist, everything is generated; if some exist,
 * they are backed up, deleted and regenerated. Generation runs in a fixed order through
 * createConfigurationFiles. Keys fill keyMap and prop, tokens are signed with the TS private key
 * from keyMap, and the later writers read only from prop. When an iwd properties file is found,
 * key and token values are copied from it instead of being generated, and the SH type is added to
 * every list.
 */
package com.ibm.maestro.common.utils;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.security.token.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.codec.binary.Base64;

/**
 * Each instance holds its generated values in prop and keyMap, and start is the only public method
 * to call after construction.
 */
public class BedrockGenerateKeysAndTokens {

	public static final String	TOKEN_OWNING_PROCESS_TYPE_IT						= "IT";
	public static final String	TOKEN_OWNING_PROCESS_TYPE_KS						= "KS";
	public static final String	TOKEN_OWNING_PROCESS_TYPE_SH						= "SH";
	public static final String	TOKEN_OWNING_PROCESS_TYPE_TS						= "TS";
	public static final String	TOKEN_OWNING_PROCESS_TYPE_AGENT					= "AGENT";
	public static final String	TOKEN_OWNING_PROCESS_TYPE_ADMIN					= "ADMIN";
	public static final String	TOKEN_ROLES											= "roles";
	public static final String	TOKEN_TYPE											= "type";
	public static final String	TOKEN_TYPE_ADMIN									= "admin";
	public static final String	TOKEN_USER_ID										= "userID";
	public static final String	TOKEN_USER_NAME										= "userName";
	public static final String	TOKEN_AUTHORIZATION_ATTRIBUTES						= "authorizationAttributes";

	public static final String	TOKEN_OWNING_PROCESS_TYPE_ID						= "ownerProcessTypeID";
	public static final String	TOKEN_OWNER_PUBLIC_KEY								= "ownerPublicKey";
	public static final String	TOKEN_ISSUER_PROCESS_TYPE_ID						= "issuerProcessTypeID";
	public static final String	TOKEN_ISSUER_PUBLIC_KEY								= "issuerPublicKey";
	/**
	 * Used as the keyMap key for the signing key pair, so it must equal the service name
	 * generateKeys stores the TS pair under.
	 */
	public static final String  TOKEN_KEY_ID_TS                                     = "TS";
	public static final String	TOKEN_PRIVATE_KEY									= "privateKey";
	public static final String	TOKEN_ATTRIBUTES									= "attributes";
	public static final String	TOKEN_SIGNATURE										= "signature";

	/**
	 * Every key and token is also written a second time under this prefix. For example,
	 * TS_PRIVATE_KEY is duplicated as _maestroLocalProp.TS_PRIVATE_KEY.
	 */
	public static final String	OBSOLETE_PROP_PREFIX								= "_maestroLocalProp.";
	public static final String	PROP_PREFIX											= "";
	public static final String  PROP_SUFFIX_PUBLIC_KEY                              = "_PUBLIC_KEY";
	public static final String  PROP_SUFFIX_PRIVATE_KEY                             = "_PRIVATE_KEY";
	public static final String  PROP_SUFFIX_TOKEN                                   = "_TOKEN";
	private static final String	PROP_SUFFIX_ADMIN_TOKEN								= "_TOKEN";
	/**
	 * For tokens, the duplicated name also swaps the suffix, so KS_TOKEN is duplicated as
	 * _maestroLocalProp.KS_ADMIN_TOKEN.
	 */
	private static final String	OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN					= "_ADMIN_TOKEN";
	public static final String	PROP_ATTR_TS_PUBLIC_KEY								= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_PUBLIC_KEY;
	public static final String	PROP_ATTR_TS_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_PRIVATE_KEY;
	public static final String	PROP_ATTR_KS_PUBLIC_KEY								= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_KS + PROP_SUFFIX_PUBLIC_KEY;
	public static final String	PROP_ATTR_KS_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_KS + PROP_SUFFIX_PRIVATE_KEY;
	public static final String	PROP_ATTR_IT_PUBLIC_KEY								= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_PUBLIC_KEY;
	public static final String	PROP_ATTR_IT_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_PRIVATE_KEY;
	public static final String  PROP_ATTR_SS_PUBLIC_KEY								= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_SH + PROP_SUFFIX_PUBLIC_KEY;
	public static final String	PROP_ATTR_SS_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_SH + PROP_SUFFIX_PRIVATE_KEY;
	public static final String  PROP_ATTR_AGENT_PUBLIC_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_AGENT + PROP_SUFFIX_PUBLIC_KEY;
	public static final String  PROP_ATTR_AGENT_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_AGENT + PROP_SUFFIX_PRIVATE_KEY;
	public static final String  PROP_ATTR_ADMIN_PUBLIC_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_ADMIN + PROP_SUFFIX_PUBLIC_KEY;
	public static final String  PROP_ATTR_ADMIN_PRIVATE_KEY							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_ADMIN + PROP_SUFFIX_PRIVATE_KEY;
	public static final String	PROP_ATTR_KS_ADMIN_TOKEN							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_KS + PROP_SUFFIX_TOKEN;
	public static final String	PROP_ATTR_TS_ADMIN_TOKEN							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_TS + PROP_SUFFIX_TOKEN;
	public static final String	PROP_ATTR_IT_ADMIN_TOKEN							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_TOKEN;
	public static final String	PROP_ATTR_SS_ADMIN_TOKEN							= PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_SH + PROP_SUFFIX_TOKEN;
	public static final String	OBSOLETE_PROP_ATTR_KS_ADMIN_TOKEN					= OBSOLETE_PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_KS + OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN;
	public static final String	OBSOLETE_PROP_ATTR_IT_ADMIN_TOKEN					= OBSOLETE_PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN;
	public static final String  PROP_ATTR_AGENT_AGENT_TOKEN                         = PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_AGENT + PROP_SUFFIX_TOKEN;
	public static final String  PROP_ATTR_ADMIN_AGENT_TOKEN                         = PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_ADMIN + PROP_SUFFIX_TOKEN;

	public static final String	propFileName										= "keysNtokens.properties";
	public static final String	cfgFileName											= "keysNtokens.cfg";
	/**
	 * These firmware paths are resolved relative to firmwareDir when the writable-tree files are
	 * copied over.
	 */
	private static final String	pathMaestroInlet									= "maestro/zero/maestro.inlet/config/keysNtokens.properties";
	private static final String	pathPurescale										= "rainmaker/purescale.app/config/keysNtokens.properties";
	private static final String	pathPurescaleOverrides								= "rainmaker/purescale.app/config/overrides.config";
	private static final String	pathSecurity										= "maestro/maestro/usr/resources/security/keysNtokens.properties";
	private static final String	pathSecOverrides									= "maestro/maestro/usr/configuration/security.overrides.cfg";
	private static final String	pathKSOverrides										= "maestro/maestro/usr/servers/kernelservices/overrides.cfg";
	private static final String	pathSHOverrides										= "maestro/maestro/usr/servers/storehouse/overrides.cfg";
	/**
	 * Includes the trailing '=' because appendToInletOverrides appends the quoted properties file
	 * path directly after it and also searches for this exact text.
	 */
	private static final String	keyFileProperty										= "/config/security/trustFramework/keyFile=";

	private File       propFile;
	private File       cfgFile;
	/**
	 * Authorization attributes shared by every admin token; built once in the no-arg constructor.
	 */
	private JSONObject adminAttributes;
	/**
	 * Accumulates every key and token entry; saveToPropFile, writeTokenAndKeysStanza and the cfg
	 * writer all read their values from here, so it must be filled first.
	 */
	private Properties prop;
	/**
	 * Maps a service name to its key pair, with the private key at index 0 and the public key at
	 * index 1.
	 */
	private Map<String, String[]> keyMap;
	private File                  shConfigFile;
	private File				  ksConfigFile;
    private File                  secOverridesCfgFile;
    private File                  firmwareDir;
    private File                  baseDir;
    private File                  backupDir;
    /**
     * Stays null unless createConfigurationFiles finds the iwd properties file, and its null state
     * selects between generating values and copying them.
     */
    private Properties            iwdProps       = null;

	private static final String          CLASS_NAME  = BedrockGenerateKeysAndTokens.class.getCanonicalName();
	private static final Logger          logger      = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	/**
	 * Taken from the logger's bundle and used by getNLSMessage to look up message texts.
	 */
	private static ResourceBundle        resBundle = logger.getResourceBundle();

	static final long serialVersionUID = -3626284340838253562L;

	/**
	 * Sets up the shared containers and the admin roles array. The array holds "1" followed by
	 * each value of RoleConstants.ALL converted to a string.
	 */
	private BedrockGenerateKeysAndTokens()
	{
		keyMap = new HashMap<String, String[]>();
		prop = new Properties();

		// Construct default admin token attributes
		JSONArray adminRoles = new JSONArray();
		adminRoles.add(String.valueOf(1));
		for (int role : RoleConstants.ALL) {
			adminRoles.add(String.valueOf(role));
		}
		adminAttributes = new JSONObject();
		adminAttributes.put(TOKEN_ROLES, adminRoles);
	}

	/**
	 * Resolves every file location from basePath and firmwareHome. A base path that is an existing
	 * plain file, a firmware path that is an existing file, or a base path without
	 * "resources/security" ends the whole JVM with status -1 instead of throwing. The base
	 * directory is created here, but the firmware directory is not.
	 */
	public BedrockGenerateKeysAndTokens(String basePath, String firmwareHome, File backupDir)
	{
		this();
		final String METHOD = "GenerateKeysAndTokens";

		baseDir = new File(basePath);
		if (!baseDir.exists()) {
		    baseDir.mkdirs();
		}

		// Runs after mkdirs, so only a pre-existing plain file at basePath reaches the exit,
		// because mkdirs cannot turn a file into a directory.
		if (baseDir.exists() && baseDir.isFile( )) {
		    logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Specified path " + baseDir +
		          " is an existing file.  It must be a non-existing path or an existing directory.");
            System.exit(-1);
		} 
		
		firmwareDir = new File(firmwareHome);
		if (firmwareDir.exists() && firmwareDir.isFile()) {
		    logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Specified path " + firmwareDir +
	                " is an existing file.  It must be a non-existing path or an existing directory.");
	        System.exit(-1);
		}
		
		this.backupDir = backupDir;
		propFile = new File(baseDir, propFileName);
		cfgFile = new File(baseDir, cfgFileName);

		String knownStruct = "resources/security";
		String shBasePath = "servers/storehouse/overrides.cfg";
		String ksBasePath = "servers/kernelservices/overrides.cfg";
        String secOverridesPath = "configuration/security.overrides.cfg";

		if (!basePath.contains(knownStruct))
		{
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "Specified path " + basePath + " is invalid.  server.cfg will not be updated.");
			System.exit(-1);
		}

		// Keeps everything before "resources/security" as the common root of the sibling files.
		// For example, "/opt/x/usr/resources/security" gives "/opt/x/usr/", so the storehouse file
		// becomes "/opt/x/usr/servers/storehouse/overrides.cfg".
		String beginPath = basePath.substring(0, basePath.indexOf(knownStruct));
		shConfigFile = new File(beginPath + shBasePath);
		ksConfigFile = new File(beginPath + ksBasePath);
        secOverridesCfgFile = new File(beginPath + secOverridesPath);
	}

	/**
	 * Decides from the existence of the five writable-tree files whether to only refresh copies,
	 * generate from scratch, or back up and regenerate. Any exception is printed rather than
	 * rethrown, and the same backup-and-delete step then leaves no files behind, so a later run
	 * finds them all missing and generates again.
	 */
	public void start() throws Exception {
        File[] files = { propFile, cfgFile, ksConfigFile, shConfigFile, secOverridesCfgFile };
        try {
            if (allFilesExist(files)) {
                logger.logp(Level.INFO, CLASS_NAME, "start",
                        "Properties and cfg files with RSA keys and tokens already exist, files in firmware tree have been refreshed.");
                copyFilesToFirmwareTree();
            } else if (allFilesMissing(files)) {
                logger.logp(Level.INFO, CLASS_NAME, "start",
                        "RSA keys and tokens are being created and will be stored in properties and cfg files ...");
                createConfigurationFiles();
            } else {
                logger.logp(Level.INFO, CLASS_NAME, "start",
                        "Properties and cfg files with RSA keys and tokens are inconsistent, new files will be created. Existing files are backed up in "
                                + backupDir);
                backupFiles(backupDir);
                removeFilesFromWritableTree(files);
                createConfigurationFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
            backupFiles(backupDir);
            removeFilesFromWritableTree(files);
        }
    }

    /**
     * Order matters: keys must exist before tokens because tokens are signed with the TS private
     * key from keyMap, prop must be full before the files are written, and the firmware copy comes
     * last so it copies the finished files. The IWD_PROPERTIES_PATH variable overrides the default
     * location, and a blank value counts as unset.
     */
    private void createConfigurationFiles() throws Exception {
        String iwdPropFilePath = System.getenv("IWD_PROPERTIES_PATH");
        if (iwdPropFilePath == null || iwdPropFilePath.trim().equals("")) {
            iwdPropFilePath = "/etc/iwd.props";
        }
        File iwdPropFile = new File(iwdPropFilePath);
        // Only a readable plain file switches the run into copy mode; otherwise iwdProps stays
        // null and fresh keys and tokens are generated.
        if (iwdPropFile.exists() && iwdPropFile.isFile()) {
            iwdProps = new Properties();
            FileInputStream fis = new FileInputStream(iwdPropFile);
            iwdProps.load(fis);
            fis.close();
        }
        generateKeys();
        generateAdminTokens();
        saveToPropFile();
        updateConfigFiles();
        createSecurityOverrides(secOverridesCfgFile);
        copyFilesToFirmwareTree();
    }

	/**
	 * Deletes whichever of the given files exist, so that createConfigurationFiles afterwards
	 * writes each one new, since its writers skip files that already exist.
	 */
	private void removeFilesFromWritableTree(File[] files) {
        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes a properties file that holds only the store comment. An existing file is left
     * untouched, so any overrides already in it are kept.
     */
    private void createSecurityOverrides(File file) throws Exception {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            Properties cfg = new Properties();
            try {
                FileOutputStream output = new FileOutputStream(file);
                cfg.store(output, "security.overrides.cfg created by BedrockGenerateKeysAndTokens");
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "createSecurityOverrides", "File " + file
                    + " already exists, no changes have been made.");
        }
    }

    /**
     * Copies the five writable-tree files into backupDir. The two overrides.cfg files are prefixed
     * with "ks-" and "sh-" because they share a name. Missing sources are skipped by copyFile, and
     * errors are only printed so that a backup failure does not stop the regeneration that
     * follows.
     */
    private void backupFiles(File backupDir) {
        backupDir.mkdirs();
        try {
            copyFile(propFile, new File(backupDir, propFile.getName()));
            copyFile(cfgFile, new File(backupDir, cfgFile.getName()));
            copyFile(ksConfigFile, new File(backupDir, "ks-" + ksConfigFile.getName()));
            copyFile(shConfigFile, new File(backupDir, "sh-" + shConfigFile.getName()));
            copyFile(secOverridesCfgFile, new File(backupDir, secOverridesCfgFile.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same properties file goes to three firmware locations, while each overrides file goes to
     * its own location.
     */
    private void copyFilesToFirmwareTree() throws Exception {
        String[] fileNames = { pathSecurity, pathPurescale, pathMaestroInlet };
        for (String fileName : fileNames) {
            copyFile(propFile, new File(firmwareDir, fileName));
        }
        appendToInletOverrides(keyFileProperty, pathPurescaleOverrides);
        copyFile(ksConfigFile, new File(firmwareDir, pathKSOverrides));
        copyFile(shConfigFile, new File(firmwareDir, pathSHOverrides));
        copyFile(secOverridesCfgFile, new File(firmwareDir, pathSecOverrides));
    }

    /**
     * Replaces dest with a full copy of src, creating parent directories as needed. A missing
     * source only prints a message and returns without error, which lets backups and refreshes run
     * over partial file sets.
     */
    private void copyFile(File src, File dest) throws Exception {
        if (!src.exists()) {
            System.out.println(src + " does not exist, it has not been copied.");
            return;
        }
        System.out.println("Copy " + src + " to " + dest);

        @SuppressWarnings("resource")
        FileChannel input = null, output = null;
        try {
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            if (dest.exists()) {
                dest.delete();
            }
            dest.createNewFile();
            input = new FileInputStream(src).getChannel();
            output = new FileOutputStream(dest).getChannel();
            if ((input != null) && (output != null)) {
                // Transfers input.size() bytes starting at position 0 of the freshly created,
                // empty destination.
                output.transferFrom(input, 0, input.size());
                input.close();
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Adds one line pointing at the absolute properties file path, unless some line already
     * contains the property text, so repeated runs do not duplicate it. Example of an added line:
     * /config/security/trustFramework/keyFile="/opt/x/usr/resources/security/keysNtokens.properties".
     */
    private void appendToInletOverrides(String keyfileproperty, String pathPurescaleoverrides) throws Exception {
        File overridesFile = new File(firmwareDir, pathPurescaleoverrides);

        FileOutputStream fos = null;
        boolean isPresent = false;

        if (overridesFile.exists()) {
            String line;
            BufferedReader reader = new BufferedReader(new FileReader(overridesFile));
            line = reader.readLine();
            while (line != null) {
                if (line.contains(keyfileproperty)) {
                    isPresent = true;
                    break;
                }
                line = reader.readLine();
            }
            reader.close();
        }

        if (!isPresent) {
            // If the file is not found then we want to create a new file
            if (!overridesFile.exists()) {
                overridesFile.getParentFile().mkdirs();
                overridesFile.createNewFile();
            }

            // Opens in append mode so existing override lines are kept.
            fos = new FileOutputStream(overridesFile, true);
            String nameAndValue = keyfileproperty + "\"" + propFile.getAbsolutePath() + "\"" + System.getProperty("line.separator");
            fos.write(nameAndValue.getBytes());
            fos.close();
            System.out.println(nameAndValue + " has been appended to " + pathPurescaleoverrides);
        }
    }

    /**
     * Returns true for an empty array. Together with allFilesMissing, this gives the three-way
     * split in start.
     */
    private boolean allFilesExist(File[] files) {
        boolean allFilesExist = true;
        for (File file : files) {
            allFilesExist = allFilesExist && file.exists();
        }
        return allFilesExist;
    }

    private boolean allFilesMissing(File[] files) {
        boolean allMissing = true;
        for (File file : files) {
            allMissing = allMissing && !file.exists();
        }
        return allMissing;
    }
	
	/**
	 * With iwdProps unset, this generates a new pair for TS, KS and IT. With it set, it copies
	 * pairs for those three plus SH from the iwd file. TS is first in both lists, so keyMap holds
	 * the signing key before generateAdminTokens runs.
	 */
	private void generateKeys() throws Exception
	{
	    String[] serviceNames;
	    if (iwdProps == null) {
	        serviceNames = new String[] { TOKEN_OWNING_PROCESS_TYPE_TS, TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT };
	    } else {
	        serviceNames = new String[] { TOKEN_OWNING_PROCESS_TYPE_TS, TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT, TOKEN_OWNING_PROCESS_TYPE_SH };
	    }
	    for (String serviceName : serviceNames) {
            if (iwdProps == null) {
                // addKeysToProp treats element 0 of the returned array as the private key and
                // element 1 as the public key.
                addKeysToProp(serviceName, new RSAUtils().generateKeyPairs());
            } else {
                addKeysToProp(serviceName, null);
            }
        }
	}
	
	/**
	 * Must run after generateKeys. In generate mode, each token is built from getTokenAttributes
	 * and signed by createToken; in copy mode, token strings come from the iwd file.
	 */
	private void generateAdminTokens() throws Exception
	{
	    String[] serviceNames;
	    if (iwdProps == null) {
	        serviceNames = new String[] {TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT, TOKEN_OWNING_PROCESS_TYPE_TS};
	    } else {
	        serviceNames = new String[] {TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT, TOKEN_OWNING_PROCESS_TYPE_TS, TOKEN_OWNING_PROCESS_TYPE_SH};
	    }
	    for (String serviceName : serviceNames) {
            if (iwdProps == null) {
                addTokenToProp(serviceName, createToken(getTokenAttributes(serviceName)));
            } else {
                addTokenToProp(serviceName, null);
            }
        }
	}
	
	/**
	 * Stores the pair under both the current and the duplicated name. For service KS, it sets
	 * KS_PRIVATE_KEY, KS_PUBLIC_KEY, _maestroLocalProp.KS_PRIVATE_KEY and
	 * _maestroLocalProp.KS_PUBLIC_KEY, then records the pair in keyMap. A missing iwd entry yields
	 * null, and Properties.setProperty throws NullPointerException for a null value.
	 */
	private void addKeysToProp(String serviceName, String[] keyPair) throws Exception {
        if (iwdProps != null && keyPair == null) {
            keyPair = new String[2];
            keyPair[0] = iwdProps.getProperty(serviceName + PROP_SUFFIX_PRIVATE_KEY);
            keyPair[1] = iwdProps.getProperty(serviceName + PROP_SUFFIX_PUBLIC_KEY);
        }
        prop.setProperty(serviceName + PROP_SUFFIX_PRIVATE_KEY, keyPair[0]);
        prop.setProperty(serviceName + PROP_SUFFIX_PUBLIC_KEY, keyPair[1]);
        prop.setProperty(OBSOLETE_PROP_PREFIX + serviceName + PROP_SUFFIX_PRIVATE_KEY, keyPair[0]);
        prop.setProperty(OBSOLETE_PROP_PREFIX + serviceName + PROP_SUFFIX_PUBLIC_KEY, keyPair[1]);
        keyMap.put(serviceName, keyPair);
    }
	
	/**
	 * In copy mode the string is read from the iwd file key "<service>_TOKEN"; otherwise it is the
	 * toString of the created token. It is stored as "<service>_TOKEN" and as the duplicated
	 * "_ADMIN_TOKEN" name.
	 */
	private void addTokenToProp(String serviceName, Token token) throws Exception {
	    String tokenString = null;
	    if (iwdProps != null && token == null) {
	        tokenString = iwdProps.getProperty(serviceName + PROP_SUFFIX_TOKEN);
	    } else {
	        tokenString = token.toString();
	    }
	    prop.setProperty(serviceName + PROP_SUFFIX_TOKEN, tokenString);
	    prop.setProperty(OBSOLETE_PROP_PREFIX + serviceName + OBSOLETE_PROP_SUFFIX_ADMIN_TOKEN, tokenString);
	}
	
	/**
	 * Builds the attribute set for an admin token owned by the given service, with TS as issuer.
	 * The TS private key is included only so createToken can sign with it; createToken removes it
	 * before serializing. For owner KS, the owner type and owner public key fields both hold "KS".
	 */
	private JSONObject getTokenAttributes(String owner) throws Exception {
        JSONObject tokenAttributes = new JSONObject();
        tokenAttributes.put(TOKEN_TYPE, TOKEN_TYPE_ADMIN);
        tokenAttributes.put(TOKEN_PRIVATE_KEY, keyMap.get(TOKEN_KEY_ID_TS)[0]);
        tokenAttributes.put(TOKEN_USER_ID, "u-0");
        tokenAttributes.put(TOKEN_USER_NAME, "cbadmin");
        tokenAttributes.put(TOKEN_AUTHORIZATION_ATTRIBUTES, adminAttributes);
        tokenAttributes.put(TOKEN_OWNING_PROCESS_TYPE_ID, owner);
        tokenAttributes.put(TOKEN_OWNER_PUBLIC_KEY, "" + owner);
        tokenAttributes.put(TOKEN_ISSUER_PROCESS_TYPE_ID, TOKEN_KEY_ID_TS);
        tokenAttributes.put(TOKEN_ISSUER_PUBLIC_KEY, TOKEN_KEY_ID_TS);
        return tokenAttributes;
    }
    
    /**
     * Writes the full properties file, and a cfg file holding only the IT token and IT private key
     * as two name=value lines. Each file is written only if absent, so an existing file keeps its
     * old values even though prop holds new ones.
     */
    private void saveToPropFile() throws Exception
    {
        if (!propFile.exists())
        {
            FileOutputStream fos = new FileOutputStream(propFile, false);
            prop.store(fos, "Keys and Tokens generated during setup.");
            fos.close();
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "saveToPropFile", "File " + propFile + " already exists, no changes have been made.");
        }
        if (!cfgFile.exists()) {
            FileOutputStream cfgOutput = new FileOutputStream(cfgFile, false);
            cfgOutput.write((PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_TOKEN + "=").getBytes());
            cfgOutput.write((prop.getProperty(PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_TOKEN).getBytes()));
            cfgOutput.write(("\n" + PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_PRIVATE_KEY + "=").getBytes());
            cfgOutput.write((prop.getProperty(PROP_PREFIX + TOKEN_OWNING_PROCESS_TYPE_IT + PROP_SUFFIX_PRIVATE_KEY).getBytes()));
            cfgOutput.close();
        } else {
            logger.logp(Level.INFO, CLASS_NAME, "saveToPropFile", "File " + cfgFile + " + already exists, no changes have been made.");
        }
    }

    /**
     * Adds a SecurityServices stanza to an overrides file unless a group with that name is already
     * there. A missing file is created with only the stanza. An existing file is copied line by
     * line into a temp file in the same directory, the stanza is appended at the end if no group
     * was found, and the temp file then replaces the original through delete and rename.
     */
    private void updateConfigFile(File file, String groupName, String owner, String[] peers ) throws Exception
	{
	    if (file == null) {
	        return;
	    }
	    if (!file.exists())
        {
	        if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            logger.logp(Level.FINEST, CLASS_NAME, "updateConfigFile", file + " has been created.");
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            writeTokenAndKeysStanza(output, groupName + " {", "}", owner, peers);
            output.close();
            return;
        }
          
        BufferedReader input = new BufferedReader(new FileReader(file));
        File tmpFile = null;
        BufferedWriter output = null;
        try {
        // The temp file is created beside the original so the later renameTo stays within one
        // directory.
        tmpFile  = File.createTempFile(owner + '_', ".cfg", file.getParentFile());
        output = new BufferedWriter(new FileWriter(tmpFile));
        boolean groupFound = false;
        String line = input.readLine();
        String groupLine;
        String endLine;
        while (line != null)
        {
            String trimmed = line.trim();
            if (!trimmed.isEmpty( )) {
                // Matches on the start of the trimmed line, so indentation before the group name
                // is ignored.
                if (trimmed.startsWith(groupName)) {
                    groupFound = true;
                    groupLine = line;
                    output.write(groupLine);
                    output.newLine();
                    line = input.readLine();
                    while (line != null) {
                        // The group ends at the first line containing "}", and that line is copied
                        // unchanged, so an existing group's keys are kept, not replaced.
                        if (line.trim().contains("}")) {
                            break;
                        }
                        output.write(line);
                        output.newLine();
                        line = input.readLine();
                    }
                    // End of file reached inside the group
                    if (line == null) {
                        // If the file ends inside the group, the outer loop stops here; groupFound
                        // is already true, so no stanza is appended.
                        break;
                    }

                    endLine = line;
                    output.write(endLine);
                    output.newLine();
                    logger.logp(Level.INFO, CLASS_NAME, "updateConfigFile", "File " + file + " already contains RSA keys and tokens, no changes have been made");
                    line = input.readLine();
                    continue;
                }
            }
            output.write(line);
            output.newLine();
            line = input.readLine();
        }
        if (!groupFound) {
            writeTokenAndKeysStanza(output, groupName + " {", "}", owner, peers);
            logger.logp(Level.FINE, CLASS_NAME, "updateConfigFile", "Processing has completed, token and keys have been stored in cfg file");
        } else {
            logger.logp(Level.FINE, CLASS_NAME, "updateConfigFile", "Processing has completed, the existing keys and tokens in cfg file were not replaced.");
        }
        input.close();
        output.close();
        } catch (Exception e) {
            input.close();
            if (output != null) {
                output.close();
            }
            throw e;
        }
        // Replacement is delete-then-rename, so if the rename fails the original is already gone
        // and the exception reports where the temp file is.
        if (file.delete()) {
            if (!tmpFile.renameTo(file)) {
                String exMsg = "Failed to rename " + tmpFile + " to "  + file + ", cfg was not updated.";
                throw new RuntimeException(exMsg);
            }
        } else {
            String exMsg = "Failed to delete " + file + " and can not rename " + tmpFile + ", cfg was not updated.";
            throw new RuntimeException(exMsg);
        }
    }
	
	/**
	 * Writes one brace-delimited block. For owner KS with peers TS and IT, the lines are
	 * "SecurityServices {", OWNER_TYPE_ID=KS, OWNER_KEY_ID=KS, KS_TOKEN, KS_PRIVATE_KEY and
	 * KS_PUBLIC_KEY, then TS_PUBLIC_KEY and IT_PUBLIC_KEY, and finally "}". Inner lines are
	 * tab-indented and all values come from prop.
	 */
	private void writeTokenAndKeysStanza(BufferedWriter output, String header, String footer, String owner, String[] peers) throws IOException {
        output.write(header);
        output.newLine();
        output.write("\tOWNER_TYPE_ID=" + owner);
        output.newLine();
        output.write("\tOWNER_KEY_ID=" + owner);
        output.newLine();
        output.write("\t" + owner + PROP_SUFFIX_TOKEN + "=");
        output.write(prop.getProperty(owner + PROP_SUFFIX_TOKEN));
        output.newLine();
        output.write("\t" + owner + PROP_SUFFIX_PRIVATE_KEY + "=");
        output.write(prop.getProperty(owner + PROP_SUFFIX_PRIVATE_KEY));
        output.newLine();
        output.write("\t" + owner + PROP_SUFFIX_PUBLIC_KEY + "=");
        output.write(prop.getProperty(owner + PROP_SUFFIX_PUBLIC_KEY));
        output.newLine();
        // Peers get only their public keys, so each file carries exactly one private key, the
        // owner's.
        for (String peer : peers) {
            output.write("\t" + peer + PROP_SUFFIX_PUBLIC_KEY + "=");
            output.write(prop.getProperty(peer + PROP_SUFFIX_PUBLIC_KEY));
            output.newLine();
        }
        output.write(footer);
        output.newLine();
    }

    /**
     * The storehouse file is written for owner TS and the kernel services file for owner KS. Each
     * lists the other two types as peers, and copy mode adds SH as a further peer.
     */
    private void updateConfigFiles() throws Exception
	{
        if (iwdProps == null) {
            updateConfigFile(shConfigFile,
                    "SecurityServices", TOKEN_OWNING_PROCESS_TYPE_TS, new String[] { TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT });
            updateConfigFile(ksConfigFile,
                    "SecurityServices", TOKEN_OWNING_PROCESS_TYPE_KS, new String[] { TOKEN_OWNING_PROCESS_TYPE_TS, TOKEN_OWNING_PROCESS_TYPE_IT });
        } else {
            updateConfigFile(shConfigFile,
                    "SecurityServices", TOKEN_OWNING_PROCESS_TYPE_TS, new String[] { TOKEN_OWNING_PROCESS_TYPE_KS, TOKEN_OWNING_PROCESS_TYPE_IT, TOKEN_OWNING_PROCESS_TYPE_SH });
            updateConfigFile(ksConfigFile,
                    "SecurityServices", TOKEN_OWNING_PROCESS_TYPE_KS, new String[] { TOKEN_OWNING_PROCESS_TYPE_TS, TOKEN_OWNING_PROCESS_TYPE_IT, TOKEN_OWNING_PROCESS_TYPE_SH });
        }
	}

    /**
     * Moves the private key out of the attributes, signs the serialized remaining attributes with
     * it, wraps attributes and signature in a JSON object, Base64-encodes that JSON text and hands
     * it to newRSAToken. The remove changes the caller's object, so the key never appears in the
     * signed or encoded content.
     */
    private Token createToken(JSONObject attributes) throws FailedLoginException
    {
        final String METHOD = "createToken";
        if (logger.isLoggable(Level.FINEST))
        {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "attributes: " + attributes);
        }

        // Create the token
        JSONObject tokenContents = new JSONObject();

        // Create the signature for the attributes using the private key taken from the attributes
        String privateKey = (String) attributes.get(TOKEN_PRIVATE_KEY);
        attributes.remove(TOKEN_PRIVATE_KEY);
        try
        {
            // Create the attributes and signature
            String encodedValue = attributes.serialize();
            //If private key does not exist, do not create signature.
            if (privateKey != null) {
                RSAUtils rsaUtils = new RSAUtils();
                String signature = rsaUtils.generateSignature(encodedValue, privateKey);
                tokenContents.put(TOKEN_ATTRIBUTES, encodedValue);
                tokenContents.put(TOKEN_SIGNATURE, signature);
                if (logger.isLoggable(Level.FINEST))
                {
                    logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Raw Content: " + tokenContents);
                }
            }
            // Base64-encode the token
            String token = tokenContents.serialize();
            String encodedToken = new String(Base64.encodeBase64(token.getBytes()));
            return newRSAToken(encodedToken);

        } catch (Exception e) {
            // Every failure during signing, encoding or token construction is rethrown unchecked
            // with the same message, keeping the original as the cause.
            throw new RuntimeException("Unable to encrypt the token", e);
        }
    }

    /**
     * Returns the raw bundle text when objs is null, and otherwise fills its placeholders with
     * MessageFormat, so {0} takes objs[0].
     */
    private String getNLSMessage(String key, Object[] objs)
    {
        if (objs == null) {
            return resBundle.getString(key);
        } else {
            return MessageFormat.format(resBundle.getString(key), objs);
        }
    }

    /**
     * Builds the token through reflection by loading the class named in the string and calling its
     * single-String constructor. A result that does not implement Token, a missing class and a
     * constructor failure all end in the same unchecked exception.
     */
    private Token newRSAToken(String encodedToken)
    {
        try
        {
            Class<?> clz = Class.forName("com.ibm.maestro.security.internal.token.RSAToken");
            Constructor<?> ctor = clz.getConstructor(String.class);
            Object obj = ctor.newInstance(encodedToken);
            if (obj instanceof Token)
            {
                return (Token) obj;
            }
            throw new RuntimeException("Unable to encrypt the token", new Exception("Failed to create an com.ibm.maestro.security.internal.token.RSAToken instance using reflection."));
        } catch (Exception e) {
            throw new RuntimeException("Unable to encrypt the token", e);
        }
    }

}
