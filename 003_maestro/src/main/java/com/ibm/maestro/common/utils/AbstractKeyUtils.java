/*
 * Provides Base64-text wrappers around JCA signing, signature verification and symmetric
 * encryption, with the algorithm names supplied by subclasses through four abstract getters. Keys,
 * signatures and ciphertext travel as Base64 strings: each operation decodes its inputs with
 * decode, runs a KeyFactory, Signature or Cipher instance, and encodes binary output with encode.
 * Failures are reported to FFDCFilter and logged at SEVERE by keys from the logger's resource
 * bundle. generateSignature and symmetric rethrow a GeneralSecurityException carrying the
 * localized text, while verifySignature absorbs the error and returns false.
 */
package com.ibm.maestro.common.utils;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public abstract class AbstractKeyUtils {
    private static final String CLASS_NAME = AbstractKeyUtils.class.getCanonicalName();
    /**
     * The logger is bound to a resource bundle so the SEVERE entries below can be logged by key,
     * and getLocalizedMessage reads the same bundle to build exception text.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
    static final long serialVersionUID = -980350543453610184L;

    /**
     * Default constructor
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AbstractKeyUtils() {
        super();
    } // ctor

    /**
     * Generate key pairs
     */
    public abstract String[] generateKeyPairs();

    /**
     * Names the KeyFactory algorithm used to rebuild both private and public keys, so it has to
     * fit the key type expected by the algorithm from getSignatureAlgorithm.
     */
    public abstract String getKeyAlgorithm();

    public abstract String getSignatureAlgorithm();

    public abstract String getSymmetricAlgorithm();

    /**
     * Passed to SecretKeySpec as the key's algorithm name, separately from the transformation
     * string from getSymmetricAlgorithm that Cipher.getInstance takes.
     */
    public abstract String getSymmetricKeyAlgorithm();

    /**
     * Generate signature
     *
     * @param plainMsg
     *            string
     * @param privateKeyString
     *            base64 encoded string
     * @return signature string
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String generateSignature(final String plainMsg, final String privateKeyString) throws GeneralSecurityException {
        final String METHOD = "generateSignature";
        if (logger.isLoggable(FINEST)) {
            logger.logp(FINEST, CLASS_NAME, METHOD, "PlainMsg: " + plainMsg);
        }

        try {
            // The private key string must be Base64 of a PKCS#8 encoding; bytes that do not parse
            // raise InvalidKeySpecException, which the catch below wraps.
            PrivateKey privateKey = KeyFactory.getInstance(getKeyAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(decode(privateKeyString)));
            Signature s = Signature.getInstance(getSignatureAlgorithm());
            // A fresh SecureRandom is supplied for algorithms that randomize signatures.
            s.initSign(privateKey, new SecureRandom());

            // The message bytes come from the platform default charset, so the verifier must run
            // with the same charset for the bytes to match; a null message throws
            // NullPointerException, which is not caught here.
            s.update(plainMsg.getBytes());
            byte[] signatureBytes = s.sign();
            // Base64 output is ASCII, so the default-charset conversion yields the plain Base64
            // text.
            String signatureString = new String(encode(signatureBytes));
            if (logger.isLoggable(FINEST)) {
                logger.logp(FINEST, CLASS_NAME, METHOD, "Signature: " + signatureString);
            }
            return signatureString;
        } catch (GeneralSecurityException ex) {
            // The private key is masked in the diagnostic data; only the plain message is
            // recorded.
            FFDCFilter.processException(ex, AbstractKeyUtils.class.getName(), "65", this, new Object[] { plainMsg, "********" });
            final Object vars[] = { plainMsg };
            if (logger.isLoggable(SEVERE)) {
                logger.logp(SEVERE, CLASS_NAME, METHOD, "ERROR_GENERATE_SIGNATURE", vars);
            }
            final String exMsg = getLocalizedMessage(logger.getResourceBundle(), "ERROR_GENERATE_SIGNATURE", vars);
            // The original exception stays as the cause while the message is the bundle entry
            // formatted with the plain message.
            throw new GeneralSecurityException(exMsg, ex);
        }
    } // generateSignature

    /**
     * Verify signature
     *
     * @param plainMsg
     *            string
     * @param signatureString
     *            base 64 encoded string
     * @param publicKeyString
     *            base 64 encoded string
     * @return true if signature is ok and false otherwise
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean verifySignature(final String plainMsg, final String signatureString, final String publicKeyString) {
        final String METHOD = "verifySignature";
        if (logger.isLoggable(FINEST)) {
            logger.logp(FINEST, CLASS_NAME, METHOD, "PlainMsg: " + plainMsg + ", signature: " + "********" + ", public key: " + publicKeyString);
        }

        // Starting at false means a null signature or public key skips verification and returns
        // false without an error being logged.
        boolean result = false;
        if ((signatureString != null) && (publicKeyString != null)) {
            try {
                PublicKey publicKey = KeyFactory.getInstance(getKeyAlgorithm()).generatePublic(new X509EncodedKeySpec(decode(publicKeyString)));

                Signature s = Signature.getInstance(getSignatureAlgorithm());
                s.initVerify(publicKey);
                s.update(plainMsg.getBytes());
                // verify returns false for a well-formed but non-matching signature; malformed
                // keys or signature encodings reach the catch instead, which also leaves the
                // result false.
                result = s.verify(decode(signatureString));

            } catch (GeneralSecurityException ex) {
                FFDCFilter.processException(ex, AbstractKeyUtils.class.getName(), "90", this, new Object[] { plainMsg, signatureString, publicKeyString });
                final Object vars[] = { plainMsg, "********", publicKeyString, ex };
                if (logger.isLoggable(SEVERE)) {
                    logger.logp(SEVERE, CLASS_NAME, METHOD, "ERROR_VERIFY_SIGNATURE", vars);
                }
            }
        }

        // A failed check is logged at FINE with all inputs, a passing one at FINEST with only the
        // result.
        if (!result) {
            if (logger.isLoggable(FINE)) {
                logger.logp(FINE, CLASS_NAME, METHOD, "result: " + result + "PlainMsg: " + plainMsg + ", signature: " + signatureString + ", public key: " + publicKeyString);
            }
        } else {
            if (logger.isLoggable(FINEST)) {
                logger.logp(FINEST, CLASS_NAME, METHOD, "result: " + result);
            }
        }

        return result;
    } // verifySignature

    /**
     * Symmetric encrypt/decrypt
     *
     * @param msg
     * @param keyByte
     * @param ivParam
     * @param isEncrypt
     * @return
     * @throws GeneralSecurityException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String symmetric(final String msg, final byte[] keyByte, final byte[] ivParam, final boolean isEncrypt) throws GeneralSecurityException {
        final String METHOD = "symmetric";

        String result = null;
        // SecretKeySpec is built outside the try, so a null or empty key throws
        // IllegalArgumentException straight to the caller, without FFDC data or logging.
        SecretKeySpec aesKeySpec = new SecretKeySpec(keyByte, getSymmetricKeyAlgorithm());
        try {
            // The IV length has to fit the cipher's mode and block size, otherwise init throws
            // InvalidAlgorithmParameterException, which the catch below wraps.
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivParam);
            Cipher cipher = Cipher.getInstance(getSymmetricAlgorithm());

            // Encrypting takes plain text and returns Base64 ciphertext, and decrypting takes
            // Base64 ciphertext and returns plain text, so the two modes round-trip given the same
            // key, IV and default charset.
            if (isEncrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, paramSpec);
                byte[] bytes = cipher.doFinal(msg.getBytes());
                result = new String(encode(bytes));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, paramSpec);
                byte[] bytes = cipher.doFinal(decode(msg));
                result = new String(bytes);
            }
        } catch (GeneralSecurityException ex) {
            // The key bytes are replaced by asterisks in the diagnostic data. The IV is recorded,
            // and the message only when decrypting.
            FFDCFilter.processException(ex, AbstractKeyUtils.class.getName(), "127", this, new Object[] { isEncrypt ? "********" : msg, "********", ivParam, isEncrypt });
            // The same masking applies to the logged and thrown message text, so plain text being
            // encrypted never appears there.
            final Object vars[] = { isEncrypt ? "********" : msg };
            if (logger.isLoggable(SEVERE)) {
                logger.logp(SEVERE, CLASS_NAME, METHOD, "ERROR_ENCRYPT_DECRYPT", vars);
            }
            final String exMsg = getLocalizedMessage(logger.getResourceBundle(), "ERROR_ENCRYPT_DECRYPT", vars);
            throw new GeneralSecurityException(exMsg, ex);
        }

        return result;
    } // symmetric

    /**
     * Encode binary data
     *
     * @param result
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public byte[] encode(final byte[] result) {
        // Output has no line breaks and is padded to a multiple of four characters, for example
        // three bytes encode to four characters and four bytes to eight.
        return Base64.encodeBase64(result);
    } // encode

    /**
     * Decode secret key string
     *
     * @param secretKeyEncoded
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public byte[] decode(final String secretKeyEncoded) {
        // The decoder discards characters outside the Base64 alphabet instead of failing, so bad
        // input tends to surface later as a key-spec or cipher error; a null string throws
        // NullPointerException.
        return Base64.decodeBase64(secretKeyEncoded.getBytes());
    } // decode

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String getLocalizedMessage(final ResourceBundle bundle, final String msgKey, final Object... vars) {

        // A missing key throws MissingResourceException, and the vars fill placeholders such as
        // {0} in the bundle text.
        String msg = bundle.getString(msgKey);

        return MessageFormat.format(msg, vars);
    } // getLocalizedMessage

} // AbstractKeyUtils
