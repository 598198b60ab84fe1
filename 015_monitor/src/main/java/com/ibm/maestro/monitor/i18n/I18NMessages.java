/*
 * Holds the message-key constants and the resource bundle name that the monitor's logging and
 * formatting code uses to look up localized text. Each key constant's value is exactly its own
 * field name, so passing CWZMO0004I to I18NUtils.log or I18NUtils.format sends the literal
 * "CWZMO0004I" as the lookup key into the bundle named by TR_RESOURCE_BUNDLE. All members are
 * static apart from the no-argument constructor, and nothing here depends on call order.
 */
package com.ibm.maestro.monitor.i18n;

/**
 * String constants for messages that are NLS enabled.
 */
public class I18NMessages {

    public static final String COPYRIGHT = "(C) COPYRIGHT International Business Machines Corp., 2010, 2011. All Rights Reserved. Licensed Materials - Property of IBM. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
        
    public static final String TR_GROUP = "Monitor";
    /**
     * I18NUtils passes this name to both Logger.getLogger and ResourceBundle.getBundle, so it must
     * match a bundle on the classpath, such as
     * com/ibm/maestro/monitor/i18n/CWZMOMessages.properties. If no bundle has this name,
     * Logger.getLogger throws MissingResourceException while I18NUtils sets up its static logger,
     * before any message is formatted.
     */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.monitor.i18n.CWZMOMessages";   


    /**
     * Every field is a static constant, so callers use them without an instance and a constructed
     * object carries no state.
     */
    public I18NMessages() {
    }

    /**
     * These values are compile-time constant strings, so Java copies them into each calling class.
     * Changing a value means recompiling those callers as well as updating the matching bundle
     * entry. Lookup is an exact string match.
     */
    public static final String CWZMO0000I =  "CWZMO0000I";

    /**
     * When a key has no bundle entry, the single-argument I18NUtils.format logs CWZMO0029E with
     * that key and returns the key itself, so the caller sees "CWZMO0001I" instead of an
     * exception. The varargs form falls back to formatError, which returns the same key unchanged
     * because the key contains no braces.
     */
    public static final String CWZMO0001I =  "CWZMO0001I";

    public static final String CWZMO0002I =  "CWZMO0002I";

    /**
     * The final letter is part of the key, so CWZMO0003E and a hypothetical CWZMO0003I would be
     * separate bundle entries.
     */
    public static final String CWZMO0003E =  "CWZMO0003E";

    public static final String CWZMO0004I =  "CWZMO0004I";

    public static final String CWZMO0005E =  "CWZMO0005E";

    public static final String CWZMO0006E =  "CWZMO0006E";

    public static final String CWZMO0007I =  "CWZMO0007I";

    public static final String CWZMO0008I =  "CWZMO0008I";

    public static final String CWZMO0009I =  "CWZMO0009I";

    public static final String CWZMO0010I =  "CWZMO0010I";

    public static final String CWZMO0011I =  "CWZMO0011I";

    public static final String CWZMO0012I =  "CWZMO0012I";

    public static final String CWZMO0013I =  "CWZMO0013I";

    public static final String CWZMO0014E =  "CWZMO0014E";

    public static final String CWZMO0015I =  "CWZMO0015I";

    public static final String CWZMO0016I =  "CWZMO0016I";

    public static final String CWZMO0017I =  "CWZMO0017I";

    /**
     * I18NUtils.log checks isLoggable before handing a key to the logger. On that path, a key is
     * only resolved when its level is enabled, so a missing entry for a filtered level goes
     * unreported until that level is turned on.
     */
    public static final String CWZMO0018W =  "CWZMO0018W";

    public static final String CWZMO0019I =  "CWZMO0019I";

    public static final String CWZMO0020W =  "CWZMO0020W";

    public static final String CWZMO0021E =  "CWZMO0021E";

    public static final String CWZMO0022I =  "CWZMO0022I";

    public static final String CWZMO0023W =  "CWZMO0023W";

    public static final String CWZMO0024E =  "CWZMO0024E";

    public static final String CWZMO0025E =  "CWZMO0025E";

    public static final String CWZMO0026I =  "CWZMO0026I";

    public static final String CWZMO0027W =  "CWZMO0027W";

    public static final String CWZMO0028E =  "CWZMO0028E";

    /**
     * Logged when a message key cannot be found in the resource bundle.
     */
    public static final String CWZMO0029E =  "CWZMO0029E";

    public static final String CWZMO0030E =  "CWZMO0030E";

    public static final String CWZMO0031E =  "CWZMO0031E";

    public static final String CWZMO0032W =  "CWZMO0032W";

    public static final String CWZMO0033W =  "CWZMO0033W";

    public static final String CWZMO0034W =  "CWZMO0034W";

    public static final String CWZMO0035W =  "CWZMO0035W";

    public static final String CWZMO0036W =  "CWZMO0036W";

    public static final String CWZMO0037W =  "CWZMO0037W";

    public static final String CWZMO0038W =  "CWZMO0038W";

    public static final String CWZMO0039W =  "CWZMO0039W";

    public static final String CWZMO0040W =  "CWZMO0040W";

    public static final String CWZMO0041W =  "CWZMO0041W";

    public static final String CWZMO0042I =  "CWZMO0042I";

    public static final String CWZMO0043W =  "CWZMO0043W";

    public static final String CWZMO0044E =  "CWZMO0044E";

    public static final String CWZMO0045E =  "CWZMO0045E";

    public static final String CWZMO0046I =  "CWZMO0046I";

    public static final String CWZMO0047E =  "CWZMO0047E";

    /**
     * Numbering jumps here from 0047 to 0099, and later to 0200, 0400, 0900 and 0998. Lookup
     * ignores both sequence and declaration order, so a new key may take any unused number as long
     * as the bundle has an entry for it.
     */
    public static final String CWZMO0099E =  "CWZMO0099E";

    public static final String CWZMO0200E =  "CWZMO0200E";

    public static final String CWZMO0201E =  "CWZMO0201E";

    public static final String CWZMO0202W =  "CWZMO0202W";

    public static final String CWZMO0203E =  "CWZMO0203E";

    public static final String CWZMO0204I =  "CWZMO0204I";

    public static final String CWZMO0205E =  "CWZMO0205E";

    public static final String CWZMO0206E =  "CWZMO0206E";

    public static final String CWZMO0207I =  "CWZMO0207I";

    public static final String CWZMO0208E =  "CWZMO0208E";

    public static final String CWZMO0209I =  "CWZMO0209I";

    public static final String CWZMO0210E =  "CWZMO0210E";

    public static final String CWZMO0211E =  "CWZMO0211E";

    public static final String CWZMO0212E =  "CWZMO0212E";

    public static final String CWZMO0213W =  "CWZMO0213W";

    public static final String CWZMO0214W =  "CWZMO0214W";

    public static final String CWZMO0215I =  "CWZMO0215I";

    public static final String CWZMO0216E =  "CWZMO0216E";

    public static final String CWZMO0217I =  "CWZMO0217I";

    public static final String CWZMO0218E =  "CWZMO0218E";

    public static final String CWZMO0219I =  "CWZMO0219I";

    public static final String CWZMO0220E =  "CWZMO0220E";

    public static final String CWZMO0221I =  "CWZMO0221I";

    public static final String CWZMO0222W =  "CWZMO0222W";

    public static final String CWZMO0223W =  "CWZMO0223W";

    public static final String CWZMO0224I =  "CWZMO0224I";

    public static final String CWZMO0225I =  "CWZMO0225I";

    public static final String CWZMO0226E =  "CWZMO0226E";

    public static final String CWZMO0227E =  "CWZMO0227E";

    public static final String CWZMO0228I =  "CWZMO0228I";

    public static final String CWZMO0229E =  "CWZMO0229E";

    public static final String CWZMO0230I =  "CWZMO0230I";

    public static final String CWZMO0231I =  "CWZMO0231I";

    public static final String CWZMO0232I =  "CWZMO0232I";

    public static final String CWZMO0233E =  "CWZMO0233E";

    public static final String CWZMO0234I =  "CWZMO0234I";

    public static final String CWZMO0235I =  "CWZMO0235I";

    public static final String CWZMO0236E =  "CWZMO0236E";

    public static final String CWZMO0237I =  "CWZMO0237I";

    public static final String CWZMO0238I =  "CWZMO0238I";

    public static final String CWZMO0239E =  "CWZMO0239E";

    public static final String CWZMO0240I =  "CWZMO0240I";

    public static final String CWZMO0241E =  "CWZMO0241E";

    public static final String CWZMO0242E =  "CWZMO0242E";

    public static final String CWZMO0243I =  "CWZMO0243I";

    public static final String CWZMO0244E =  "CWZMO0244E";

    public static final String CWZMO0400I =  "CWZMO0400I";

    public static final String CWZMO0401W =  "CWZMO0401W";

    public static final String CWZMO0402I =  "CWZMO0402I";

    public static final String CWZMO0403W =  "CWZMO0403W";

    public static final String CWZMO0404I =  "CWZMO0404I";

    public static final String CWZMO0405I =  "CWZMO0405I";

    public static final String CWZMO0406E =  "CWZMO0406E";

    public static final String CWZMO0407E =  "CWZMO0407E";

    public static final String CWZMO0408W =  "CWZMO0408W";

    public static final String CWZMO0409E =  "CWZMO0409E";

    public static final String CWZMO0410W =  "CWZMO0410W";

    public static final String CWZMO0411W =  "CWZMO0411W";

    public static final String CWZMO0412W =  "CWZMO0412W";

    public static final String CWZMO0413W =  "CWZMO0413W";

    public static final String CWZMO0414I =  "CWZMO0414I";

    public static final String CWZMO0415I =  "CWZMO0415I";

    public static final String CWZMO0416E =  "CWZMO0416E";

    public static final String CWZMO0417E =  "CWZMO0417E";

    public static final String CWZMO0418W =  "CWZMO0418W";

    public static final String CWZMO0419E =  "CWZMO0419E";

    public static final String CWZMO0420W =  "CWZMO0420W";

    public static final String CWZMO0421W =  "CWZMO0421W";

    public static final String CWZMO0422W =  "CWZMO0422W";

    public static final String CWZMO0423W =  "CWZMO0423W";

    public static final String CWZMO0424E =  "CWZMO0424E";

    public static final String CWZMO0425I =  "CWZMO0425I";

    public static final String CWZMO0426I =  "CWZMO0426I";

    public static final String CWZMO0427W =  "CWZMO0427W";

    public static final String CWZMO0428W =  "CWZMO0428W";

    public static final String CWZMO0429W =  "CWZMO0429W";

    public static final String CWZMO0430W =  "CWZMO0430W";

    public static final String CWZMO0431W =  "CWZMO0431W";

    public static final String CWZMO0432W =  "CWZMO0432W";

    public static final String CWZMO0433W =  "CWZMO0433W";

    public static final String CWZMO0434W =  "CWZMO0434W";

    public static final String CWZMO0435W =  "CWZMO0435W";

    public static final String CWZMO0436W =  "CWZMO0436W";

    public static final String CWZMO0437W =  "CWZMO0437W";

    /**
     * Any key here can also pass through I18NUtils.formatFFDCJSON, which logs it and wraps it as
     * {"FFDC":{"message_id":key,"message":localized text,"class":...,"method":...}}. logFFDCMsg
     * later reads only the "message" field back out.
     */
    public static final String CWZMO0900I =  "CWZMO0900I";

    public static final String CWZMO0901E =  "CWZMO0901E";

    public static final String CWZMO0902I =  "CWZMO0902I";

    public static final String CWZMO0903E =  "CWZMO0903E";

    public static final String CWZMO0904I =  "CWZMO0904I";

    public static final String CWZMO0905I =  "CWZMO0905I";

    public static final String CWZMO0906E =  "CWZMO0906E";

    public static final String CWZMO0907E =  "CWZMO0907E";

    public static final String CWZMO0908E =  "CWZMO0908E";

    public static final String CWZMO0909E =  "CWZMO0909E";

    public static final String CWZMO0910E =  "CWZMO0910E";

    public static final String CWZMO0911E =  "CWZMO0911E";

    public static final String CWZMO0912E =  "CWZMO0912E";

    public static final String CWZMO0913W =  "CWZMO0913W";

    /**
     * I18NUtils.formatMsg logs the following CWZMO0999E at SEVERE, with no arguments, when
     * MessageFormat rejects a pattern. For example, the unmatched brace in "Count {0" makes
     * formatError fail the same way, so the caller gets "    Count {0" followed by one indented "0
     * = value" line per argument.
     */
    public static final String CWZMO0998E =  "CWZMO0998E";

    /**
     * Logged when a message cannot be formatted with its arguments.
     */
    public static final String CWZMO0999E =  "CWZMO0999E";

    static final long serialVersionUID = 2498460978587671994L;
}
