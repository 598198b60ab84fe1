/*
 * Stand-in for the platform's password vault (PasswordManagerCustom): a file vault in the
 * directory set by setFilepath. Each password is one file named by its vault id, holding the
 * password as a single writeUTF record (the record CreatePasswordFile writes).
 */
package com.ibm.websphere.rainmaker.core.vault;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class PasswordManagerCustom {

    private static final SecureRandom random = new SecureRandom();

    private File dir;

    public void setFilepath(String path) throws IOException {
        if (path == null) {
            throw new IOException("The vault path is null.");
        }
        dir = new File(path).getCanonicalFile();
    }

    /** Returns the password stored under id, or null when the vault holds none. */
    public String retrievePassword(String id) throws IOException {
        File f = file(id);
        if (!f.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            return in.readUTF();
        }
    }

    /** Stores the password under a new twelve-digit id and returns that id. */
    public synchronized String storePassword(String password) throws IOException {
        File f;
        String id;
        do {
            id = String.valueOf(100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L);
            f = file(id);
        } while (f.exists());
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeUTF(password);
        }
        return id;
    }

    public boolean removePassword(String id) throws IOException {
        return file(id).delete();
    }

    private File file(String id) throws IOException {
        if (dir == null) {
            throw new IOException("The vault path has not been set.");
        }
        return new File(dir, id);
    }
}
