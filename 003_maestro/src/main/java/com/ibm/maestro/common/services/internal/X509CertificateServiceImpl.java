/*
 * Supplies the outbound SSL repertoire name, reads and stores certificates in that repertoire's
 * trust store through the bound certificate service, and creates self-signed certificates. The
 * OSGi component runtime injects the location, global context, certificate and vault services
 * through the set and unset pairs, then calls activate with the configuration. activate reads the
 * repertoire name and resolves the trust store name from the global context, keeping both in
 * fields. The certificate read and store methods use that trust store name, so they work only
 * after activation and while the certificate service is bound. Self-signed creation uses none of
 * the bound services.
 */
package com.ibm.maestro.common.services.internal;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.services.X509CertificateServiceException;
import com.ibm.maestro.common.utils.SelfSignedCertFactory;
import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.ssl.osgi.CertificateService;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.VaultService;

import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class X509CertificateServiceImpl extends Object implements X509CertificateService {
    private static final String CLASSNAME = X509CertificateServiceImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASSNAME, "com.ibm.maestro.common.i18n.commonmessages");

    static final long serialVersionUID = 4145751121730324541L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public X509CertificateServiceImpl() {
        super();
    } // ctor

    /*
     * The service variables.
     * 
     */
    private AlpineLocation alpineLocation;
    /**
     * Bound service references: each set method stores its reference and each unset method clears
     * it only when the unbinding instance is the one held.
     */
    private GlobalContext globalContext;
    private CertificateService certificateService;
    private VaultService vaultService;

    /**
     * Activation configuration kept as passed to activate; only the repertoire name and SSL config
     * key entries are read from it.
     */
    private Map<String, Object> configuration;
    /**
     * Filled in activate from outbound.repertoire.name and returned as is by
     * getSSLOutboundRepertoireName; null before activation or when the key is absent.
     */
    private String outboundRepertoire;
    /**
     * Trust store name resolved in activate; stays null when the global context has no entry for
     * the repertoire or the entry holds no trustStore= item, and is then passed unchanged to the
     * certificate service.
     */
    private String outboundTrustStore;

    /**
     * getSSLOutboundRepertoireName
     * 
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getSSLOutboundRepertoireName() {
        return this.outboundRepertoire;
    } // getSSLOutboundRepertoireName

    /**
     * getCertificateFromOutboundTrustStore
     * 
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Certificate getCertificateFromOutboundTrustStore(final String alias) throws KeyStoreException, KeyException {

        Certificate resultCertificate = null;

        // Looks the alias up in the trust store resolved at activation; any KeyStoreException or
        // KeyException from the certificate service reaches the caller unchanged.
        resultCertificate = this.certificateService.getCertificate(alias, this.outboundTrustStore);

        return resultCertificate;
    } // getCertificateFromOutboundTrustStore

    /**
     * createSelfSignedCertificate create self signed certificate using default
     * values
     * 
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SelfSignedCertificate createSelfSignedCertificate() throws X509CertificateServiceException {

        SelfSignedCertificate ssCertificate = null;

        String subjectDN = "cn=IBM_Workload_Deployer, ou=PureScale, o=IBM, c=US";
        int keySize = 2048; // Key size (default to 2048)
        // 30 * 365 = 10950 days, which ignores leap days, so the span ends a few days short of
        // thirty calendar years.
        int validDays = 30 * 365; // Certificate valid days (default to 30 years)
        Date notBefore = new Date(); // now

        // Delegates to the four-argument overload so both entry points build the certificate the
        // same way.
        ssCertificate = this.createSelfSignedCertificate(subjectDN, keySize, validDays, notBefore);

        return ssCertificate;
    } // createSelfSignedCertificate

    /**
     * createSelfSignedCertificate
     * 
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SelfSignedCertificate createSelfSignedCertificate(final String subjectDN, final int keySize, final int validDays, final Date notBefore) throws X509CertificateServiceException {

        SelfSignedCertificate result = null;

        // The factory is given the subject, the validity in days and the key size, and
        // newSsCertificate then produces the certificate.
        SelfSignedCertFactory factory = new SelfSignedCertFactory(subjectDN, validDays, keySize);

        //Create the certificate
        SelfSignedCertificate certficate = factory.newSsCertificate();

        result = certficate;

        return result;

    } // createSelfSignedCertificate

    /**
     * activate
     * 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void activate(final ComponentContext context, final BundleContext bundleContext, final Map<?, ?> config) {

        // The configuration reaches the trace only through maskPasswords, so password-like values
        // are starred out before logging.
        if (logger.isLoggable(FINEST)) {
            logger.logp(FINEST, CLASSNAME, "activate", "Config properties: " + maskPasswords(config));
        }

        this.configuration = (Map<String, Object>) config;

        this.outboundRepertoire = (String) configuration.get("outbound.repertoire.name");

        // The global context key is the SSL config key value, a dot, then the repertoire name; for
        // example sslCfg and Outbound give sslCfg.Outbound. globalContext must already be bound
        // here, because getOutboundTrustStoreName dereferences it.
        this.outboundTrustStore = this.getOutboundTrustStoreName(((String) configuration.get("ssl.config.key") + '.' + this.outboundRepertoire));
    } // activate

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setAlpineLocation(final AlpineLocation alpineLocation) {
        // A null binding is only traced at FINE and is still stored.
        if (alpineLocation == null) {
            if (logger.isLoggable(FINE)) {
                final String METHOD = "setAlpineLocation";
                logger.logp(FINE, CLASSNAME, METHOD, new StringBuilder().append(alpineLocation).toString());
            }
        }
        this.alpineLocation = alpineLocation;
    } // setAlpineLocation

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetAlpineLocation(final AlpineLocation alpineLocation) {
        // Clears the field only when the unbound instance is the one held, so a replacement bound
        // before the old one is unbound is kept.
        if (this.alpineLocation == alpineLocation) {
            if (logger.isLoggable(FINEST)) {
                final String METHOD = "unsetAlpineLocation";
                logger.logp(FINEST, CLASSNAME, METHOD, "AlpineLocation has been set to null.");
            }
            this.alpineLocation = null;
        }
    } // unsetAlpineLocation

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setGlobalContext(final GlobalContext gc) {
        final String METHOD = "setGlobalContext";
        if (gc == null) {
            if (logger.isLoggable(FINE)) {
                logger.logp(FINE, CLASSNAME, METHOD, new StringBuilder().append(gc).toString());
            }
        }
        this.globalContext = gc;

    } // setGlobalContext

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetGlobalContext(final GlobalContext gc) {
        final String METHOD = "unsetGlobalContext";
        // Same identity check as unsetAlpineLocation, so a newer binding survives the late
        // unbinding of an older one.
        if (gc == this.globalContext) {
            this.globalContext = null;
            if (logger.isLoggable(FINEST)) {
                logger.logp(FINEST, CLASSNAME, METHOD, new StringBuilder().append(gc).toString());
            }
        }

    } // unsetGlobalContext

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setCertificateService(final CertificateService ref) {
        final String METHOD = "setCertificateService";
        if (ref == null) {
            if (logger.isLoggable(FINE)) {
                logger.logp(FINE, CLASSNAME, METHOD, new StringBuilder().append(ref).toString());
            }
        }
        this.certificateService = ref;
    } // setCertificateService

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetCertificateService(final CertificateService ref) {
        final String METHOD = "unsetCertificateService";
        // Identity check keeps a replacement certificate service that was bound before this one is
        // unbound.
        if (ref == this.certificateService) {
            this.certificateService = null;
            if (logger.isLoggable(FINEST)) {
                logger.logp(FINEST, CLASSNAME, METHOD, new StringBuilder().append(ref).toString());
            }
        }
    } // unsetCertificateService

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setVaultService(final VaultService ref) {
        final String METHOD = "setVaultService";
        if (ref == null) {
            if (logger.isLoggable(FINE)) {
                logger.logp(FINE, CLASSNAME, METHOD, new StringBuilder().append(ref).toString());
            }
        }
        this.vaultService = ref;
    } // setVaultService

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetVaultService(final VaultService ref) {
        final String METHOD = "unsetVaultService";
        // Identity check keeps a replacement vault service that was bound before this one is
        // unbound.
        if (ref == this.vaultService) {
            this.vaultService = null;
            if (logger.isLoggable(FINEST)) {
                logger.logp(FINEST, CLASSNAME, METHOD, new StringBuilder().append(ref).toString());
            }
        }
    } // unsetVaultService

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String getOutboundTrustStoreName(final String repertoireConfigKey) {
        final String METHOD = "getOutboundTrustStoreName";
        String trustStorename = null;

        if (logger.isLoggable(FINEST)) {
            logger.logp(FINEST, CLASSNAME, METHOD, "repertoireConfigKey: " + repertoireConfigKey);
        }
        // The global context holds the repertoire's settings as a String array of key=value items;
        // a missing entry gives null and leaves the trust store name null.
        String[] sslConfigValue = (String[]) this.globalContext.get(repertoireConfigKey);

        if (sslConfigValue != null) {
            trustStorename = findProperty("trustStore=", sslConfigValue);
        }

        if (logger.isLoggable(FINEST)) {
            logger.logp(FINEST, CLASSNAME, METHOD, "trustStorename: " + trustStorename);
        }
        return trustStorename;
    } // getOutboundTrustStoreName

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String findProperty(final String target, final String props[]) {

        String result = null;

        // Scans in order and returns the text after the first entry starting with the target; for
        // trustStore= and an entry trustStore=myTrust the result is myTrust. Null entries are
        // skipped, and when nothing matches the result is null.
        for (String prop : props) {
            if (prop != null && prop.startsWith(target)) {
                result = prop.substring(target.length());
                break;
            }
        }

        return result;
    } // findProperty

    /**
     * 
     * Obfuscate password like properties
     * 
     * @param config
     * @return
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    Map<?, ?> maskPasswords(final Map<?, ?> config) {
        // Null or empty input is returned as the same object rather than a copy.
        if (config == null || config.isEmpty())
            return config;

        final Map<String, Object> cleanMap = new HashMap<String, Object>(config.size());

        final Set<?> keys = config.keySet();

        // Only String keys are copied; entries with any other key type are left out of the
        // returned map.
        for (final Object obj : keys) {
            if (obj instanceof String) {
                final String strKey = (String) obj;
                final Object value = config.get(strKey);
                if (value instanceof String) {
                    // The key match ignores case, so keys such as ssl.Password or passwordFile are
                    // masked.
                    if (strKey.toLowerCase().contains("password")) {
                        // replaceAll treats the dot as a regular expression matching any character
                        // except a line terminator, so secret becomes ******, keeping the length.
                        final String mask = ((String) value).replaceAll(".", "*");
                        cleanMap.put(strKey, mask);
                        continue;
                    }
                }
                cleanMap.put(strKey, value);
            }
        }
        return cleanMap;
    } // maskPasswords

    /**
     * storeCertificateInOutboundTrustStore
     * 
     */

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void storeCertificateInOutboundTrustStore(final Certificate cert, final String alias) throws KeyStoreException, KeyException {

        // Writes the certificate under the alias into the trust store resolved at activation;
        // exceptions from the certificate service reach the caller.
        this.certificateService.storeCertificate(alias, cert, this.outboundTrustStore);
    } // storeCertificateInOutboundTrustStore

} // class X509CertificateServiceImpl
