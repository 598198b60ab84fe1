package com.ibm.maestro.security.utils;

import com.ibm.maestro.common.utils.RSAUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command-line utility for generating RSA keys.
 * 
 */
public class GenerateRSAKey {

    private static final String CLASS_NAME = GenerateRSAKey.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

    /**
     * Main method.
     * 
     * @param args one argument is accepted: <br>
     *            - path of the properties file the keys are appended to
     */
    public static void main(String[] args) {
        // Appends the STS key pair to the given properties file unless either key is already
        // there. Any failure logs and exits with -1.
        final String METHOD = "main";
        if (args.length != 1) {
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATERSAKEY_USAGE", new Object[] { CLASS_NAME });
            System.exit(-1);
        }

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));

            // Check if the RSA keys have been generated already or not
            String line = null;
            String[] splitLine;

            while ((line = in.readLine()) != null) {
                // Only the exact text before the first '=' is compared. A key with surrounding
                // spaces or behind a '#' does not count as present.
                splitLine = line.split("=");

                if (splitLine != null) {
                    if (splitLine.length > 0) {
                        // Either key alone stops the run, so a file holding only one of them is
                        // left unchanged.
                        if (splitLine[0].equals("STS_PRIVATE_KEY")
                                || splitLine[0].equals("STS_PUBLIC_KEY")) {
                            // The RSA keys are already present in the properties
                            // file, not generating new ones
                            in.close();
                            return;
                        }
                    }
                }
            }

            in.close();

            // If the RSA keys are NOT present, generate them
            String[] keyPairs = null;
            String byIPAS = System.getenv("BY_IPAS");
            // Only the exact value "true" selects copying the keys from the file named by
            // IWD_PROPERTIES_PATH. A property missing there is written as the text null.
            if (byIPAS != null && byIPAS.equals("true")) {
                Properties iwdProps = new Properties();
                String iwdPropFilepath = System.getenv("IWD_PROPERTIES_PATH");
                FileInputStream fis = new FileInputStream(iwdPropFilepath);
                iwdProps.load(fis);
                fis.close();

                keyPairs = new String[2];
                keyPairs[0] = iwdProps.getProperty("STS_PRIVATE_KEY");
                keyPairs[1] = iwdProps.getProperty("STS_PUBLIC_KEY");
            } else {
                RSAUtils rsaUtils = new RSAUtils();
                keyPairs = rsaUtils.generateKeyPairs();
            }

            // Append the private and public keys to the properties file
            BufferedWriter out = new BufferedWriter(new FileWriter(args[0], true));

            // The file is opened in append mode. The leading newline keeps the new entries off an
            // unterminated last line.
            out.append("");
            out.newLine();

            out.append("# Private and public RSA keys for STS");
            out.newLine();

            // Values are wrapped in double quotes, which java.util.Properties would keep as part
            // of the value.
            out.append("STS_PRIVATE_KEY=" + "\"" + keyPairs[0] + "\"");
            out.newLine();

            // No newline follows the last entry.
            out.append("STS_PUBLIC_KEY=" + "\"" + keyPairs[1] + "\"");

            out.close();
        } catch (Throwable e) {
            Throwable t = e;
            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "EXCEPTION_CAUGHT", t);
            System.exit(-1);
        }
    }

}
