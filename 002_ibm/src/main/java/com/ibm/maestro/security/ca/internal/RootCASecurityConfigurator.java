/*
 * Binds a key store file name and password at construction so callers can fetch a root certificate
 * by alias alone. getRootCertificate hands the call to the inherited SecurityConfigurator method,
 * adding the stored values plus a fixed JCE provider name and the JKS key store type.
 */
package com.ibm.maestro.security.ca.internal;

import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.maestro.security.ca.utils.SecurityConfigurator;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public class RootCASecurityConfigurator extends SecurityConfigurator {

    private String fileName;
    private String password;
    
    static final long serialVersionUID = -6334997592138155415L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public RootCASecurityConfigurator(String filename, String password)
    {
        super();
        this.fileName = filename;
        this.password = password;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SelfSignedCertificate getRootCertificate(String alias)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException {

        // The argument order is alias, password, file name, provider, type; the same password is
        // used to open the store and recover the key under the alias.
        return super.getRootCertificate(alias, password, fileName, "IBMJCE",
                "JKS");
    }
}
