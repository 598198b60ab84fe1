/*
 * Supplies shared result maps for audit calls: SUCCESS_RESULT and FAILED_RESULT each hold one
 * entry under the key result, and NO_RESULT is left empty.
 */
package com.ibm.maestro.util.constants;

import java.util.HashMap;
import java.util.Map;

public class AuditResult {
    private static final String RESULT = "result";

    // Common
    private static final String SUCCESS = "Success";
    private static final String FAILED = "Failed";

    private static final String USER_NOT_ACTIVATED = "User Not Activated";

    private static final String AUTHORIZATION_FAILED = "AuthorizationFailed";

    private static final String PASSWORD_INVALID = "PasswordInvalid";
    private static final String ACCOUNT_SUSPENDED = "AccountSuspended";
    private static final String SESSION_TIMED_OUT = "SessionTimedOut";

	private static final String INSUFFICIENT_SPACE = "InsufficientSpace";

    public static final Map<String, String> NO_RESULT = new HashMap<String, String>();

    public static final Map<String, String> SUCCESS_RESULT = new HashMap<String, String>();

    public static final Map<String, String> FAILED_RESULT = new HashMap<String, String>();


    static {
        SUCCESS_RESULT.put(RESULT, SUCCESS);
        FAILED_RESULT.put(RESULT, FAILED);
    }
}
