/*
 * Reads the TS key pair and the security server HTTP port from an overrides file under a given
 * root directory, builds a registration token from the private key, and returns a JSON object with
 * a proxy authentication header, the public key and the port. main builds the generator from its
 * single argument and prints the result of generate. generate parses the file line by line, then
 * passes the attributes from getTokenAttributes to RSAUtils to create the token and the header.
 * Any throwable in main is logged and the process exits with -1.
 */
package com.ibm.maestro.security.utils;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.ws.security.token.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates public key/authentication token to be passed to Security Server
 */
public class GenerateRegistrationArtifacts {

    private static final String CLASS_NAME = GenerateRegistrationArtifacts.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    private static ResourceBundle resBundle = logger.getResourceBundle();

    public static final String TOKEN_OWNING_PROCESS_TYPE_TS = "TS";

    public static final String TOKEN_TYPE = "type";
    public static final String TOKEN_TYPE_REG = "registration";

    public static final String TOKEN_USER_ID = "userID";
    public static final String TOKEN_USER_NAME = "userName";
    public static final String TOKEN_AUTHORIZATION_ATTRIBUTES = "authorizationAttributes";

    public static final String TOKEN_OWNING_PROCESS_TYPE_ID = "ownerProcessTypeID";
    public static final String TOKEN_OWNER_PUBLIC_KEY = "ownerPublicKey";

    public static final String TOKEN_ISSUER_PROCESS_TYPE_ID = "issuerProcessTypeID";
    public static final String TOKEN_ISSUER_PUBLIC_KEY = "issuerPublicKey";
    public static final String TOKEN_REGISTRATION_ID = "registrationID";

    public static final String TOKEN_KEY_ID_TS = "TS";
    public static final String TOKEN_PRIVATE_KEY = "privateKey";
    public static final String TOKEN_ATTRIBUTES = "attributes";
    public static final String TOKEN_SIGNATURE = "signature";
    public static final String PROP_PREFIX = "";

    /**
     * Prefix joined directly to ssBasePath with no separator added, so a root of "/opt/app" gives
     * "/opt/app/usr/servers/securityserver/overrides.cfg".
     */
    private String root_path;

    private static String ssBasePath = "/usr/servers/securityserver/overrides.cfg";
    private String tsPrivateKeyName = "TS_PRIVATE_KEY";
    private String tsPublicKeyName = "TS_PUBLIC_KEY";
    private String httpPortName = "endpoint.HTTPDefault";

    /**
     * Reassigned on each generate call from the current root path.
     */
    private File ssCfgFile;

    public static void main(String[] args) {
        final String METHOD = "main";
        // Exactly one argument, the root path, is accepted; any other count logs the usage message
        // and exits with -1.
        if (args.length != 1) {
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATEREGISTRATIONARTIFACTS_USAGE", new Object[] { CLASS_NAME });
            System.exit(-1);
        }
        try {
            GenerateRegistrationArtifacts generator = new GenerateRegistrationArtifacts(args[0]);
            System.out.println(generator.generate());
        } catch (Throwable e) {
            Throwable t = e;
            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEREGISTRATIONARTIFACTS_UNABLE_TO_GEN", t);
            System.exit(-1);
        }
    }

    public GenerateRegistrationArtifacts(String root_path) {
        this.root_path = root_path;
    }

    public JSONObject generate() throws Exception {
        final String METHOD = "generate";
        String tsPrivateKey = null;
        String tsPublicKey = null;

        ssCfgFile = new File(this.root_path + ssBasePath);

        if (!ssCfgFile.exists()) {
            throw new FileNotFoundException(ssCfgFile.toString());
        }

        // Opened before the try block so the finally clause only runs once a reader exists,
        // closing it even if parsing throws.
        BufferedReader input = new BufferedReader(new FileReader(ssCfgFile));

        String line = null;
        String port = null;

        try {
            while ((line = input.readLine()) != null) {
                // remove leading/trailing spaces from the line
                line = line.trim();

                // Prefix match: the value is everything after the first '=', so
                // "TS_PRIVATE_KEY=abc" yields "abc". When several lines match, the last one wins.
                // A line with no '=' gives indexOf -1, so the whole line becomes the value.
                if (line.startsWith(tsPrivateKeyName)) {
                    tsPrivateKey = line.substring(line.indexOf("=") + 1);
                }

                if (line.startsWith(tsPublicKeyName)) {
                    tsPublicKey = line.substring(line.indexOf("=") + 1);
                }

                // Extracting the port for the SS
                if (line.contains(httpPortName)) {
                    // Takes the text between the last '=' and the last ']', so a line ending in
                    // "=9080]" yields "9080". If the line has no ']' after its last '=', substring
                    // throws StringIndexOutOfBoundsException, which ends generate.
                    port = line.substring(line.lastIndexOf("=") + 1, line.lastIndexOf("]"));
                }
            }
        } finally {
            input.close();
        }

        // Both keys must be present and non-empty, or generation stops here; the port is optional.
        if ((tsPrivateKey == null || tsPrivateKey.equals("")) || (tsPublicKey == null || tsPublicKey.equals(""))) {
            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATEREGISTRATIONARTIFACTS_UNABLE_TO_GEN");
            throw new IOException();
        }

        RSAUtils rsaUtils = new RSAUtils();

        // The token is built from the attribute set, which carries the private key.
        Token regToken = rsaUtils.createToken(getTokenAttributes(tsPrivateKey));

        JSONObject artifacts = new JSONObject();

        // An empty endorsement object is passed, so the header is built only from the token list
        // and the private key.
        JSONObject endorsement = new JSONObject();
        List<String> tokenList = new ArrayList<String>();

        tokenList.add(regToken.toString());
        String proxyAuthHeaderString = rsaUtils.constructProxyAuthHeader(endorsement, tokenList, tsPrivateKey);

        artifacts.put("Request_Header", proxyAuthHeaderString);
        artifacts.put("SS_Public_Key", tsPublicKey);

        // Fall back to the default port when none is configured
        if (port != null && !port.equals("")) {
            artifacts.put("SS_Port", port);
        } else {
            artifacts.put("SS_Port", "9082");
        }

        return artifacts;
    }

    /**
     * Builds registration attributes in which owner and issuer are both the TS process type, and
     * both public-key fields hold the literal "TS" rather than a key. The registration ID is the
     * current time in milliseconds, so two calls within the same millisecond get the same ID.
     */
    private JSONObject getTokenAttributes(String privateKey) throws Exception {
        JSONObject tokenAttributes = new JSONObject();
        tokenAttributes.put(TOKEN_TYPE, TOKEN_TYPE_REG);

        tokenAttributes.put(TOKEN_PRIVATE_KEY, privateKey);

        tokenAttributes.put(TOKEN_USER_NAME, "SecurityService");
        tokenAttributes.put(TOKEN_USER_ID, "SecurityService");
        tokenAttributes.put(TOKEN_AUTHORIZATION_ATTRIBUTES, new JSONObject());

        tokenAttributes.put(TOKEN_OWNING_PROCESS_TYPE_ID, TOKEN_OWNING_PROCESS_TYPE_TS);
        tokenAttributes.put(TOKEN_OWNER_PUBLIC_KEY, TOKEN_OWNING_PROCESS_TYPE_TS);

        tokenAttributes.put(TOKEN_ISSUER_PROCESS_TYPE_ID, TOKEN_OWNING_PROCESS_TYPE_TS);
        tokenAttributes.put(TOKEN_ISSUER_PUBLIC_KEY, TOKEN_OWNING_PROCESS_TYPE_TS);

        tokenAttributes.put(TOKEN_REGISTRATION_ID, Long.toString(System.currentTimeMillis()));
        return tokenAttributes;
    }
}
