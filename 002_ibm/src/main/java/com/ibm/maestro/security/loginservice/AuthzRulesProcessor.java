/*
 * Decides whether a request may proceed by checking it against JSON authorization rules. The
 * constructor keeps a rule document whose "rules" array holds objects of string fields, plus a map
 * from placeholder text to resolved values. processVariables writes those values into every field
 * of every rule. checkRules runs that substitution, then tests each rule in order on URL regex,
 * method, role, noRole, match and notmatch. A matching rule's permission sets the result, and the
 * last rule examined that matched is passed to AuthorizationContextHelper as the request's
 * context.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.RoleConstants;
import com.ibm.maestro.security.authz.AuthorizationContext;
import com.ibm.maestro.security.authz.AuthorizationContextHelper;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AuthzRulesProcessor {
    private final static String CLASS_NAME = AuthzRulesProcessor.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private JSONObject rawAuthzRules = new JSONObject();
    private JSONObject variableMap = new JSONObject();

    static final long serialVersionUID = 177256557043831642L;

    public AuthzRulesProcessor(JSONObject rules, JSONObject processedVariableMap) {
        final String METHOD = "AuthzRulesProcessor";
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "rules: " + rules + ", processedVariableMap: " + processedVariableMap);
        }

        // A null rule document keeps the empty default, so processVariables finds no "rules" and
        // checkRules allows everything.
        if (rules != null) {
            this.rawAuthzRules = rules;
        }
        // No null check here: the map must be non-null whenever rules exist, since it is iterated
        // for every rule field.
        this.variableMap = processedVariableMap;
    }

    /*
     * process authz rules.
     * replace variables with real value based on variable map.
     */
    public JSONArray processVariables() {
        final String METHOD = "processVariables";
        JSONArray processedRuleArray = new JSONArray();

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "raw rules: " + rawAuthzRules);
        }

        if (rawAuthzRules != null && rawAuthzRules.containsKey("rules")) {

            JSONArray rawRuleArray = (JSONArray) rawAuthzRules.get("rules");

            for (int i = 0; i < rawRuleArray.size(); i++) {
                // Rules are edited in place, so the stored rule document holds substituted values
                // after the first call.
                JSONObject rawRule = (JSONObject) rawRuleArray.get(i);
                Iterator<String> ite = rawRule.keySet().iterator();
                while (ite.hasNext()) {
                    String partKey = ite.next();
                    // Every rule field must be a string, since each is cast before substitution.
                    String partValue = (String) rawRule.get(partKey);
                    Iterator<String> iter = variableMap.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = (String) variableMap.get(key);

                        if (value != null) {
                            // The replacement is literal, not regex; e.g. with variable "$ID"
                            // mapped to "abc", the URL "/deployments/$ID/.*" becomes
                            // "/deployments/abc/.*". Variables with null values leave their
                            // placeholders untouched.
                            partValue = partValue.replace(key, value);
                            rawRule.put(partKey, partValue);
                        }
                    }
                }
                processedRuleArray.add(rawRule);
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Processed rule:" + processedRuleArray);
        }
        return processedRuleArray;
    }

    /* ---------------------------------------------
     * Check authz rule
     * ---------------------------------------------
     * parameters.
     * --params: HTTP request parameter
     * --token: token of the request
     *
     * the result is false when no rule matches or a matching rule denies.
     *
     * --check rule: when rule does not exist then true.
     * --check method: when method does not match then false.
     * --check role: when role does not match then false.
     * --check noRole: when noRole is set and a listed role exists then false.
     * --check match: when match is set and its two values differ then false.
     * --check notMatch: when notmatch is set and its two values are equal then false.
     * --check permission: when permission is not allow then false.
     */

    public boolean checkRules(Map<String, String> params, RSAToken token) {

        final String METHOD = "checkRules";

        // Stays false unless some rule matches, so a non-empty rule set with no matching rule
        // denies.
        boolean result = false;
        JSONObject matchedRule = null;

        // 1. get method from HTTP request
        String requestMethod = params.get("method");
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "requestMethod: " + requestMethod);
        }

        // 2. get URL from HTTP request
        String requestURL = params.get("URL");
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "requestURL: " + requestURL);
        }
        JSONArray processedRules = processVariables();

        // No rules at all, whether the "rules" key is absent or the array is empty, allows the
        // request and sets no authorization context.
        if (processedRules == null || processedRules.size() == 0) {
            result = true;
        }
        else {
            for (int i = 0; i < processedRules.size(); i++) {
                JSONObject rule = (JSONObject) processedRules.get(i);
                String ruleURL = (String) rule.get("URL");

                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLASS_NAME, METHOD, "ruleURL: " + ruleURL);
                }

                // Pattern.matches needs the whole request URL to match the rule's regex, and every
                // rule needs URL, method and permission fields. The conditions short-circuit, so
                // later checks run only when earlier ones pass.
                if (Pattern.matches(ruleURL, requestURL) &&
                    checkMethod(requestMethod, rule) &&
                    checkRole(token.getRoles(), rule) &&
                    checkNoRole(token.getRoles(), rule) &&
                    checkMatch(rule) &&
                    checkNotMatch(rule)
                )
                {
                    // matchedRule ends as the last allowing match or the first denying one, and
                    // stays null when nothing matched.
                    matchedRule = (JSONObject) rule.clone();
                    result = checkPermission(rule);

                    // An allow keeps scanning so a later matching deny can still override it; the
                    // first matching deny stops the loop. E.g. rules [allow, deny] both matching
                    // give false, while [allow, non-matching deny] gives true.
                    if (result) {
                        continue;
                    }
                    else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, METHOD, "result: false. Block Rule: " + rule + ". requestMethod: " + requestMethod + ". requestURL: " + requestURL + ". Token: " + token);
                        }
                    }
                    break;
                }
            }

            try {

                AuthorizationContextHelper authzHelper = new AuthorizationContextHelper();
                // A copy of params is handed over so the context cannot change the caller's map.
                Map<String, String> props = new HashMap<String, String>(params);
                AuthorizationContext ctx = authzHelper.newAuthorizationContext(props, token.getRoles(), matchedRule);
                authzHelper.setRequestAuthorizationContext(ctx);

                logger.logp(Level.FINE, CLASS_NAME, METHOD, "AuthorizationContext=" + ctx);

            } catch (Exception e) {
                // Failures building or setting the context are reported and swallowed; they never
                // change the result.
                FFDCFilter.processException(e, "com.ibm.maestro.security.loginservice.AuthzRulesProcessor", "119", this,
                                            new Object[] { params, token });
                e.printStackTrace();
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "result: " + result);
        }
        return result;
    }

    public boolean checkMethod(String requestMethod, JSONObject rule) {
        boolean result = false;
        String ruleMethods = (String) rule.get("method");
        // The rule's method field is a space-separated list where "*" matches any method, e.g.
        // "GET POST" admits POST but not DELETE.
        String[] ruleMethodArray = ruleMethods.split(" ");

        if (ruleMethodArray != null) {
            for (String ruleMethod : ruleMethodArray) {
                if (ruleMethod.equals("*") || ruleMethod.equals(requestMethod)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean checkRole(List<String> tokenRoles, JSONObject rule) {
        boolean result = false;

        if (rule.containsKey("role")) {

            String ruleRoles = (String) rule.get("role");
            // An absent "role" admits any token. Names are turned into numeric role IDs and
            // compared as decimal strings, so the token's roles hold IDs; if a name maps to 3, the
            // token needs "3".
            String[] ruleRolesArray = ruleRoles.split(" ");

            for (String ruleRole : ruleRolesArray) {
                int ruleRoleId = RoleConstants.convertRoleNameToRoleId(ruleRole);
                if (tokenRoles.contains(Integer.toString(ruleRoleId))) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }

    public boolean checkNoRole(List<String> tokenRoles, JSONObject rule) {
        boolean result = true;

        // The reverse of checkRole: any listed role on the token rejects the rule, and an absent
        // "noRole" never does.
        if (rule.containsKey("noRole")) {

            String ruleRoles = (String) rule.get("noRole");
            String[] ruleRolesArray = ruleRoles.split(" ");

            for (String ruleRole : ruleRolesArray) {
                int ruleRoleId = RoleConstants.convertRoleNameToRoleId(ruleRole);
                if (tokenRoles.contains(Integer.toString(ruleRoleId))) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public boolean checkMatch(JSONObject rule) {
        boolean result = true;

        if (rule.containsKey("match")) {
            String match = (String) rule.get("match");
            // The field must hold at least two space-separated words after substitution; only the
            // first two are compared, e.g. "abc abc" passes and "abc xyz" fails.
            String[] ruleRolesArray = match.split(" ");

            String source = ruleRolesArray[0];
            String target = ruleRolesArray[1];

            result = source.equals(target);
        }
        return result;
    }

    public boolean checkNotMatch(JSONObject rule) {
        boolean result = true;

        // Same as checkMatch but reversed, and read from the lower-case key "notmatch".
        if (rule.containsKey("notmatch")) {
            String match = (String) rule.get("notmatch");
            String[] ruleRolesArray = match.split(" ");

            String source = ruleRolesArray[0];
            String target = ruleRolesArray[1];

            result = !source.equals(target);
        }
        return result;
    }

    public boolean checkPermission(JSONObject rule) {
        String rulePermission = (String) rule.get("permission");
        boolean result = false;
        // Only the exact, case-sensitive string "allow" permits; any other value denies.
        if (rulePermission.equals("allow")) {
            result = true;
        }
        return result;
    }
}
