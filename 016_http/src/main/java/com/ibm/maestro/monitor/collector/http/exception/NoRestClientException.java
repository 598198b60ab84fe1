package com.ibm.maestro.monitor.collector.http.exception;

import com.ibm.maestro.monitor.collector.http.i18n.I18NMessages;

/**
 * Exception thrown if no REST client is available.
 */
public class NoRestClientException extends Exception {
    static final long serialVersionUID = -243024546209459227L;

    public NoRestClientException() {
        // The detail message is the key string itself; I18NUtils.format can resolve it to text.
        super(I18NMessages.CWZMO2341E);
    }
}
