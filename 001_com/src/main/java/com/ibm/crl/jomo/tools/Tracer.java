/*
 * Prints timestamped log lines to standard output, filtered by one static level shared
 * program-wide: 0 shows errors only, 1 adds info, and 2 adds debug. The instance accessors change
 * that same static level.
 */
package com.ibm.crl.jomo.tools;

import java.util.Date;

public class Tracer {

    public static final int TRACE_LEVEL_ERROR = 0;
    public static final int TRACE_LEVEL_INFO = 1;
    public static final int TRACE_LEVEL_DEBUG = 2;

    public static int currentTraceLevel = 2;

    public int getCurrentTraceLevel() {
        return Tracer.currentTraceLevel;
    }

    public void setCurrentTraceLevel(int targetTraceLevel) {
        Tracer.currentTraceLevel = targetTraceLevel;
    }

    public static boolean isDebugEnable() {
        if (2 == Tracer.currentTraceLevel)
            return true;
        return false;
    }

    public static void debug(Class involvedClass, String message) {
        // Debug needs the level to equal 2 exactly, so a level of 3 hides debug output while info
        // still prints.
        if (2 == Tracer.currentTraceLevel)
            render(2, involvedClass, message);
    }

    public static void info(Class involvedClass, String message) {
        if (1 <= Tracer.currentTraceLevel)
            render(1, involvedClass, message);
    }

    public static void error(Class involvedClass, String message) {
        render(0, involvedClass, message);
    }

    private static void render(int logLevel, Class involvedClass, String message)
    {
        // The date text is cut to 30 characters and the class name to 40, each padded into a fixed
        // column.
        System.out.printf("%s     %-35.30s     %-50.40s     %s\n", new StringBuilder("[").append(logLevel).append("]").toString(), new Date(), involvedClass.getName(), message);
    }
}
