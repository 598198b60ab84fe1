package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllStateException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class PatternTypeManager {

    private final static String CLASS_NAME = PatternTypeManager.class
            .getCanonicalName();

    private final static Logger logger = Logger.getLogger(
            CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");

    private final static MessageFormatter msgFormatter = new MessageFormatter(
            "com.ibm.maestro.util.i18n.messages.appmessages");

    private final static String NAME = "name";

    public final static String SHORT_NAME = "shortname";

    public final static String STATUS = "status";

    private final static String VERSION = "version";

    private final static String URL = "url";
    private final static String QUERY_VERSION = "version";
	/**
     * characters in front of query string, including the question mark
     */
    private final static String QUERY = "?";
    /**
     * The status of a pattern type entry, which provides detailed information
     * about the status of the object. For example, status can be "avail" or
     * unavail". For attribute in the pattern type object, the value can be any
     * supported key by the back-end service, which is case sensitive.
     */
    public final static String QUERY_STATUS = "status";

    public final static String STATUS_AVAIL = "avail";

    /**
     * The format of pattern type version
     */
    public final static String VERSION_VR = "vr";

    private final static String RESOURCE_COMPONENTS = "components";
    
    public static String LOCALES_PATH = "/locales/";

    public static String MESSAGES_RESOURCE = "/messages.json";

    /**
     * This is computed once at class initialization from the value MESSAGES_RESOURCE has then. It
     * does not follow later assignments to that public field, so keep the two in step.
     */
    public static int MESSAGES_RESOURCE_LENGTH = MESSAGES_RESOURCE.length();

    private final static String JAVA_LOCALE_SPLITTER = "_";

    /**
     * This maps "shortname/version" to locale-keyed message bundles. It is created at class
     * initialization and is safe for concurrent use.
     */
    private static Map<String, Map<Locale, Map<String, Object>>> patternTypeCache = new ConcurrentHashMap<String, Map<Locale, Map<String, Object>>>();

    /**
     * List all pattern type entries in the system. This function is same as
     * list(versionFormat, null, excluded).
     * 
     * @param versionFormat
     *            The format of version expected, which helps maestro knows which
     *            data should appear in the response.
     * @param excluded
     *            The pattern types you know you don't want, so can be excluded
     *            from the result.
     *            Multiple pattern type shortnames should be separated by comma.
     * @return a list of pattern type entries
     */
    public static List<Map<String, Object>> list(String versionFormat,
            String excluded) {
        // The status filter is null, so entries of every status come back.
        return list(versionFormat, null, excluded);
    }
	/**
     * List all the pattern type entries of a patterntype. For example,  
     * list all the versions of patterntype "websphere-liberty".
     * 
     * @param patternType The patternType used to limit the list, cannot be null. 
     * @param versionFormat
     *            The format of version expected, which helps maestro knows which
     *            data should appear in the response.        
     * @return a list of pattern type entries
     */
    public static List<Map<String, Object>> listPatternType(String patternType, String versionFormat, String status) {
        // Only patternType and versionFormat reach the request. The status and excluded filters
        // are passed as null.
        return list(patternType, versionFormat, null, null);
    }

    /**
     * List all pattern type entries in the system. This function is same as
     * list(null, versionFormat, status, excluded)
     * 
     * @param versionFormat
     *            The format of version expected, which helps maestro knows which
     *            data should appear in the response.
     * @param status
     *            used to filter the result
     * @param excluded
     *            The pattern types you know you don't want, so can be excluded
     *            from the result.
     *            Multiple pattern type shortnames should be separated by comma.
     * @return a list of pattern type entries
     */
    public static List<Map<String, Object>> list(String versionFormat,
            String status, String excluded) {
        return list(null, versionFormat, status, excluded);
    }

    /**
     * List all pattern type entries, which can be filtered by the parameters.
     * The response will return a list of patterntype objects.
     * 
     * @param patternType
     *            The patternType used to limit the list. If not specified, all
     *            patterntypes are listed.
     * @param versionFormat
     *            The format of version expected, which helps maestro knows which
     *            data should appear in the response.
     * @param excluded
     *            The pattern types you know you don't want, so can be excluded
     *            from the result.
     *            Multiple pattern type shortnames should be separated by comma.
     * @param status
     *            used to filter the result
     * @return a list of pattern type entries
     */
    private static List<Map<String, Object>> list(String patternType,
            String versionFormat, String status, String excluded) {

        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);
        List<Map<String, Object>> patterntypes = new ArrayList<>();
        List<Map<String, Object>> tempPatternTypes = null;
        Map<String, String> queryParams = new HashMap<String, String>();
        if (versionFormat != null && !versionFormat.isEmpty()) {
            queryParams.put(QUERY_VERSION, versionFormat);
        }
        if (status != null && !status.isEmpty()) {
            queryParams.put(QUERY_STATUS, status);
        }

        try {
            StringBuilder buffer = new StringBuilder(ConfigUtils.SOLUTIONS_URL);
            if (patternType != null) {
                // The encoded pattern type is appended directly after SOLUTIONS_URL. An encoding
                // failure is reported as a 400 "Invalid Pattern Type".
                buffer.append(InletEncoder.encodePath(patternType));
            }
            // The query string is "" when there are no parameters. Otherwise it is, for example,
            // "?version=vr&status=avail", with the order following the HashMap.
            buffer.append(getQueryString(queryParams));
            String url = buffer.toString(); 
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                tempPatternTypes = (List<Map<String, Object>>) service
                        .getDecodeResult();
                break;
            default:
                // Any status other than 200 becomes a MaestroDefaultException carrying the raw
                // response body.
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } catch (URISyntaxException e) {
            throw new MaestroDefaultException(400,"Invalid Pattern Type");
        } finally {
            service.close();
        }

        Set<String> excludedSet = new HashSet<String>();
        if (excluded != null) {
            // The split is on bare commas with no trimming. "a, b" excludes "a" and " b", not "b".
            String[] excludedParts = excluded.split(",");
            excludedSet = new HashSet<String>(Arrays.asList(excludedParts));
        }

        if (tempPatternTypes != null) {
            for (Map<String, Object> t : tempPatternTypes) {
                String shortName = (String) t.get(SHORT_NAME);
                // Entries without a non-empty shortname or name are dropped from the result,
                // whatever the filters say.
                if (shortName != null && !shortName.isEmpty()) {
                    if (!excludedSet.contains(shortName)) {
                        String name = (String) t.get(NAME);
                        if (name != null && !name.isEmpty()) {
                            Object version = t.get(VERSION);
                            if (version instanceof String) {
                                patterntypes.add(t);
                            } else {
                                // When version is not a String, it is expected to be a list of
                                // per-version maps. Each map is flattened into its own entry
                                // carrying the parent's name and shortname. A null list drops the
                                // parent.
                                List<Map<String, Object>> tempVersions = (List<Map<String, Object>>) t
                                        .get(VERSION);
                                if (tempVersions == null) {
                                    continue;
                                }
                                for (Map<String, Object> tempVersion : tempVersions) {
                                    Map<String, Object> patterntype = new HashMap<String, Object>();

                                    patterntype.put(NAME, name);
                                    patterntype.put(SHORT_NAME, shortName);
                                    // Empty version maps produce no entry. The name and shortname
                                    // put above are discarded with the map.
                                    if (tempVersion.isEmpty()) {
                                        continue;
                                    }
                                    // putAll runs after name and shortname are set, so a version
                                    // map that carries either key overrides the parent's value.
                                    patterntype.putAll(tempVersion);

                                    patterntypes.add(patterntype);
                                }
                            }
                        }
                    }
                }
            }
        }

        return patterntypes;
    }

    /**
     * List the URLs of plugins of a pattern type entry which is available for
     * use in the system.
     * 
     * @param patterntype
     *            short name of a pattern type
     * @param version
     *            version of the pattern type
     * @return a list of plugins. Each element in the list is a string in
     *         pluginID/pluginVersion format.
     */
    public static List<String> getAvailPlugins(String patterntype, String version) {
        Map<String, String> query = new HashMap<String, String>();
        // Only plugins whose status is "avail" are requested.
        query.put(STATUS, STATUS_AVAIL);
        return getPlugins(patterntype, version, query);
    }

    /**
     * List the URLs of plugins of a pattern type entry which can be filtered
     * by state.
     * 
     * @param patternType
     *            short name of a pattern type
     * @param version
     *            version of the pattern type
     * @param query
     * 			  used to filter the result  
     * @return a list of plugins. Each element in the list is a string in
     *         pluginID/pluginVersion format.
     */
    public static List<String> getPlugins(String patternType, String version, Map<String, String> query) {
        List<String> plugins = new ArrayList<String>();

        // A null or empty pattern type or version returns an empty list without contacting the
        // service.
        if (patternType == null || version == null || patternType.isEmpty()
                || version.isEmpty()) {
            return plugins;
        }

        Map<String, String> pluginMaps = null;
        String url = getPluginsURL(patternType, version, query);

        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);
        try {
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                pluginMaps = (Map<String, String>) service.getDecodeResult();
                break;
            // A 404 here is thrown as MaestroResourceNotFoundException, separate from other
            // failures.
            case 404:
                throw new MaestroResourceNotFoundException(
                        service.getResultString());
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        if (pluginMaps != null) {
            for (Map.Entry<String, String> entry : pluginMaps.entrySet()) {
                // Each plugin entry becomes "key/value", which is pluginID/pluginVersion, as in
                // "webapp/2.0". An empty or null 200 body yields an empty list.
                plugins.add(entry.getKey() + "/" + entry.getValue());
            }
        }

        return plugins;
    }
    
    private static String getPluginsURL(String patternType, String version, Map<String, String> query) {
		String url = ConfigUtils.SOLUTIONS_URL + encodePathSegment(patternType)
                + '/' + encodePathSegment(version) + "/plugins";
		
		// A null query adds nothing. An empty map also adds nothing, through getQueryString.
		if (query != null) {
			url += getQueryString(query);
		}
		return url;
	}
    
    /**
     * List the application IDs of applications that are using a pattern
     * version.
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @param appType
     *            app type used to filter the result
     * @return the list of application IDs
     */
    public static List<String> getApplications(String pattterntype,
            String version, String appType) {

        List<String> applications = new ArrayList<String>();
        if ((pattterntype == null) || (version == null)) {
            return applications;
        } else if ((pattterntype.length() == 0) || (version.length() == 0)) {
            return applications;
        }

        String url = ConfigUtils.SOLUTIONS_URL + encodePathSegment(pattterntype)
                + '/' + encodePathSegment(version) + "/applications";
        if (appType != null) {
        	// The service takes the filter as "appType", while callers' query maps use the key
        	// "app_type".
        	url += "?appType=" + encodeQueryValue(appType);
        }
        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);

        try {
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                applications = (List<String>) service.getDecodeResult();
                break;
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        return applications;
    }

    /**
     * List the applications of applications that are using a solution pattern
     * version.
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @param query:
     *            App_type: If this parameter is not specified, it means that all pattern applications of the pattern will be returned
     * @return the list of application details string
     */

    public static List<Map<String, Object>> getApplicationsWithDetails(
            String pattterntype, String version, Map<String, String> query) {

        if ((pattterntype == null) || (version == null)
                || (pattterntype.length() == 0) || (version.length() == 0)) {
            return new ArrayList<Map<String, Object>>();
        }

        // The count value is read before filtering and is applied only at the end, to the filtered
        // list through ListUtil.getSubList.
        String countStr = MapUtil.clearKey(query, "count");
        String appType = null;
        if (query != null) {
        	appType = query.get("app_type");
        }
        List<String> appsOfPattern = getApplications(pattterntype, version, appType);
        List<Map<String, Object>> filteredApps = new ArrayList<Map<String, Object>>();

        for (String appURL : appsOfPattern) {
            // The ID is whatever follows the last '/'. A URL ending in '/' gives an empty ID and
            // is skipped, while a string without '/' is used whole.
            String appId = appURL.substring(appURL.lastIndexOf("/") + 1);
            if ((appId != null) && (appId.length() > 0)) {
                Map<String, Object> appWithDetail = null;
                try {
                    appWithDetail = AppModelManager.get(appId);
                } catch (Exception e) {
                    // An application whose details cannot be fetched is left out of the result
                    // instead of failing the whole call.
                    continue;
                }
                // A missing app_type is filled from the requested appType, or else from the app
                // model's MODELNAME section. This way the later query filter sees a value.
                if (appWithDetail.get("app_type") == null) {
                    if (appType != null) {
                        appWithDetail.put("app_type", appType);
                    } else {
                        Map<String, Object> appmodelJson = AppModelManager.getAppModel(appId);
                        if ((appmodelJson != null) && (appmodelJson.get(Constants.MODELNAME) != null)) {
                            String apptype = (String) ((Map<String, Object>) appmodelJson.get(Constants.MODELNAME)).get("app_type");
                            if (apptype != null) {
                                appWithDetail.put("app_type", apptype);
                            }
                        }
                    }
                }
                // These fields are removed before the query filter runs, so they are never
                // returned.
                appWithDetail.remove("app_storehouse_base_url");
                appWithDetail.remove("app_mgmtserver_url");
                appWithDetail.remove("description");

                // A null query keeps every app. Otherwise an app is kept only when
                // MapUtil.isContainAll accepts it against the whole query, app_type included.
                if (query != null) {
                    if (MapUtil.isContainAll(appWithDetail, query)) {
                        filteredApps.add(appWithDetail);
                    }
                } else {
                    filteredApps.add(appWithDetail);
                }
            }
        }

        List<Map<String, Object>> returnList = ListUtil.getSubList(
                filteredApps, countStr);
        return returnList;
    }

    /**
     * List the deployment IDs of deployments that are deployed from a pattern
     * version.
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @param appType
     *            app type used to filter the result
     * @return the list of deployment IDs
     * 
     */
    public static List<String> getDeployments(String pattterntype,
            String version, String appType) {

        List<String> deployments = new ArrayList<String>();
        if ((pattterntype == null) || (version == null)) {
            return deployments;
        } else if ((pattterntype.length() == 0) || (version.length() == 0)) {
            return deployments;
        }

        String url = ConfigUtils.SOLUTIONS_URL + encodePathSegment(pattterntype)
                + '/' + encodePathSegment(version) + "/deployments";
        if (appType != null) {
        	url += "?appType=" + encodeQueryValue(appType);
        }
        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);

        try {
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                deployments = (List<String>) service.getDecodeResult();
                break;
            // Unlike getApplications and getComponents, a 404 here means "no deployments" and
            // returns an empty list instead of throwing.
            case 404:
                deployments = new ArrayList<String>();
                break;
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        return deployments;
    }

    /**
     * List the deployments of deployments that are deployed from a solution
     * pattern version.
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @param query:
     *            App_type: If this parameter is not specified, it means that all deployments of the pattern will be returned
     * @return the list of deployment details string.
     */

    public static List<Map<String, Object>> getDeploymentsWithDetails(
            String pattterntype, String version, Map<String, String> query) {

        if ((pattterntype == null) || (version == null)
                || (pattterntype.length() == 0) || (version.length() == 0)) {
            return new ArrayList<Map<String, Object>>();
        }

        String countStr = MapUtil.clearKey(query, "count");
        String appType = null;
        if (query != null) {
        	appType = query.get("app_type");
        }
        List<String> deploymentsOfPattern = getDeployments(pattterntype, version, appType);
        List<Map<String, Object>> filteredDeployments = new ArrayList<Map<String, Object>>();

        for (String deploymentURL : deploymentsOfPattern) {
            String depId = deploymentURL
                    .substring(deploymentURL.lastIndexOf("/") + 1);
            if ((depId != null) && (depId.length() > 0)) {
                Map<String, Object> deployment = null;
                try {
                    deployment = DeploymentManager.getDepWithDetails(depId);
                } catch (Exception e) {
                    // A deployment whose details cannot be fetched is skipped. The remaining ones
                    // are still returned.
                    continue;
                }

                if (query != null) {
                    if (MapUtil.isContainAll(deployment, query)) {
                        filteredDeployments.add(deployment);
                    }
                } else {
                    filteredDeployments.add(deployment);
                }
            }
        }

        List<Map<String, Object>> returnList = ListUtil.getSubList(
                filteredDeployments, countStr);
        return returnList;
    }


    /**
     * List the component IDs that are used in a pattern version.
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @return the list of component IDs
     * 
     */
    public static List<String> getComponents(String pattterntype,
            String version) {
        List<String> deployments = new ArrayList<String>();
        if ((pattterntype == null) || (version == null)) {
            return deployments;
        } else if ((pattterntype.length() == 0) || (version.length() == 0)) {
            return deployments;
        }

        String url = ConfigUtils.SOLUTIONS_URL + encodePathSegment(pattterntype)
                + '/' + encodePathSegment(version) + "/" + RESOURCE_COMPONENTS;

        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);
        try {
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                deployments = (List<String>) service.getDecodeResult();
                break;
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        return deployments;
    }

    /**
     * List the components which are used in a solution pattern version
     * 
     * @param pattterntype
     *            the short name of a pattern type
     * @param version
     *            the version of the pattern type
     * @param query: This query is used for filtering the returned entities
     * @return the list of component details string
     */

    public static List<Map<String, Object>> getComponentsWithDetails(
            String pattterntype, String version, Map<String, String> query) {

        if ((pattterntype == null) || (version == null)
                || (pattterntype.length() == 0) || (version.length() == 0)) {
            return new ArrayList<Map<String, Object>>();
        }

        // result filter after get component details with componentManager
        String countStr = MapUtil.clearKey(query, "count");
        List<Map<String, Object>> filteredComponents = new ArrayList<Map<String, Object>>();

        List<String> componentsOfPattern = getComponents(pattterntype, version);
        for (String componentURL : componentsOfPattern) {
            // The component ID is the text after the last '/' of the component URL. Unlike the app
            // and deployment lists, an empty ID is not skipped here.
            String componentId = componentURL.substring(componentURL
                    .lastIndexOf("/") + 1);

            Map<String, Object> component = null;
            try {
                component = ComponentManager.getMetadata(componentId);
            } catch (Exception e) {
                // A component whose metadata cannot be fetched is left out of the result.
                continue;
            }

            // remove component_url from the returned metadata
            component.remove("component_url");

            if (query != null) {
                if (MapUtil.isContainAll(component, query)) {
                    filteredComponents.add(component);
                }
            } else {
                filteredComponents.add(component);
            }
        }

        List<Map<String, Object>> returnList = ListUtil.getSubList(
                filteredComponents, countStr);
        return returnList;
    }

    /**
     * Get the metadata object of a pattern type from the solutions service
     * 
     * @param sid
     *            short name of the pattern type
     * @return the content of metadata file
     */
    private static Map<String, Object> getSolution(String sid) {
        Map<String, Object> decodeResult;
        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);

        try {
            int responseStatus = service.requestService(
                    ConfigUtils.SOLUTIONS_URL + encodePathSegment(sid),
                    Connection.Operation.GET);
            String errMsg;
            switch (responseStatus) {
            case 200:
                decodeResult = (Map<String, Object>) service.getDecodeResult();
                break;
            case 404:
                errMsg = service.getResultString();
                // When the 404 body is empty, a localized "Patterntype.notFound" message naming
                // sid is used instead.
                if (errMsg == null || errMsg.isEmpty()) {
                    errMsg = msgFormatter.getMessage("Patterntype.notFound",
                            new Object[] { sid });
                }
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        return decodeResult;
    }

    /**
     * List the pattern type entries of a shortname
     * 
     * @param shortname
     * @return the list of the pattern type entries
     */

    public static List<Map<String, Object>> getPatterntypesByShortname(
            String shortname) {
        List<Map<String, Object>> decodeResult;
        ServiceConnection service = new ServiceConnection(
                ServerTokenAuthenticationScheme.instance);

        try {
            int responseStatus = service.requestService(
                    ConfigUtils.SOLUTIONS_URL + encodePathSegment(shortname),
                    Connection.Operation.GET);
            switch (responseStatus) {
            case 200:
                decodeResult = (List<Map<String, Object>>) service
                        .getDecodeResult();
                break;
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        return decodeResult;
    }

	/**
     * Get the localized pattern type entries identified by shortname.
     * 
     * The messages.json resource bundles found under the locales folder of
     * each pattern type are used to localize its json properties.
     * 
     * @param shortname
     *            pattern type short name
     * @return the list of the pattern type entries
     * @throws IOException
     * 
     */
    public static List<Map<String, Object>> getLocalizedPatterntypesByShortname(
            String shortname) throws IOException {
    	return localizePatterntypeList(getPatterntypesByShortname(shortname));
    }

    /**
     * Get the localized pattern type entry identified by sid.
     * 
     * The messages.json resource bundles found under the locales folder of
     * the pattern type are used to localize its json properties.
     * 
     * @param sid
     *            pattern type id
     * @return the localized pattern type entry
     * @throws IOException
     * 
     */
    public static Map<String, Object> getLocalizedPatterntype(String sid)
    		throws IOException {
        Map<String, Object> patterntype = getSolution(sid);
        return getLocalizedPatterntype(patterntype);
    }

	/**
     * Delete a pattern type by short name and version
     * 
     * @param name
     *            pattern type short name
     * @param version
     *            pattern type version
     * @return true if deleted, false if not found
     * @throws URISyntaxException 
     */
    public static boolean deletePatterntype(String name, String version) throws URISyntaxException {
        boolean result = false;
        final String METHOD = "deletePatterntype";

        // This connection is created without ServerTokenAuthenticationScheme, unlike the lookup
        // calls in this class.
        ServiceConnection service = new ServiceConnection();

        try {
            // InletEncoder is called directly here, so a bad name or version escapes as the
            // declared URISyntaxException and not as a 400.
            int responseStatus = service.requestService(
                    ConfigUtils.SOLUTIONS_URL
                            + InletEncoder.encodePath(name) + "/"
                            + InletEncoder.encodePath(version),
                    Connection.Operation.DELETE);
            switch (responseStatus) {
            case 200:
                result = true;
                break;
            // A 404 is reported as false and not thrown, so callers can tell "not found" apart
            // from real failures.
            case 404:
                break;
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }
        return result;
    }

    /**
     * Create a pattern type from a compressed pattern type archive
     * 
     * @param compressedFile
     *            pattern type archive
     * @return a map object listing the contents
     * @throws URISyntaxException 
     */
    public static Map<String, Object> createPatterntype(
            InputStream compressedFile) throws URISyntaxException {
        Map<String, Object> result = null;
        final String METHOD = "createPatterntype";

        ServiceConnection service = new ServiceConnection();

        try {
            // The archive is sent as the raw request body with a gzip content type.
            service.setContentType("application/x-gzip");
            service.setRequestBody(compressedFile);

            int responseStatus = service.requestService(
                    ConfigUtils.SOLUTIONS_URL, Connection.Operation.POST);
            switch (responseStatus) {
            case 200:
            // Both 200 and 201 count as success.
            case 201:
                result = (Map<String, Object>) service.getDecodeResult();
                break;
            case 400:
                Map<String, Object> json = (Map<String, Object>) service
                        .getDecodeResult();
                // The error text prefers the "cause" field and falls back to "message". Both may
                // be absent, giving a null message.
                String message = (String) json.get("cause");
                if (message == null) {
                    message = (String) json.get("message");
                }
                throw new MaestroDefaultException(400, message);
            case 409:
                // A 409 means the pattern type already exists. The message argument is left empty.
                throw new MaestroIllStateException(
                        msgFormatter.getMessage("Patterntype.exist",
                                new Object[] { "" }));
            default:
                throw new MaestroDefaultException(responseStatus,
                        service.getResultString());
            }
        } finally {
            service.close();
        }

        // The created entity URLs are replaced by their fetched contents, one GET each, while file
        // URLs are kept as they are. Empty or missing lists are left out of the returned map. A
        // failing fetch throws even though the archive has already been accepted.
        if (result != null) {
        	/* Convert information of plugins, patterntypes into detail info
        	 * Keep referencing on files.
        	 */
            Map<String, Object> entityResult = new HashMap<String, Object>();
            List<String> patternTypeUrls = (List<String>) result.get("patterntypes");
            if (patternTypeUrls != null && !patternTypeUrls.isEmpty()) {
            	List<Map<String, Object>> patternTypes = new ArrayList<Map<String, Object>>();
            	for (String patternTypeUrl: patternTypeUrls) {
            		patternTypes.add(getEntity(patternTypeUrl));
            	}
            	entityResult.put("patterntypes", patternTypes);
            }
            
            List<String> pluginUrls = (List<String>) result.get("plugins");
            if (pluginUrls != null && !pluginUrls.isEmpty()) {
            	List<Map<String, Object>> plugins = new ArrayList<Map<String, Object>>();
            	for (String pluginUrl: pluginUrls) {
            		plugins.add(getEntity(pluginUrl));
            	}
            	entityResult.put("plugins", plugins);
            }
            
            List<String> fileUrls = (List<String>) result.get("files");
            if (fileUrls != null && !fileUrls.isEmpty()) {
            	entityResult.put("files", fileUrls);
            }
            result = entityResult;
        }
        return result;
    }

    private static Map<String, Object> getEntity(String url) {
    	Map<String, Object> decodeResult;
    	
    	ServiceConnection service = new ServiceConnection();
    	try {
    		// The URL is used exactly as the service returned it, with no added encoding or
    		// prefix.
    		int responseStatus = service.requestService(url, Connection.Operation.GET);
    		switch (responseStatus) {
    		case 200:
    			decodeResult = (Map<String, Object>) service.getDecodeResult();
    			break;
    		default:
    			throw new MaestroDefaultException(responseStatus,
    					service.getResultString());
    		}
    	} finally {
    		service.close();
    	}
    	return decodeResult;
    }

    private static Map<Locale, Map<String, Object>> getResourceBundles(
            Map<String, Object> patterntype) {
        final String METHOD = "getResourceBundles";
        String name = (String) patterntype.get(SHORT_NAME);
        String version = (String) patterntype.get(VERSION);

        // The cache key is "shortname/version", for example "webapp/1.0". A missing field shows up
        // as "null" in the key.
        String patternTypeKey = name + "/" + version;
        Map<Locale, Map<String, Object>> resourceBundles = patternTypeCache
                .get(patternTypeKey);
        if (resourceBundles != null) {
            return resourceBundles;
        }

        resourceBundles = new HashMap<Locale, Map<String, Object>>();
        String patterntypeURL = (String) patterntype.get(URL);
        // With no url there is nothing to read. null is returned and nothing is cached, so the
        // next call tries again.
        if (patterntypeURL == null) {
            return null;      
        }

        // The trailing slash is dropped so that appending "/locales/" does not produce "//" and
        // the startsWith check below matches.
        if (patterntypeURL.endsWith("/")) {
            patterntypeURL = patterntypeURL.substring(0, patterntypeURL.length()-1);
        }
        String localesURL = patterntypeURL + LOCALES_PATH;
        // n is the length of patterntypeURL + "/locales/", so resource.substring(n) is the part
        // after the locales folder. For example, ".../locales/fr/messages.json" gives
        // "fr/messages.json".
        int n = localesURL.length();
        try {
            List<String> resources = StorehouseManager.getAllResources(localesURL);
            for (String resource : resources) {
                if (resource.endsWith(MESSAGES_RESOURCE)) {                   
                    String localeString = resource.substring(n, resource.length());
                    int m = localeString.length();
                    Locale locale = null;
                    // MESSAGES_RESOURCE_LENGTH counts the leading slash of "/messages.json" (14).
                    // A bare "messages.json" (13) means the file sits directly in the locales
                    // folder and becomes the Locale.ROOT bundle.
                    if (m == MESSAGES_RESOURCE_LENGTH - 1) {
                        locale = Locale.ROOT;
                    } else {
                        // This strips "/messages.json" from the end. For example,
                        // "zh_TW/messages.json" (19) becomes substring(0, 5), which is "zh_TW".
                        localeString = localeString.substring(0, 
                                m - MESSAGES_RESOURCE_LENGTH);
                        // Only one folder level is accepted. A path like "a/b/messages.json" is
                        // logged and skipped, so no bundle is stored for it.
                        if (localeString.indexOf("/") >= 0) {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, 
                                    "Patterntype.unsupportLocale", 
                                    new Object[] {name + version, resource });
                            continue;
                        }
                        // Folder names are split on "_" into language and optional country: "fr"
                        // gives Locale("fr") and "zh_TW" gives Locale("zh", "TW"). Three or more
                        // parts, as in "zh_Hant_TW", are logged and skipped.
                        String[] localeNames = localeString.split(JAVA_LOCALE_SPLITTER);
                        if (localeNames.length == 1) {
                            locale = new Locale(localeNames[0]);
                        } else if (localeNames.length == 2) {
                            locale = new Locale(localeNames[0], localeNames[1]);
                        } else {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, 
                                    "Patterntype.unsupportLocale", 
                                    new Object[] {name + version, resource });
                            continue;
                        }
                    }
           
                    try {
                        Object object = null;
                        // The bundle is fetched only when the resource lies under this pattern
                        // type's own URL. Other entries in the listing are silently ignored.
                        if (resource.startsWith(patterntypeURL)) {
                            object = getJsonData(resource);
                            // A bundle must decode to a JSON object. Any other value, or a failed
                            // fetch or decode, is logged as a warning, and the remaining bundles
                            // are still read.
                            if (object instanceof Map) {
                            	resourceBundles.put(locale, (Map<String, Object>)object);
                            } else {
                                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
                                        "Patterntype.invalidResouceBundle",
                                        new Object[] { name, resource });
                            }                        
                        }
                    } catch (Exception e) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
                                "Patterntype.invalidResouceBundle",
                                new Object[] { name, resource }, e);
                    }
                }
            }
        } catch (MaestroResourceNotFoundException ignored) {
            
        }


        // The map is cached even when empty, so later calls for the same shortname/version do not
        // query the storehouse again. Nothing in this class removes or refreshes entries.
        patternTypeCache.put(patternTypeKey, resourceBundles);

        return resourceBundles;
    }

    private static <T> T getJsonData(String url) throws FileNotFoundException,
            IOException {
        T jsonValue = StorehouseManager.<T> getDecodeResult(url);
        return jsonValue;
    }
    
    private static Map<String, Object> getLocalizedPatterntype(Map<String, Object> patterntype)
    		throws IOException {
    	
    	String name = (String)patterntype.get(SHORT_NAME);
    	String version = (String) patterntype.get(VERSION);
        Map<Locale, Map<String, Object>> resourceBundles = getResourceBundles(patterntype);
		// The data is keyed "shortname/version", matching the bundle cache key. resourceBundles is
		// null when the entry has no url.
		PatterntypeData data = new PatterntypeData(name + "/" + version, patterntype, resourceBundles);
		data.localizePatterndata();
    	return data.getPatterntypeData();
    }

    private static List<Map<String, Object>> localizePatterntypeList(List<Map<String, Object>> patterntypeList)
    		throws IOException {
		List<Map<String, Object>> localizedList = new ArrayList<Map<String, Object>>();
		// Entries are localized one at a time in order. The first IOException stops the whole
		// list.
		for (Map<String, Object> patterntype : patterntypeList) {
			localizedList.add(getLocalizedPatterntype(patterntype));
		}
		return localizedList;
    }

    /* Localized version of list(). */
    public static List<Map<String, Object>> getLocalizedPatterntypeList(String versionFormat, 
            String status, String excluded) throws IOException {
    	List<Map<String, Object>> pattertypes = PatternTypeManager.list(versionFormat, status, excluded);
        return localizePatterntypeList(pattertypes);
    }

    private static String getQueryString(Map<String, String> query) {
        // Both null and empty maps give "", so callers can append the result unconditionally.
        if (query == null || query.isEmpty())
        	return "";

        boolean first = true;
        StringBuilder url = new StringBuilder(QUERY);
        for (Map.Entry<String, String> entry : query.entrySet()) {
        	String key = entry.getKey();
        	// Null or empty keys are skipped. The first written pair gets no leading '&', even if
        	// skipped keys came before it.
        	if (key == null || key.isEmpty()) {
        		continue;
        	}
            if (first) {
                first = false;
            } else {
                url.append('&');
            }
            url.append(encodeQueryValue(key));
            url.append('=');
            // A null value is sent as the text "null" because of String.valueOf. Keys and values
            // are form-encoded, so a space becomes '+'.
            url.append(encodeQueryValue(String.valueOf(entry.getValue())));
        }
        return url.toString();
    }

    private static String encodePathSegment(String value) {
        try {
            return InletEncoder.encodePath(value);
        } catch (URISyntaxException e) {
            // This turns InletEncoder's checked URISyntaxException into the same 400 that list()
            // reports, so URL builders need no throws clause.
            throw new MaestroDefaultException(400, "Invalid Pattern Type");
        }
    }

    private static String encodeQueryValue(String value) {
        try {
            // Every Java platform must support UTF-8, so this catch is only a formality.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
