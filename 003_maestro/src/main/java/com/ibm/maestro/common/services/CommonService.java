package com.ibm.maestro.common.services;

import com.ibm.maestro.common.http.RestClientx;

import javax.security.auth.Subject;

/**
 * This is the common service interface that defines the methods that every
 * service should support.
 */
public interface CommonService {
    /**
     * Creates a REST client to be used for communicating with other servers,
     * using the default {@link Subject} as a user.
     * @return {@link RestClientx}
     */
    public RestClientx getRestClient();
    
    /**
     * Creates a REST client to be used for communicating with other servers,
     * using the input {@link Subject} as a user.
     * 
     * @param user The {@link Subject} to use.
     * @return {@link RestClientx}
     */
    public RestClientx getRestClient(Subject user);
        
    /**
     * Return locale specific message for the controller
     * based on the HTTP Accept-Language header sent
     * by the client
     *
     * @param resourceBundle the base name of the java properties based on the
     * locale.  For example <i>QueryMessages</i> for <i>QueryMessages_en.properties</i>
     * @param classloader the class loader used to load the resource bundle, or null
     * @param messageID the message id or key into the java properties file
     * @param args the arguments required by the message id
     * @return locale specific message
     */
    public String getMessageForRequestLocale(String resourceBundle, ClassLoader classloader, String messageID, Object... args);
    
}
