/*
 * Stand-in for the platform's LTPA key manager, which GenerateLTPAToken loads by name: makes a
 * new LTPA-style key set (a random triple-DES shared key and an RSA key pair) and returns it as
 * properties, the shared key and the private key encrypted under the given password
 * (PBKDF2-HMAC-SHA256 key, AES-GCM), the public key in the clear.
 */
package com.ibm.ws.security.internal.token.ltpa;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LTPAKeyInfoManager {

    private static final LTPAKeyInfoManager instance = new LTPAKeyInfoManager();
    private final SecureRandom random = new SecureRandom();

    private LTPAKeyInfoManager() {
    }

    private static LTPAKeyInfoManager getInstance() {
        return instance;
    }

    public Properties generateLTPAKeys(byte[] password) throws Exception {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 65536, 256);
        SecretKeySpec wrapKey = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");

        byte[] sharedKey = KeyGenerator.getInstance("DESede").generateKey().getEncoded();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, random);
        KeyPair pair = kpg.generateKeyPair();

        Base64.Encoder b64 = Base64.getEncoder();
        Properties p = new Properties();
        p.setProperty("ltpa.version", "1.0");
        p.setProperty("ltpa.creationDate", new Date().toString());
        p.setProperty("ltpa.creationHost", hostName());
        p.setProperty("ltpa.salt", b64.encodeToString(salt));
        p.setProperty("ltpa.sharedKey", b64.encodeToString(encrypt(wrapKey, sharedKey)));
        p.setProperty("ltpa.privateKey", b64.encodeToString(encrypt(wrapKey, pair.getPrivate().getEncoded())));
        p.setProperty("ltpa.publicKey", b64.encodeToString(pair.getPublic().getEncoded()));
        return p;
    }

    /** Returns the 12-byte IV followed by the AES-GCM cipher text. */
    private byte[] encrypt(SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(data);
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
