/*
 * Holds one operation's id, role, type, parameters, script, method, dependencies, artifact URLs,
 * result and return value, and turns them into a JSONObject through toJSON. Setters fill the
 * fields one at a time. setArtifacts also swaps the loopback address in each artifact URL for the
 * host of the agent's deployment URL, and applies the same swap to matching values in parameters
 * and in each dependency's parameters, so those must be set before it. setUserToken and setLocale
 * parse raw header text into the stored token and an ordered list of locale strings.
 * getResourcePath checks an operation id and artifact name, then resolves them to a URI under the
 * server's operations directory.
 */
package com.ibm.maestro.agent.operation;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public class Operation {

    /**
     * Key names for the entries toJSON writes; reviseSHUrl also reads PARAMETERS inside each
     * dependency object, and OPERATION_MAP with ARTIFACTS form the operations/<id>/artifacts path
     * used by getResourcePath and checkArtifactPath.
     */
    public static final String ROLE = "role";
    public static final String TYPE = "type";
    public static final String PARAMETERS = "parameters";
    public static final String DEPENDS_ROLE = "depends";
    public static final String DEPENDS_KEY = "deps_key";
    public static final String SCRIPT = "script";
    public static final String METHOD = "method";
    public static final String DEP_SERVICE = "service";
    public static final String ARTIFACTS = "artifacts";
    public static final String GLOBAL = "global";

    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_PENDING = "pending";
    public static final String RESULT = "result";
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_FAIL = "FAIL";
    public static final String RESULT_ERROR = "ERROR";
    public static final String RESULT_ABORT = "ABORT";
    public static final String RESULT_PENDING = "PENDING";
    public static final String RESULT_PROGRESS = "PROGRESS";
    public static final String RETURN_VALUE = "return_value";

    public static final String OPERATION_ID = "operationId";

    public static final String DEFAULT_SCRIPT = "operation.py";
    public static final String OPERATION_MAP = "operations";
    public static final String OPERATION_RESULT_MAP = "operation_results";
    public static final String CONFIGURATION_SCRIPT = "change.py";
    public static final String CONFIGURATION_TYPE = "configuration";

    public static final String SUBMIT_TIME = "submit_time";
    public static final String ACTIVE_TIME = "active_time";
    public static final String COMPLETE_TIME = "complete_time";

    public static final String USER_TOKEN = "user_token";

    public static final String LOCALE = "locale";
 
    private String operationId;

    private String role;
    private String type;
    private JSONObject parameters;
    private JSONObject result;
    private JSONObject return_value;

    private String script;
    private String method;
    private JSONArray depends;
    private JSONArray artifacts;
    
    /**
     * Always written by toJSON, so an operation that never calls setGlobal serializes as false.
     */
    private boolean global = false;

    /**
     * Stays empty until setUserToken succeeds; toJSON does not include it.
     */
    private String userToken = "";
    /**
     * toJSON writes this empty array until setLocale runs; after setLocale it holds at least one
     * entry, because getLocales falls back to the JVM default locale.
     */
    private JSONArray locale = new JSONArray();

    static final long serialVersionUID = 3907670231393601862L;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Operation() {
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject toJSON() {
        JSONObject entry = new JSONObject();

        // Id, role and type are left out when null or empty; result and the other object fields
        // below are left out only when null, since a JSONObject never equals the empty string.
        if (this.operationId != null && !"".equals(this.operationId))
            entry.put(OPERATION_ID, this.operationId);

        if (this.role != null && !"".equals(this.role))
            entry.put(ROLE, this.role);
        if (this.type != null && !"".equals(this.type))
            entry.put(TYPE, this.type);
        if (this.result != null && !"".equals(this.result))
            entry.put(RESULT, this.result);
        if (this.return_value != null)
            entry.put(RETURN_VALUE, this.return_value);

        if (this.parameters != null)
            entry.put(PARAMETERS, this.parameters);
        if (this.script != null)
            entry.put(SCRIPT, this.script);
        if (this.method != null)
            entry.put(METHOD, this.method);

        if (this.depends != null)
            entry.put(DEPENDS_ROLE, this.depends);
        if (this.artifacts != null)
            entry.put(ARTIFACTS, this.artifacts);

        // Written unconditionally, so an operation with nothing set still yields
        // {"global":false,"locale":[]}.
        entry.put(GLOBAL, this.global);
        entry.put(LOCALE, this.locale);

        return entry;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getRole() {
        return role;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setRole(String role) {
        this.role = role;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getType() {
        return type;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setType(String type) {
        this.type = type;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getParameters() {
        return parameters;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getOperationId() {
        return operationId;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getReturn_value() {
        return return_value;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setReturn_value(JSONObject returnValue) {
        return_value = returnValue;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getResult() {
        return result;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setResult(JSONObject result) {
        this.result = result;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setScript(String script) {
        this.script = script;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setMethod(String method) {
        this.method = method;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setDepends(JSONArray depends) {
        this.depends = depends;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("unchecked")
    public void setArtifacts(JSONArray artifacts) {
        // Every element must be a String, because reviseSHUrl casts each one. Parameters and
        // depends set after this call are not rewritten.
        this.artifacts = artifacts;
        reviseSHUrl();
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setGlobal(boolean global) {
        this.global = global;
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean getGlobal() {
        return global;
    }
    
    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setUserToken(String header) throws HttpException {
        JSONObject headerJson;
        try {
            // Plain JSON is tried first; any IOException is recorded through FFDC and the header
            // is then treated as Base64 text holding the same JSON.
            headerJson = JSONObject.parse(header);
        } catch (IOException e) { //maybe it's base64 encoded
            FFDCFilter.processException(e, "com.ibm.maestro.agent.operation.Operation", "192", this,
                    new Object[]{header});
            try {
                headerJson = JSONObject.parse(new String(Base64.decodeBase64(header)));
            } catch (IOException e1) {
                FFDCFilter.processException(e1, "com.ibm.maestro.agent.operation.Operation", "195", this,
                        new Object[]{header});
                // Only when both the plain and the decoded parse fail does the caller get an HTTP
                // 500 error; the previous token is kept.
                throw new HttpException(500, "parse token error");
            }
        }
        // Expects {"userdata":{"tokens":[...]}} and keeps only the first token. A missing key, a
        // wrong type or an empty array ends in a runtime exception rather than HttpException.
        this.userToken = (String) ((JSONArray) ((JSONObject) headerJson.get("userdata")).get("tokens")).get(0);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getUserToken() {
        return userToken;
    }

    /*
     * header: Accept-Language
     * format: (1#( language-range [ ';' 'q' '=' qvalue ] ))
    */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setLocale(String locale) {
        // Replaces the whole list; a null header gives a one-entry list with the JVM default
        // locale.
        this.locale = getLocales(locale);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArray getLocale() {
        return locale;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static URI getResourcePath(String operationId, String fileName) {

        // Validation runs before the server lookup, so a rejected id or name throws
        // IllegalArgumentException and no URI is built. The lookup uses the relative path
        // operations/<id>/artifacts/<fileName>, joined with the platform separator.
        checkArtifactPath(operationId, fileName);

        //integate WLP api to retrieve the directory path
        URI uri = AgentImpl.instance().getAlpineLocation().getServerResource(
            OPERATION_MAP + File.separator + operationId + 
            File.separator + ARTIFACTS + File.separator + fileName).toExternalURI();

        return uri;
    }

    private static void checkArtifactPath(String operationId, String fileName) {
        Path operationsDir = Paths.get(OPERATION_MAP);
        // A null id becomes the text "null" through String.valueOf and is checked like any other
        // name.
        Path operationDir = operationsDir.resolve(String.valueOf(operationId)).normalize();
        // The id must normalize to a direct child of operations. "abc" passes. "../x" normalizes
        // to "x" with no parent. "a/b" has parent operations/a. "" leaves operations itself with
        // no parent. An absolute "/x" resolves to itself. All four of these fail.
        if (!operationsDir.equals(operationDir.getParent())) {
            throw new IllegalArgumentException("Invalid operation id: " + operationId);
        }
        Path artifactsDir = operationDir.resolve(ARTIFACTS);
        Path target = artifactsDir.resolve(String.valueOf(fileName)).normalize();
        // The name may include subdirectories, such as "sub/f.txt", but must stay inside
        // artifacts. "../f" fails, "" and "." name the artifacts directory itself, and an
        // absolute name resolves to itself and fails the prefix test.
        if (!target.startsWith(artifactsDir)) {
            throw new IllegalArgumentException("Invalid artifact name: " + fileName);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("unchecked")
    private void reviseSHUrl() {
        String SHIpAddress = AgentImpl.instance().getDeploymentURL().substring(8);
        SHIpAddress = SHIpAddress.substring(0, SHIpAddress.indexOf(":"));

        JSONArray newArtifacts = new JSONArray();
        //mapping from old sh url to new sh url
        Map<String, String> shMap = new HashMap<String, String>();

        for (Object artifacts: this.artifacts) {
            String oldUrl = (String)artifacts;
            String newUrl = oldUrl.replaceFirst("127.0.0.1", SHIpAddress);
            newArtifacts.add(newUrl);
            shMap.put(oldUrl, newUrl);
        }
        // The field is replaced by a new array, so the array the caller passed in keeps the
        // original URLs.
        this.artifacts = newArtifacts;

        //parameters
        if (this.parameters != null) {
            // Entries are changed in place through Map.Entry.setValue, which rewrites the stored
            // parameters object itself. A value is replaced only when its string form equals an
            // original artifact URL exactly.
            for (Object entry : this.parameters.entrySet()) {
                String key = (String) ((Map.Entry) entry).getKey();
                String value = ((Map.Entry) entry).getValue().toString();
                if (shMap.get(value) != null) {
                    ((Map.Entry)entry).setValue(shMap.get(value));
                }
            }
        }

        //depends parameters
        if (this.depends != null) {
            // Each dependency must be a JSONObject; one without a parameters object is skipped.
            for (Object depends : this.depends) {
                JSONObject depend = (JSONObject)depends;
                JSONObject dParam = (JSONObject)depend.get(PARAMETERS);
                if (dParam != null) {
                    for (Object entry : dParam.entrySet()) {
                        String key = (String) ((Map.Entry) entry).getKey();
                        String value = ((Map.Entry) entry).getValue().toString();
                        if (shMap.get(value) != null) {
                            ((Map.Entry)entry).setValue(shMap.get(value));
                        }
                    }
                }
            }
        }
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONArray getLocales(String header) {
        // Parses an Accept-Language value into locale strings ordered by falling q weight. For
        // "fr-CA;q=0.8, en;q=0.9, de" the tokens give weights 0.8, 0.9 and 1.0 (no q means 1.0),
        // and the result is ["de", "en", "fr_CA"].
        List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
        if(header != null){
            List<Double> qValues = new ArrayList<Double>();
            StringTokenizer st = new StringTokenizer(header, ",");
            while(st.hasMoreTokens()){
                String language = st.nextToken();
                String country = null;
                // Stays 0.0 when a parameter other than q= follows the semicolon or the q number
                // is malformed, so such an entry is later dropped.
                Double qValue = 0.0;
                int semiLocation = language.indexOf(';');
                if (semiLocation != -1) {
                    String qString = language.substring(semiLocation + 1).trim();
                    if (qString.startsWith("q=")) {
                        try {
                            qValue = new Double(qString.substring(2));
                        } catch (NumberFormatException e) {
                            FFDCFilter.processException(e, "com.ibm.maestro.agent.operation.Operation", "276", this,
                                    new Object[]{header});
                        }
                        // Cutting at the semicolon happens only for q= parameters; other entries
                        // keep their parameter text but are dropped anyway with weight 0.
                        language = language.substring(0, semiLocation);
                    }
                } else {
                    qValue = 1.0;
                }
                // Entries weighted 0 or below are excluded. If every entry is excluded, or the
                // header is empty, the list stays empty and the default locale is used below.
                if(qValue > 0) {
                    language = language.trim();
                    // Splits at the first dash only: "zh-Hant-TW" gives language "zh" and country
                    // "Hant-TW".
                    int dashLocation = language.indexOf('-');
                    if (dashLocation != -1) {
                        country = language.substring(dashLocation + 1);
                        language = language.substring(0, dashLocation);
                    }
                    Map<String, String> locale = new HashMap<String, String>();
                    locale.put("language", language);
                    locale.put("country", country);
                    boolean isAdded = false;
                    // Insertion sort on the weight. The comparison is strict, so entries with
                    // equal weight keep their header order. Duplicate tags are not merged and each
                    // keeps its own place.
                    for (int i = 0; i < qValues.size(); i++) {
                        if (qValue > qValues.get(i)) {
                            qValues.add(i, qValue);
                            locales.add(i, locale);
                            isAdded = true;
                            break;
                        }
                    }
                    if(!isAdded) {
                        qValues.add(qValue);
                        locales.add(locale);
                    }
                }
            }
        }
        else {
            // A null header yields the JVM default locale on its own.
            locales.add(getDefaultLocale());
        }
        //if no (valid) locale found, use Java default
        if(locales.size() == 0){
            // Reached for a non-null header whose entries were all excluded, including the empty
            // string.
            locales.add(getDefaultLocale());
        }

        // Each language/country pair becomes a java.util.Locale, whose constructor lowercases the
        // language and uppercases the country, so "EN-us" gives "en_US".
        JSONArray localeList = new JSONArray();
        for (Map<String, String> localeMap : locales) {
            String language=localeMap.get("language");
            String country=localeMap.get("country");
            if (language != null) {
                Locale locale = null;
                if (country != null) {
                    locale = new Locale(language, country);
                } else {
                    locale = new Locale(language);
                }
                // Locale.toString joins language and country with an underscore and gives only the
                // language when the country is empty, as can happen with the default locale.
                localeList.add(locale.toString());
            }
        }
        return localeList;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private Map<String, String> getDefaultLocale(){
        // Uses the same "language"/"country" keys as the parsed entries, so getLocales converts
        // both kinds the same way. The country may be the empty string, never null.
        Map<String, String> defaultLocale = new HashMap<String, String>(1);
        Locale locale = Locale.getDefault();
        defaultLocale.put("language", locale.getLanguage());
        defaultLocale.put("country", locale.getCountry());
        return defaultLocale;
    }
}
