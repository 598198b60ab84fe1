/*
 * Wraps REST calls to a profile service and a user service and turns their HTTP status codes into
 * return values or exceptions. Each request method takes a ServiceConnection from ConnectionHelper
 * (the plain or the admin one), sends a single request, decodes the body on success and closes the
 * connection in a finally block. A 404 usually becomes MaestroResourceNotFoundException, and any
 * unlisted status goes through handleUnexpectedError, which always throws. Two static maps are
 * shared state: cbadminUserInfo, loaded once when the class initializes, and cachedAdminInfo,
 * which getUserInfo fills lazily for "u-0" lookups on kernel-service requests.
 */
package com.ibm.maestro.ui.user.rest;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.user.util.ConnectionHelper;
import com.ibm.maestro.ui.user.util.FilterUtils;
import com.ibm.maestro.ui.user.util.PrincipalsCache;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.JsonUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.ConfigUtils;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection.Operation;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class UserProfileManager {
    
    private static final String USER = "user";
    /**
     * Key passed to FilterUtils in listUsers with the value 0L.
     */
    public static String IS_INTERNAL = "isinternal";
    private static final String USERID = "userid";
    private static final String UUID = "uuid";
    private static final String PATH = "path";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String CURRENT_STATUS = "currentstatus";
    private static final String STATUS = "status";
    private static final String CLASS_NAME = UserProfileManager.class.getCanonicalName();
    /**
     * Logger and msgFormatter share one resource bundle, so keys such as "User.NotFound" resolve
     * for both log lines and exception text.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter(
            "com.ibm.maestro.ui.user.i18n.messages.usermessages");
    
    /**
     * The "cbadmin" record from the user service, with its nested user map's status fields
     * overwritten; null if the lookup failed at class load.
     */
    public static Map<String, Object> cbadminUserInfo = null;
    
    static {
        // Runs once when the class loads, and every exception is swallowed, so an unreachable user
        // service cannot make the class fail to initialize.
        try {
            cbadminUserInfo = _getUserInfoByName("cbadmin");
            Map<String, Object> user = (Map<String, Object>)cbadminUserInfo.get(USER);
            if (user != null) {
                // Writes fixed codes into the nested map in place; if the response has no "user"
                // entry, the map is kept unchanged.
                user.put(CURRENT_STATUS, "RM01061");
                user.put("currentmessage", "RM02011");
            }
        } catch(Exception ex) {
            // cbadmin info stays unset when the lookup fails
        }
        // A static block may assign a field declared further down as long as it does not read it;
        // the declaration below has no initializer, so this null stays until getUserInfo fills it.
        cachedAdminInfo = null;
    }
    
    /**
     * Filled by the first kernel-service "u-0" lookup and never reset in this class, so later
     * changes to that user are not seen through that path.
     */
    private static Map<String, Object> cachedAdminInfo;

    /**
     * Sends a GET to the bare profile URL on the plain connection, so the user is not in the URL;
     * the remote user name serves only for logging and the 404 message.
     */
    public static Map<String, Object> getCurrentProfile() throws MaestroResourceNotFoundException {
        String METHOD_NAME = "getCurrentProfile";
        String url = ConfigUtils.PROFILE_SERVICE_URL;
        ServiceConnection conn = ConnectionHelper.instance.getConnection();
        String userName = (String) GlobalContext.zget("/request/subject/remoteUser", null);
        if (null == userName) {
            // An empty string keeps the log and message arguments non-null when the request has no
            // authenticated subject.
            userName = "";
        }
        try {
            int responseStatus = conn.requestService(url, Operation.GET);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Retrieved", userName);
                return result;
            case 404:
                String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{userName});
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "User.NotFound", userName);
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        // Reached only if handleUnexpectedError returned, which it never does; the compiler still
        // needs a return here.
        return null;
    }

    /**
     * Posts the whole map to the profile service on the admin connection and returns the id taken
     * from the "path" in the 201 response. A 409 becomes MaestroIllArgumentException.
     */
    public static String createUser(Map<String, Object> newUser) {
        String METHOD_NAME = "createUser";
        Map<String, String> userMap = (Map<String, String>) newUser.get(USER);
        // The "ID" key (upper case) is read only for logging; if newUser has no "user" map, this
        // line throws NullPointerException before any request is sent.
        String username = userMap.get("ID");
        String url = ConfigUtils.PROFILE_SERVICE_URL;
        ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
        try {
            conn.setContentType("application/json");
            conn.setRequestBody(newUser);
            int responseStatus = conn.requestService(url, Operation.POST);
            switch (responseStatus) {
            case 201: // CREATED_SUCCESSFULLY:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Created", username);
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
                String path = (String) result.get(PATH);
                // Keeps the text after the last slash, e.g. path "/users/u-42" gives "u-42"; a
                // path without a slash gives lastIndexOf -1, so the whole string is returned.
                String uuid = path.substring(path.lastIndexOf("/") + 1, path.length());
                return uuid;
            case 409: // USERNAME_ALREADY_EXISTS:
                String errMsg = msgFormatter.getMessage("User.AlreadyExists", new Object[]{username});
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.AlreadyExists", username);
                throw new MaestroIllArgumentException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        // Reached only if handleUnexpectedError returned, which it never does.
        return null;
    }

    /**
     * Sends a PUT of the whole map to the bare profile URL on the plain connection. It returns
     * true on 200 and throws on any other status, so false is never actually returned.
     */
    public static boolean updateUser(Map<String, Object> user) throws MaestroResourceNotFoundException {
        String METHOD_NAME = "updateUser";
        String url = ConfigUtils.PROFILE_SERVICE_URL;
        Map<String, String> userMap = (Map<String, String>) user.get(USER);
        if (userMap == null) {
            // Checked before a connection is opened, so a bad request costs no service call.
            throw new MaestroIllArgumentException("Invalid request");
        }
        String username = userMap.get("ID");
        ServiceConnection conn = ConnectionHelper.instance.getConnection();
        try {
            conn.setContentType("application/json");
            conn.setRequestBody(user);
            int responseStatus = conn.requestService(url, Operation.PUT);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Updated", username);
                // Drops the cached principal under the "ID" value so the next lookup sees the
                // updated profile.
                PrincipalsCache.getInstance().removeEntry(username);
                return true;
            case 404: // NOT_FOUND:
                String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{username});
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound", username);
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        return false;
    }

    /**
     * Deletes the profile at the encoded user URL with "?removeuser=true" appended. It returns
     * true on 200, and a 404 throws without naming the user.
     */
    public static boolean remove(String userId) throws MaestroResourceNotFoundException {
        String METHOD_NAME = "remove";
        ServiceConnection conn = ConnectionHelper.instance.getConnection();
        try {
            String removeUserURL = getUserProfileURL(userId) + "?removeuser=true";
            int responseStatus = conn.requestService(removeUserURL, Operation.DELETE);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Deleted");
                return true;
            case 404: // NOT_FOUND:
                String errMsg = msgFormatter.getMessage("User.NotFound");
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound");
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } catch (URISyntaxException e) {
            // A failure to encode the id is reported as status 400 through the shared handler;
            // that throws, so the following return is not reached, and finally still closes the
            // connection.
            handleUnexpectedError(METHOD_NAME, 400);
            return false;
        } finally {
            conn.close();
        }
        return false;
    }

    /**
     * Sends a HEAD request on the admin connection and maps 200 to true and 404 to false; any
     * other status, or an id that cannot be encoded, throws MaestroDefaultException.
     */
    public static boolean userExists(String userId) throws UnsupportedEncodingException {
        String METHOD_NAME = "userExists";
        ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
        try {
            String userExistsURL = getUserProfileURL(userId);
            int responseStatus = conn.requestService(userExistsURL, Operation.HEAD);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.AlreadyExists", userId);
                return true;
            case 404: // NOT_FOUND:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.NotFound", userId);
                return false;
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } catch (URISyntaxException e) {
            handleUnexpectedError(METHOD_NAME, 400);
            return false;
        } finally {
            conn.close();
        }
        return false;
    }

    private static String getUserProfileURL(String userId) throws URISyntaxException {
        // No separator is added here, so any slash between base and id must already end
        // PROFILE_SERVICE_URL.
        String url = ConfigUtils.PROFILE_SERVICE_URL + InletEncoder.encodePath(userId);
        return url;
    }

    /**
     * Fetches the unsorted full list, filters it with isinternal 0L, then projects each remaining
     * entry to userid, uuid and the name from its nested "user" map. An entry without that map
     * throws NullPointerException.
     */
    public static List<Map<String, Object>> listUsers() throws URISyntaxException {
        List<Map<String, Object>> userInfoList = UserProfileManager.getUserInfoList(null);
        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put(IS_INTERNAL, 0L);
        // The return value of applyFilter is ignored, so the loop walks userInfoList as
        // FilterUtils leaves it.
        FilterUtils.applyFilter(userInfoList, filters);

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Object> profile = null;
        for (Map<String, Object> info : userInfoList) {
            Map<String, Object> user = new HashMap<String, Object>();
            user.put(USERID, info.get(USERID));
            user.put(UUID, info.get(UUID));
            // A fresh map per entry keeps the returned list free of the other fields of the
            // service's records.
            profile = (Map<String, Object>) info.get(USER);
            user.put(NAME, profile.get(NAME));
            result.add(user);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getUserInfoList() throws URISyntaxException {
        return getUserInfoList(null);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getUserInfoList(String order) throws URISyntaxException {
        String METHOD_NAME = "getUserInfoList";
        // Drops the last character of USER_SERVICE_URL so matrix parameters attach to the path,
        // e.g. "/svc/users/" becomes "/svc/users;limit=0".
        String baseUrl = ConfigUtils.USER_SERVICE_URL.substring(0, ConfigUtils.USER_SERVICE_URL.length() - 1);
        String url = baseUrl + ";limit=0";

        // Only "name", "id" and "currentstatus" add a sort; other values, including null, are
        // ignored without error. "currentstatus" is sent as "status", giving ";sortBy=status".
        if ((null != order) && ((NAME.equals(order)) || (ID.equals(order)) || (CURRENT_STATUS.equals(order)))) {
            if (CURRENT_STATUS.equals(order)) {
                order = STATUS;
            }
            url += ";sortBy=" + InletEncoder.encodePath(order);
        }

        ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
        try {
            int responseStatus = conn.requestService(url, Operation.GET);
            switch (responseStatus) {
            case 200: // SUCCESSFUL_OPERATION:
                // The decoded body must be an ArrayList, or this cast throws ClassCastException.
                return (ArrayList<Map<String, Object>>) conn.getDecodeResult();
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        return null;
    }

    /**
     * Always throws MaestroDefaultException carrying the status; the callers' trailing returns
     * exist only because this method is declared void.
     */
    private static void handleUnexpectedError(String methodName, int status) {
        String errMsg = msgFormatter.getMessage("User.UnknownError", new Object[]{Integer.valueOf(status)});
        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, errMsg);
        throw new MaestroDefaultException(status, errMsg);
    }

    /**
     * Collects the uuid of every user in the order the service returned them; internal users are
     * not filtered out here, unlike listUsers.
     */
    public static List<String> getUserList() throws URISyntaxException {
        List<String> userList = new ArrayList<String>();
        List<Map<String, Object>> userInfoList = getUserInfoList();
        for (Map<String, Object> info : userInfoList) {
            userList.add((String) info.get(UUID));
        }
        return userList;
    }
    
    public static boolean isFromKernelService() {
        // A missing "/request/fromKS" value counts as false.
        return (Boolean)GlobalContext.zget("/request/fromKS", Boolean.valueOf(false));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> _getUserInfo(String userId) throws URISyntaxException {
        String METHOD_NAME = "_getUserInfo";
        String url = ConfigUtils.USER_SERVICE_URL + InletEncoder.encodePath(userId);
        ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
        try {
            int responseStatus = conn.requestService(url, Operation.GET);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Retrieved", userId);
                return result;
            case 404: // NOT_FOUND:
                String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{userId});
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound", userId);
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        return null;
    }

    /**
     * Rejects null or empty ids before any call is made. For "u-0" on a kernel-service request it
     * serves the cached record, fetching it on first use; if that fetch throws, the cache stays
     * null and the next call tries again.
     */
    public static Map<String, Object> getUserInfo(String userId) throws URISyntaxException {
        if (userId == null || "".equals(userId)) {
            throw new MaestroIllArgumentException(msgFormatter.getMessage("Illegal.User.ID", new Object[]{userId}));
        }
        if ("u-0".equals(userId) && isFromKernelService()) {
            if (cachedAdminInfo == null) {
                cachedAdminInfo = _getUserInfo(userId);
            }
            // Hands out a JsonUtil clone rather than the cached map itself.
            return (Map<String, Object>) JsonUtil.clone(cachedAdminInfo);
        } else {
            return _getUserInfo(userId);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static Map<String, Object> _getUserInfoByName(String userName) throws URISyntaxException {
        String METHOD_NAME = "_getUserInfoByName";
        String url = ConfigUtils.USER_SERVICE_URL + "name/" + InletEncoder.encodePath(userName);
        ServiceConnection conn = ConnectionHelper.instance.getAdminConnection();
        try {
            int responseStatus = conn.requestService(url, Operation.GET);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                Map<String, Object> result = (Map<String, Object>) conn.getDecodeResult();
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Retrieved", userName);
                return result;
            case 404: // NOT_FOUND:
                String errMsg = msgFormatter.getMessage("User.NotFound");
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound");
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
        return null;
    }
    
    public static Map<String, Object> getUserInfoByName(String userName) throws URISyntaxException {
        if (userName == null || "".equals(userName)) {
            // Reuses the "Illegal.User.ID" message for an empty or null name.
            throw new MaestroIllArgumentException(msgFormatter.getMessage("Illegal.User.ID", new Object[]{userName}));
        }
        return _getUserInfoByName(userName);
    }

    /**
     * Requires a top-level "uuid" and sends a PUT of the whole map to the user-service URL for
     * that id on the plain connection. Success just returns, and unlike updateUser it evicts
     * nothing from PrincipalsCache or cachedAdminInfo.
     */
    public static void updateUserInfo(Map<String, Object> user) throws URISyntaxException {
        String METHOD_NAME = "updateUserInfo";
        String uuid = (String) user.get(UUID);
        if (uuid == null) {
            throw new MaestroIllArgumentException(msgFormatter.getMessage("No.User.UUID"));
        }
        String url = ConfigUtils.USER_SERVICE_URL + InletEncoder.encodePath(uuid);
        ServiceConnection conn = ConnectionHelper.instance.getConnection();
        try {
            conn.setContentType("application/json");
            conn.setRequestBody(user);
            int responseStatus = conn.requestService(url, Operation.PUT);
            switch (responseStatus) {
            case 200:// SUCCESSFUL_OPERATION:
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "User.Profile.Updated", uuid);
                // The break leaves the switch so finally closes the connection and the method
                // returns normally.
                break;
            case 404: // NOT_FOUND:
                String errMsg = msgFormatter.getMessage("User.NotFound", new Object[]{uuid});
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "User.NotFound", uuid);
                throw new MaestroResourceNotFoundException(errMsg);
            default:
                handleUnexpectedError(METHOD_NAME, responseStatus);
            }
        } finally {
            conn.close();
        }
    }
}
