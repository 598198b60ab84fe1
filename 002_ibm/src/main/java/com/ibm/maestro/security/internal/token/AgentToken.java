/*
 * Turns a JSON token string into a read-only view of its signature and attribute map, and refuses
 * to build one that has already expired. The constructor parses the outer JSON, then parses its
 * "attributes" member, which is itself a JSON string. Its expiry is "AT" plus "EXPIRATION_TIME",
 * which isExpired checks before the constructor returns. Every attribute accessor reads the one
 * parsed attributesJSON object. getBytes and toString work from the raw token text.
 */
package com.ibm.maestro.security.internal.token;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;
import com.ibm.ws.security.token.TokenException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class AgentToken implements Token {
    
    private final static String CLASS_NAME = AgentToken.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    
    private final static String ACCESS_ID = "accessID";
    private final static String PUBLIC_KEY = "publicKey";
    private final static String ATTRIBUTES = "attributes";
    private final static String SIGNATURE = "signature";
    private final static String EXPRIATION_TIME = "EXPIRATION_TIME";
    private final static long DEFAULT_LIFE_TIME = 60 * 60 * 1000; // 1 hour
    
    /**
     * Raw token text as received, and the only source for getBytes and toString.
     */
    private String token;
    
    /**
     * Attributes arrive as a JSON string nested inside the outer JSON and are kept verbatim here
     * alongside their parsed form.
     */
    private String attributesString;
    
    private JSONObject attributesJSON;
    
    private String signature;
    
    /**
     * Absolute time in epoch milliseconds; 0 means no expiry was set.
     */
    private long expirationTime = 0L;
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    AgentToken(String token) throws TokenException {
        this.token = token;
        JSONObject json;
        try {
            // Any member of the outer JSON other than "signature" and "attributes" is read once
            // here and then dropped.
            json = JSONObject.parse(token);
            this.signature = (String) json.get(SIGNATURE);
            this.attributesString = (String) json.get(ATTRIBUTES);
            this.attributesJSON = JSONObject.parse(this.attributesString);
            // Both "AT" and "EXPIRATION_TIME" must be decimal strings when this key is present.
            // For example, AT "1000" and EXPIRATION_TIME "3600000" give an expirationTime of
            // 3601000.
            if (attributesJSON.containsKey(EXPRIATION_TIME)) { //'AT' attribute is creation time
            	String creationTimeAttribute = (String) attributesJSON.get("AT");
            	long creationTime = Long.valueOf(creationTimeAttribute);
            	String expirationTimeAttribute = (String) attributesJSON.get(EXPRIATION_TIME);
            	this.expirationTime = Long.valueOf(expirationTimeAttribute) + creationTime;
            }
            // The check runs only after expirationTime is set, so an expired token is never
            // constructed. Error code 1 marks expiry, and EXPIRED_USER holds the USER_NAME
            // attribute, which is null if absent.
            if (this.isExpired()) {
                TokenException te = new TokenException();
                te.setErrorCode(1);
                HashMap<String, String> userData = new HashMap<String, String>();
                userData.put("EXPIRED_USER", this.getId());
                te.setUserData(userData);
                throw te;
            }
        } catch (IOException e) {
            // Only parse failures land here and are rethrown unchecked. The TokenException for an
            // expired token is not an IOException, so it reaches the caller unchanged.
            FFDCFilter.processException(e, CLASS_NAME, "77", this, new Object[] { token });
            throw new RuntimeException("Unable to parse the token", e);
        }
    }
    
    @Override
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public final boolean isValid() throws Exception {
        return false;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String getId() {
        return getAttribute("USER_NAME");
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String getType() {
        return "AgentToken";
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public byte[] getBytes() throws TokenException {
        return token.getBytes();
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public long getExpiration() {
        return expirationTime;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public short getVersion() {
        return 0;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String[] getAttributes(String name) {
        // Returns a one-element array or an empty array, never null, unlike getAttribute.
        if (attributesJSON.containsKey(name)) {
            return new String[] { (String) this.attributesJSON.get(name) };
        }
        return new String[0];
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String[] addAttribute(String name, String value) {
        // Changes only the parsed map. getAttribute and getAttributeNames see the new value, but
        // getAllAttributesAsString, getBytes and toString still reflect the original text.
        this.attributesJSON.put(name, value);
        return new String[] { value };
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public Enumeration<String> getAttributeNames() {
        // Backed by the live key set, so names added later through addAttribute may affect an
        // enumeration still in use.
        return Collections.enumeration(this.attributesJSON.keySet());
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String getSignature() {
        return this.signature;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String getAttribute(String name) {
        
        // Values are cast to String, so a non-string JSON value such as a number throws
        // ClassCastException.
        if (this.attributesJSON.containsKey(name)) {
            return (String) (this.attributesJSON.get(name));
        }
        return null;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public JSONObject getAllAttributesAsJson() {
        // Returns the shared object itself, so a caller's changes are seen by every other
        // accessor.
        return this.attributesJSON;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public String getAllAttributesAsString() {
        return this.attributesString;
    }
    
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public final boolean isExpired() throws TokenException {
        final String METHOD = "isExpired";
        long expirationTime_ = this.getExpiration();
        
        // An expiration time of 0 means none was set
        boolean expired;
        // Tokens whose attributes lack EXPIRATION_TIME keep the value 0 and therefore never
        // expire.
        if (expirationTime_ == 0) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Expiration Time not set.  Not Expired");
            
            expired = false;
        } else {
            Date d = new Date();
            Date expD = new Date(expirationTime_);
            // after is strict, so at exactly the expiration millisecond the token still counts as
            // valid.
            expired = d.after(expD);
            if (expired && logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, METHOD,
                        "The token has expired: current time = \"{0}\", expire time = \"{1}\"", new Object[] {
                            new Date(System.currentTimeMillis()), expD
                         });
        }

        if (logger.isLoggable(Level.FINEST))
            logger.exiting(CLASS_NAME, METHOD, Boolean.valueOf(expired));

        return expired;
    }
    
    @Override
    @InjectedTrace(value = com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter.instrumenterName)
    public Object clone() {
        return null;
    }
    
    public final String toString() {
        try {
            // Encodes the raw token bytes, taken in the platform default charset, so decoding the
            // result gives back the original JSON text.
            return new String(Base64.encodeBase64(getBytes()));
        } catch (TokenException tk) {
            throw new RuntimeException(tk);
        }
        
    }
    
    static final long serialVersionUID = -3623083480981703679L;
}
