/*
 * Acts as a certificate authority component. Trust-store and self-signed-certificate requests are
 * forwarded unchanged to an injected X509CertificateService, while root-CA requests load a root
 * certificate and key from a configured key store and use them to issue new certificates. activate
 * supplies the configuration map, and the set/unset methods bind and release the services. The
 * configuration and the location service must be present before the first root-CA call, and the
 * vault service must also be bound when the password is indirected. The loaded root CA is cached
 * in a field shared by every later chain and signing request.
 */
package com.ibm.maestro.security.ca.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.services.X509CertificateServiceException;
import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.maestro.security.ca.X509CertificateAuthorityService;
import com.ibm.maestro.security.ca.utils.SignedCertificate;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.ssl.osgi.CertificateService;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.VaultService;

import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public final class X509CertificateAuthorityServiceImpl implements X509CertificateAuthorityService {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public X509CertificateAuthorityServiceImpl() {
    }

    private final static String CLASSNAME = X509CertificateAuthorityServiceImpl.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASSNAME);

    private AlpineLocation alpineLocation;
    private GlobalContext globalContext;
    private CertificateService certificateService;
    private VaultService vaultService;
    /**
     * Configuration map passed to activate. getRootCA reads the keystore.rootca,
     * keystore.rootca.password and rootca.alias entries from it.
     */
    private Map<String, Object> configuration;
    /**
     * Delegate used by every trust-store and self-signed method. It stays null until
     * setX509CertificateService runs, so those methods need that binding first.
     */
    private X509CertificateService impl;
    /**
     * Root CA cached by the first successful getRootCA call. Nothing in this class clears it, so a
     * later activate with new configuration does not reload it.
     */
    private SelfSignedCertificate rootCA;

    static final long serialVersionUID = -8903507133975637174L;

    /**
     * @return the name of outbound trust store
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getSSLOutboundRepertoireName() {
        // Forwarded as is, so the result is whatever the bound delegate returns.
        return impl.getSSLOutboundRepertoireName();
    }

    /**
     * Get a certificate from the outbound trust store by the given alias.
     * 
     * @param alias
     * @return Certificate if the alias exists in the trust store
     * @throws KeyStoreException
     * @throws KeyException
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Certificate getCertificateFromOutboundTrustStore(final String alias) throws KeyStoreException, KeyException {
        return impl.getCertificateFromOutboundTrustStore(alias);
    }

    /**
     * Creates a self-signed certificate
     * 
     * @param subjectDN
     * @param keySize
     * @param validDays
     * @return SelfSignedCertificate
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SelfSignedCertificate createSelfSignedCertificate(final String subjectDN, final int keySize, final int validDays, final Date notbefore) throws X509CertificateServiceException {
        // Key size, validity days and start date are passed through unchecked, so the delegate
        // alone decides how they are interpreted.
        return impl.createSelfSignedCertificate(subjectDN, keySize, validDays, notbefore);
    }

    /**
     * Creates and store a self-signed certificate
     * 
     * @return SelfSignedCertificate
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SelfSignedCertificate createSelfSignedCertificate() throws X509CertificateServiceException {
        return impl.createSelfSignedCertificate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.maestro.common.services.X509CertificateService#storeCertificateInOutboundTrustStore(java.security.cert.Certificate, java.lang.String)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void storeCertificateInOutboundTrustStore(Certificate cert, String alias) throws KeyStoreException, KeyException {
        impl.storeCertificateInOutboundTrustStore(cert, alias);
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.security.ca.X509CertificateAuthorityService#getRootCACertificateChain()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public X509Certificate[] getRootCACertificateChain() throws X509CertificateServiceException {
        // This call may trigger the one-time key store load and throws
        // X509CertificateServiceException if that load fails.
        SelfSignedCertificate cert = getRootCA();    
        // The chain holds only the root certificate, so its length is one. The cast requires the
        // key store entry to be an X.509 certificate.
        X509Certificate[] chain = new X509Certificate[]{(X509Certificate) cert.getCertificate()};
        return chain;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.maestro.security.ca.X509CertificateAuthorityService#createCertificateSignedByRootCA()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SignedCertificate createCertificateSignedByRootCA()
            throws X509CertificateServiceException {
        // Defaults are a fixed subject DN, a 2048-bit key and 365 * 30 = 10950 days of validity
        // starting at the moment of the call.
        return createCertificateSignedByRootCA("cn=IBM_Workload_Deployer, ou=PureScale, o=IBM, c=US", 2048, 365 * 30, new Date());
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.security.ca.X509CertificateAuthorityService#createCertificateSignedByRootCA(java.lang.String, int, int, java.util.Date)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SignedCertificate createCertificateSignedByRootCA(String dn,
            int keySize, int numOfDays, Date notBefore) throws X509CertificateServiceException {
        
        // The issued certificate gets short subject key identifiers, no subject alternative names,
        // empty key-usage and extended-key-usage lists, and the named JCE provider.
        boolean useShortSubjectKeyId = true; 
        List<String> subjectAltNames = new ArrayList<String> () ;
        List<String> keyUsage = new ArrayList<String> ();
        List<String> extKeyUsage = new ArrayList<String> (); 
        String jceProvider = "IBMJCE";
        

        // The root CA is loaded before anything is built, so a key store failure surfaces here.
        // The chain lookup further down then reuses the cached value.
        SelfSignedCertificate ca = getRootCA();

		// Requires the root entry's key to be a private key, otherwise a ClassCastException is
		// thrown.
		PrivateKey privateKey = (PrivateKey) ca.getKey();

		// Passing the root chain and its private key makes the root CA the issuer rather than
		// producing a self-signed certificate. The caller's dn, keySize, numOfDays and notBefore
		// are used as given.
		SignedCertificate certificate = new SignedCertificate(
				 keySize,
				 dn,
				 numOfDays,
				 notBefore,
				 useShortSubjectKeyId,
				 subjectAltNames ,
				 keyUsage ,
				 extKeyUsage,
				 jceProvider,
				 getRootCACertificateChain(),
				 privateKey);

        return certificate;
    }

    /**
     * @return the root CA certificate loaded from the configured key store
     * @throws X509CertificateServiceException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private SelfSignedCertificate getRootCA() throws X509CertificateServiceException {
        final String METHOD = "getRootCA";

        // Lazy load. The key store is read only while rootCA is still null, which includes calls
        // made after an earlier failed attempt, because the field is not assigned when an
        // exception is thrown.
        if (rootCA == null) {
            AlpineResource resource = getAlpineLocation().resolveResource("$(shared.resource.dir)/");
            // The keystore.rootca value is appended to the resolved directory path with no
            // separator added, so it is taken relative to the shared resource directory. These two
            // lines run before the try, so failures here propagate unwrapped.
            String keyStoreFileName = resource.toExternalURI().getPath() + configuration.get("keystore.rootca");
            String pwd = (String) configuration.get("keystore.rootca.password");
            try {
                // If the configured password equals this fixed value, the actual password is read
                // from the vault service under that same key. Any other value is used directly as
                // the key store password.
                if ("916385273048".equals(pwd)) {
                    pwd = getVaultService().retrieveBlob("916385273048");
                }
                // Opens the key store at the computed path with that password. The rootca.alias
                // entry then picks which entry becomes the root CA.
                RootCASecurityConfigurator delegate = new RootCASecurityConfigurator(keyStoreFileName, pwd);
                rootCA = delegate.getRootCertificate((String) configuration.get("rootca.alias"));

                if (logger.isLoggable(Level.FINEST)) {
                    // Only the certificate is logged, never the key, and only when FINEST logging
                    // is on.
                    logger.logp(Level.FINEST, CLASSNAME, METHOD, "Root CA certificate: " + rootCA.getCertificate());
                }
            } catch (Exception e) {
                // Failures inside the try are recorded through FFDC and logged at SEVERE. They are
                // then rethrown as X509CertificateServiceException with the original cause
                // attached. Examples include an unbound vault service, a wrong password or an
                // unknown alias.
                FFDCFilter.processException(e, X509CertificateAuthorityServiceImpl.class.getName(), "133", this, new Object[0]);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.logp(Level.SEVERE, CLASSNAME, METHOD, "Failed to obtain root certificate: " + e.getLocalizedMessage());
                }
                throw new X509CertificateServiceException("Failed to obtain root certificate: " + e.getLocalizedMessage(), e);
            }
        }

        return rootCA;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void activate(ComponentContext context, BundleContext bundleContext, Map<?, ?> config) {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, "activate", "entry");

        // Unchecked cast that assumes string keys. The map reference is kept as is, so getRootCA
        // reads this same map later.
        configuration = (Map<String, Object>) config;

        if (logger.isLoggable(Level.FINEST)) {
            // Every entry is logged at FINEST. Only the root-CA key store password is masked; all
            // other values are printed in full.
            for (String key : configuration.keySet())
                logger.logp(Level.FINEST, CLASSNAME, "activate", "<key= " + key + ", value= " + ("keystore.rootca.password".equals(key) ? "*****" : configuration.get(key)) + ">");
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setAlpineLocation(AlpineLocation alpineLocation) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, "setAlpineLocation", "AlpineLocation=" + alpineLocation);

        this.alpineLocation = alpineLocation;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetAlpineLocation(AlpineLocation alpineLocation) {
        // Clears the field only when the departing reference is the one currently held, so an
        // unbind that arrives after a replacement bind keeps the new service. The other unset
        // methods follow the same rule.
        if (this.alpineLocation == alpineLocation) {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASSNAME, "unsetAlpineLocation", "AlpineLocation has been set to null." + alpineLocation);
            this.alpineLocation = null;
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private AlpineLocation getAlpineLocation() {
        // Read by getRootCA to resolve the shared resource directory. It returns null while no
        // location service is bound.
        return this.alpineLocation;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setGlobalContext(GlobalContext gc) {
        final String METHOD = "setGlobalContext";

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, String.valueOf(gc));

        // Held only. No method in this class reads it except getGlobalContext.
        this.globalContext = gc;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetGlobalContext(GlobalContext gc) {
        final String METHOD = "unsetGlobalContext";

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, String.valueOf(gc));

        // Reference comparison, so a different instance being released leaves the current one
        // bound.
        if (gc == this.globalContext)
            this.globalContext = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private GlobalContext getGlobalContext() {
        return this.globalContext;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setCertificateService(CertificateService ref) {
        final String METHOD = "setCertificateService";

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, String.valueOf(ref));

        // Held only. No method in this class reads it except getCertificateService.
        this.certificateService = ref;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetCertificateService(CertificateService ref) {
        final String METHOD = "unsetCertificateService";

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, String.valueOf(ref));

        if (this.certificateService == ref)
            this.certificateService = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private CertificateService getCertificateService() {
        return this.certificateService;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setVaultService(VaultService ref) {
        final String METHOD = "setVaultService";

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, String.valueOf(ref));

        this.vaultService = ref;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetVaultService(VaultService ref) {
        final String METHOD = "unsetVaultService";

        // Unlike the other unset methods, logging here happens only when the reference actually
        // matched and was cleared.
        if (ref == this.vaultService) {
            this.vaultService = null;
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASSNAME, METHOD, String.valueOf(ref));
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private VaultService getVaultService() {
        // Used only for the vault password lookup in getRootCA. It returns null when no vault
        // service is bound, which causes a failure there when the password is indirected.
        return this.vaultService;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void setX509CertificateService(X509CertificateService ref) {
        final String METHOD = "setX509CertificateService";

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASSNAME, METHOD, String.valueOf(ref));

        // The forwarding methods read this field directly rather than through
        // getX509CertificateService, so rebinding takes effect on their next call.
        this.impl = ref;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void unsetX509CertificateService(X509CertificateService ref) {
        final String METHOD = "unsetX509CertificateService";

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASSNAME, METHOD, String.valueOf(ref));

        // Identity check, matching the rule used for the other services.
        if (this.impl == ref)
            this.impl = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private X509CertificateService getX509CertificateService() {
        return this.impl;
    }
}
