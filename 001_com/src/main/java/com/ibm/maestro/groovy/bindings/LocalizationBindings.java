/*
 * Publishes two Groovy closures, "msg" and "_renderError", both bound to one shared instance, and
 * adds them to the variables the parent bindings supply. "msg" looks up a localized message by key
 * and arguments. "_renderError" sets the response status and writes that message into the
 * response.
 */
package com.ibm.maestro.groovy.bindings;

import com.ibm.maestro.util.MessageFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;

/**
 * Provide variable bindings for Maestro localization.
 */
public class LocalizationBindings extends InvokeBindings {
    /**
     * Static fields initialize in textual order, so this instance exists before the static block
     * below binds closures to it.
     */
    private static final LocalizationBindings SINGLETON = new LocalizationBindings();

    private final MessageFormatter MESSAGE_FORMATTER =
        new MessageFormatter("com.ibm.maestro.ui.resource.messages");

    private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

    static {
        METHOD_CLOSURES.put("msg", new MethodClosure(SINGLETON, "getMessage"));
        METHOD_CLOSURES.put("_renderError", new MethodClosure(SINGLETON, "renderError"));
    }

    @Override
    public void addVariables(Map<String, Object> variables) {
        super.addVariables(variables);

        // Added after the parent's variables, so these two names replace any parent entry with the
        // same key.
        variables.putAll(METHOD_CLOSURES);
    }

    public String getMessage(String key, Object... args) {
        return MESSAGE_FORMATTER.getMessage(key, args);
    }

    public void renderError(int status, String key) throws IOException {
        // The status is stored before the body is written.
        GlobalContext.zput("/request/status", status);

        Writer writer = (Writer) GlobalContext.zget("/request/writer");

        writer.write("<span>");
        writer.write(getMessage(key));
        writer.write("</span>");
    }
}
