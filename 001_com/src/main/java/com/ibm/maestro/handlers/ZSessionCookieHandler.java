package com.ibm.maestro.handlers;

import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Perform specialized state cookie handling whereby Zero session cookie is removed if only
 * cookie present.
 */
public class ZSessionCookieHandler {
    private static final String SESSION_COOKIE_NAME = (String) GlobalContext.zget("/config/userZone/cookieName");

    public void onRequestBegin() {
        // NOTE: This is an edge condition case, basically where Zero's cookie is the
        // only cookie.  In this case we clear out the Zero session.

        Map<String, Object> inCookies = (Map<String, Object>) GlobalContext.zget("/request/cookies/in");
        if ((inCookies != null) && (inCookies.size() == 1) && inCookies.containsKey(SESSION_COOKIE_NAME)) {
            GlobalContext.zpost("/user#invalidate", true);
        }
    }
}
