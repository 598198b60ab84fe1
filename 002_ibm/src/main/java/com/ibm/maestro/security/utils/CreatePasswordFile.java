package com.ibm.maestro.security.utils;

import com.ibm.websphere.rainmaker.core.vault.PasswordManagerCustom;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This is a helper utility for creating the password files used by the password manager
 * </p>
 * 
 */
public class CreatePasswordFile {
    private static final String CLASS_NAME = CreatePasswordFile.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

    /** Rainmaker PasswordManager Vault id value for the keys */
    public static final String PURESCALE_KEYS_VAULT_ID = "983560492714";
    /** Rainmaker PasswordManager Vault id value for the certificates */
    public static final String PURESCALE_CERTS_VAULT_ID = "916385273048";

    /**
     * Main method for creating the password file.
     * 
     * @param args Expects three args: the password, the target directory and the file name
     * @throws IOException if an exception occurs during the writing or creating the password file
     */
    public static void main(String[] args) throws IOException {
        final String METHOD = "main";
        if (args.length != 3) {
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "CREATEPASSWORDFILE_USAGE", new Object[] { CLASS_NAME });
            System.exit(-1);
        }
        // The command line gives password, directory, file name, but the method takes password,
        // file name, directory, so args[2] and args[1] swap places here.
        new CreatePasswordFile().writePasswordFile(args[0], args[2], new File(args[1]));
    }

    /**
     * Writes out the password to fileName inside dest.
     * The destination directory must already exist and be writable.
     * 
     * @param password the password
     * @param fileName the file name
     * @param dest the file destination
     * @return File
     * @throws IOException
     */
    public File writePasswordFile(String password, String fileName, File dest)
            throws IOException {
        // Any null argument is rejected before the file system is touched.
        final boolean validArgs = password != null && fileName != null && dest != null;
        if (!validArgs) {
            ResourceBundle bundle = logger.getResourceBundle();
            throw new IllegalArgumentException(MessageFormat.format(bundle.getString("NULL_ARGUMENTS_ERROR"), new Object[] { password, fileName, dest }));
        }

        // dest must be an existing, writable directory. The message carries each check's result so
        // the failing condition can be seen.
        if (!dest.exists() || !dest.isDirectory() || !dest.canWrite()) {
            ResourceBundle bundle = logger.getResourceBundle();
            throw new IllegalArgumentException(MessageFormat.format(bundle.getString("NOT_EXISTS_ERROR"), new Object[] { dest, dest.exists(), dest.isDirectory(), dest.canWrite() }));
        }

        PasswordManagerCustom vault = new PasswordManagerCustom();
        vault.setFilepath(dest.getCanonicalPath());

        File pwdFile = new File(dest.getCanonicalPath(), fileName);
        // If the file already exists this returns false. The file is then truncated and rewritten
        // by the stream below.
        pwdFile.createNewFile();
        write(password, pwdFile);
        return pwdFile;
    }

    /**
     * Writes the password as a single writeUTF record, replacing any previous content.
     */
    private void write(String password, File pwdFile)
            throws IOException {
        final DataOutputStream out = new DataOutputStream(new FileOutputStream(pwdFile));
        // Locking on the class object serializes writes across all instances in this JVM. The
        // stream is opened before the lock is taken.
        synchronized (CreatePasswordFile.class) {
            try {
                // writeUTF writes a two-byte length and then modified UTF-8, so readers must use
                // readUTF. A password over 65535 encoded bytes throws UTFDataFormatException.
                out.writeUTF(password);
                out.flush();
            } finally {
                out.close();
            }
        }
    }
}
