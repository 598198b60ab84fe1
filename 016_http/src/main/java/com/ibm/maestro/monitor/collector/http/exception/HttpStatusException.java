package com.ibm.maestro.monitor.collector.http.exception;

import com.ibm.maestro.monitor.collector.http.i18n.I18NMessages;

/**
 * Exception thrown if a REST bridge responds with an unexpected
 * status code.
 */
public class HttpStatusException extends Exception {
    private String code;
    static final long serialVersionUID = -559627952111491502L;

    public HttpStatusException(int code) {
        // String.replace swaps every literal "{0}" for the code, with none of MessageFormat's
        // quoting rules.
        super(I18NMessages.CWZMO2343E.replace("{0}", (new Integer(code).toString())));
        // Kept as a decimal string, so a status of 404 is returned as "404".
        this.code = (new Integer(code).toString());
    }

    public String getStatusCode() {
        return code;
    }
}
