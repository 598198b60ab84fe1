package com.ibm.maestro.monitor.collector.http.exception;

import com.ibm.maestro.monitor.collector.http.i18n.I18NMessages;

/**
 * Exception thrown if a REST bridge returns no response.
 */
public class NullResponseException extends Exception {
    static final long serialVersionUID = 3077741082662906931L;

    public NullResponseException() {
        // The detail message is the key string itself; I18NUtils.format can resolve it to text.
        super(I18NMessages.CWZMO2342E);
    }
}
