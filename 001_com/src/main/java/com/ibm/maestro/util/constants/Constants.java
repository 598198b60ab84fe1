/*
 * Gathers the program's shared constants: configuration and request context paths, REST and JSON
 * field names for applications, deployments, plugins and tokens, content types, file names,
 * resource bundle base names, and the initial system user and group. Most fields are String or
 * primitive literals, which Java copies into every class that reads them, so changing one means
 * recompiling those classes. Two members run code: TOKEN_COOKIE_MAXAGE is read through
 * GlobalContext.zget once while the class initializes, and getDefaultApplicationName asks
 * UtilMessages for a message on each call. A failure in that initializer would surface as
 * ExceptionInInitializerError and leave the whole class unusable.
 */
package com.ibm.maestro.util.constants;

import com.ibm.maestro.util.i18n.UtilMessages;

import zero.core.context.GlobalContext;

public class Constants {

    /**
     * Paths under /config have the same slash-separated form as the key TOKEN_COOKIE_MAXAGE passes
     * to GlobalContext.zget; only the path is stored here, and nothing is read for these in this
     * class.
     */
    public static final String KERNELSERVICE_URL_CONFIG = "/config/kernelservice/url";
    public static final String HSLT_ENDPOINT_CONFIG = "/config/hslt/url";
    public static final String HSLT_ENABLE_CONFIG = "/config/hslt/enable";
    public static final String HIDE_MENU_CONFIG = "/config/deploymentInlet/hideMenu";
    public static final String AGENT_TOKEN_COOKIE_URI = "/user/agenttoken";
    public static final String DEPLOYMENT_SIGNER_KEY_URI = "/tmp/deploymentSignerKey";
    public static final String DEVCLOUD_URL_CONFIG = "/config/devcloud/url";
    public static final String KICKS_URL_CONFIG = "/config/kicks/registration/url";

    public static final String AS_TRANSFORM_PATH = "/transform";

    public static final String SH_APPJSON_URL = "/appmodel.json"; //content url
    public static final String SH_COLLECTION_JSON_URL = "/collection.json"; //collection url
    public static final String SH_APPLAYOUT_URL = "/appmodel_layout.json"; //applayout url
    public static final String SH_META_PREFIX = "?meta"; //query parameters of storehouse rest
    public static final String SH_TEMP_PATH = "/temp";
    public static final String SH_ARTIFACT_PATH = "/artifacts";
    /**
     * Same word as SH_ARTIFACT_PATH but without the leading slash: appending SH_ARTIFACT_PATH to
     * base gives base/artifacts, while appending this one gives baseartifacts unless a SLASH is
     * added.
     */
    public static final String ARTIFACT_PREFIX = "artifacts";

    //App json
    public static final String APPMODEL_CREATOR = "Creator";
    public static final String APPMODEL_TYPE = "app_type";
    public static final String APPMODEL_TEMPLATE = "template";
    public static final String APPMODEL_APPLICATION = "application";
    public static final String APP_COUNT = "count";

    //rest url
    public static final String AS_APPID = "app_id";
    public static final String AS_APP_MODEL = "app_model";
    public static final String AS_SH_URL = "app_storehouse_base_url";
    public static final String AS_AS_URL = "app_mgmtserver_url";
    public static final String AS_CREATE_APPNAME = "app_name";
    /**
     * The model's name key is name, whereas the REST key AS_CREATE_APPNAME is app_name; the two
     * are not interchangeable.
     */
    public static final String APPNAME_IN_MODEL = "name";
    public static final String AS_DEL_RESULT = "success";
    public static final String AS_LIST_APPS = "applications";
    public static final String AS_DESP = "description";

    public static final String AS_GET_DEPLOYMENTS = "deployments";
    public static final String AS_DEPLOYMENT_URL = "deployment_url";
    public static final String AS_DEPLOYMENT_OPERATION = "operation";
    public static final String AS_DEPLOYMENTID = "deployment_id";
    public static final String AS_DEPLOYMENT_INSTANCES = "instances";
    public static final String AS_DEPLOYMENT_DESIRED = "desired";
    public static final String AS_DEPLOYMENT_ACTUAL = "actual";
    public static final String AS_DEPLOYMENT_STATUS = "status";
    public static final String AS_DEPLOYMENT_DETAILEDSTATUS = "detailedStatus";
    
    //operation
    public static final String AS_DEPLOYMENT_STOP = "stop";
    public static final String AS_DEPLOYMENT_TIMEOUT = "timeout";
    /**
     * 300 seconds is five minutes. It is held as a long, so multiplying by 1000 for milliseconds
     * gives 300000 in long arithmetic.
     */
    public static final long DEPLOYMENT_TIMEOUT_VALUE = 300l; //second
    public static final long DEPLOYMENT_TIMEOUT_IMMEDIATE = -1l;
    
    public static final String COMPONENET_TYPE_FILE = "file";

    public static final String SH_UPDATE_RESULT = "value"; //storehouse update result
    /**
     * SH_UPDATE_URL, SH_META_NAME, SH_LIST_NAME and SH_ARTIFACT_NAME all hold name, and
     * SH_UPDATE_RESULT and SH_META_VALUE both hold value; each is a separate field, so changing
     * one leaves the others as they are.
     */
    public static final String SH_UPDATE_URL = "name";
    public static final String SH_META_NAME = "name";
    public static final String SH_META_VALUE = "value";
    public static final String SH_LIST_PATH = "path";
    public static final String SH_LIST_NAME = "name";
    public static final String SH_ARTIFACT_NAME = "name";
    public static final String SH_CLONE_SOURCE = "source";
    public static final String SH_EXISTS = "Exists";
    public static final String SH_COMMAND = "StorehouseCommand";
    public static final String SH_COMMAND_CLONE = "clone";
    public static final String SH_RECURSIVE_LIST = "recursiveList";

    public static final String SH_METADATA_ACCESSRIGHT = "AccessRights";
    public static final String SH_METADATA_COLLECTION = "Collection";

    public static final int SH_MAX_FETCHCOUNT = 500; //storehouse max query.
    public static final String SH_FETCHCOUNT = "StorehouseFetchCount"; //storehouse query count flag
    public static final String SH_APPMGMT_CURSOR = "AppMgmtCursor"; //storehouse query cursor flag

    /**
     * Begins with a slash, so it can be appended straight to a plugin directory path: plugin plus
     * this gives plugin/appmodel/metadata.json. PLUGIN_CONFIG_FILE and
     * PLUGIN_CONFIG_FILE_OVERRIDES have no leading slash and need one added.
     */
    public static final String PLUGIN_METADATA_FILE = "/appmodel/metadata.json";
    public static final String PLUGIN_CONFIG_FILE = "config.json";
    public static final String PLUGIN_CONFIG_FILE_OVERRIDES = "config_overrides.json";
    /**
     * Has slashes at both ends, so a name appended to it needs no separator: /parts/ plus a.tgz
     * gives /parts/a.tgz.
     */
    public static final String PLUGIN_PARTS_PATH = "/parts/";
    public static final String PLUGIN_ARTIFACTS = "artifacts";
    public static final String PLUGIN_NAME = "name";
    public static final String PLUGIN_CACHE_PATH = "/plugins/";
    public static final String PLUGIN_IMAGE = "image";
    public static final String PLUGIN_THUMBNAIL = "thumbnail";
    public static final String PLUGIN_HELPFILE = "helpFile";

    public static final String PLUGIN_TWEAKABLE_METADATA_FILE = "/appmodel/tweak.json";
    public static final String PLUGIN_MONITORING_UI_FILE = "/monitoring_ui.json";
    public static final String PLUGIN_OPERATION_METADATA_FILE = "/appmodel/operation.json";
    public static final String PLUGIN_ENABLED = "enabled";
    public static final String PLUGIN_STATUS = "status";
    public static final String PLUGIN_PATTERN_TYPE_PACKAGE = "patternTypePackage";
    
    public static final String DEPLOYMENT_DETAILED_VM = "vm";
    public static final String DEPLOYMENT_DETAILED_STATUS = "status";

    public static final int BUFFER_SIZE = 1024;
    public static final String SLASH = "/";
    public static final String ENCODE = "UTF-8";
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";

    public static final String TEMP_PATH = "maestro_cache";
    public static final String CONTENT_JSON = "application/json";
    public static final String CONTENT_OCTET = "application/octet-stream";
    public static final String CONTENT_PLAIN = "text/plain";
    public static final String CONTENT_XML = "text/xml";
    public static final String CONTENT_MULTIPART = "multipart/form-data";
    public static final String CONTENT_ZIP = "application/zip";
    public static final String CONTENT_GZIP = "application/x-gzip";
    public static final String CONTENT_TGZ = "application/x-compressed";
    /**
     * Typed as CharSequence, not String, so it is not a compile-time constant. It suits calls such
     * as String.contains but not methods that require a String.
     */
    public static final CharSequence CONTENT_BINARY = "application/binary";

    public static final String REQUEST_INPUT = "/request/input";
    /**
     * Declared as Object although each holds a string, so these are not compile-time constants and
     * must be cast or converted with toString where a String is required; the same holds for the
     * MUL_PART_FILE_ keys below.
     */
    public static final Object MODELNAME = "model";
    public static final Object USER = "user";
    public static final Object ID = "ID";
    public static final String OWNER = "owner";
    public static final String PATH_OF_CONTENTTYPE = "/request/headers/in/Content-Type";
    public static final String CONTENTTYPE = "contentType";
    public static final String MUL_PART_FILE = "/request/files";
    public static final Object MUL_PART_FILE_APP = "appmodel";
    public static final Object MUL_PART_ZIP_FILE_APP = "appzip";
    public static final Object MUL_PART_FILE_PATH = "path";
    public static final Object MUL_PART_FILE_ARTIFACT = "artifacts";
    public static final Object MUL_PART_FILE_NAME = "filename";

    /**
     * JSON_FORMAT and APPMODEL_FILE_NAME hold the same file name, and SH_APPJSON_URL is that name
     * with a leading slash. The three are independent, so a new file name must be set in each; the
     * layout file names repeat the same way.
     */
    public static final String JSON_FORMAT = "appmodel.json";
    public static final String JSON_TOOLING_FORMAT = "appmodel_layout.json";
    public static final String JSON_TOOLING_ID = "tooling";
    public static final String ARTIFACT_DOWNLOAD_DIR = "artifacts";
    public static final String APPMODEL_FILE_NAME = "appmodel.json";
    public static final String APPMODELLAYOUT_FILE_NAME = "appmodel_layout.json";
    /**
     * If passed to File.createTempFile, this prefix meets that method's three-character minimum;
     * TEMP_ZIP_FILE_SUFFIX and ZIP_FILE_SUFFIX both hold .zip.
     */
    public static final String TEMP_ZIP_FILE_PREFIX = "maestro";
    public static final String TEMP_ZIP_FILE_SUFFIX = ".zip";
    public static final String ZIP_FILE_SUFFIX = ".zip";

    public static final String DEFAULT_APP_ZIP_FILE = "application.zip";

    public static final String SSH_PRIVATE_KEY_FILE_NAME = "id_rsa";

    public static final String APPID_IN_RESTURL = "/request/params/ApplicationArtifactsId";

    /**
     * Each /request/params/ path ends in a request parameter name. APP_CREATION_APP_NAME ends in
     * name and APP_CREATION_APP_APPNAME in app_name, so they address two different parameters.
     */
    public static final String APP_SAVETEMP_FLAGPATH = "/request/params/temp";
    public static final String EVENTPATH_IN_RESTURL = "/event/pathInfo";
    public static final String APP_IS_TEMPLATE_FLAGPATH = "/request/params/template";
    public static final String APP_CREATION_SRC = "/request/params/source";
    public static final String APP_CREATION_APP_TYPE = "/request/params/app_type";
    public static final String APP_CREATION_RESERVETEMP = "/request/params/reserveTemp";
    public static final String APP_CREATION_APP_NAME = "/request/params/name";
    public static final String APP_CREATION_APP_APPNAME = "/request/params/app_name";
    public static final String PATTERNTYPE_TYPE = "/request/params/patterntype";
    public static final String PATTERNTYPE_VERSION = "/request/params/version";
    public static final String COMPONENT_CREATION_JSONDATA = "/request/params/jsonData";
    public static final String COMPONENT_CREATION_METADATA = "/request/params/metadata";

    public static final String COMPONENT_ATTRIBUTES = "attributes";
    public static final String COMPONENT_LABEL = "label";
    public static final String COMPONENT_TYPE = "type";
    public static final String COMPNENT_TYPE_NAME = "typeName";

    /**
     * The parameter here is appId, spelled differently from app_id, the REST field held in
     * AS_APPID.
     */
    public static final String COMPONENT_CREATION_APPID = "/request/params/appId";

    public static final String ERR_MESSAGE = "message";
    public static final String ERR_CODE = "code";
    public static final String REQUST_ERROR_VIEW = "error";
    public static final String REQUST_JSON_VIEW = "JSON";
    public static final String COOKIE_NAME_SESSION = "zsessionid";
    public static final String AGENT_TOKEN_PARAM = "token";
    public static final String EVENT_TOKEN_URI = "/event/token";
    public static final String REQUEST_TOKEN_URI = "/request/token";
    public static final String USER_TOKEN_URI = "/user/token";
    public static final String USER_TOKEN_NEXT_VALIDATE_URI = "/user/token/nextvalidate";
    /**
     * Only the configuration key is kept here; unlike TOKEN_COOKIE_MAXAGE, no value is read for it
     * in this class. CONFIG_USER_PROFILE_TIMEOUT below is the same kind of key.
     */
    public static final String TOKEN_REFRESH_INTERVAL = "/config/token/refresh/interval";
    /**
     * Evaluated once during class initialization through GlobalContext.zget with -1 as the second
     * argument, then cast to Integer and unboxed. A null result would throw NullPointerException
     * and a non-Integer result ClassCastException, either one wrapped in
     * ExceptionInInitializerError. Later configuration changes do not reach this field.
     */
    public static final int TOKEN_COOKIE_MAXAGE = (Integer) GlobalContext.zget("/config/token/cookie/maxAge", -1);

    public static final String CONFIG_USER_PROFILE_TIMEOUT = "/config/user/profile/timeout";

    // Dynamic resource bundles

    public static final String AuditMessages = "com.ibm.maestro.ui.audit.i18n.messages.auditmessages";
    public static final String UserMessages = "com.ibm.maestro.ui.user.i18n.messages.usermessages";
    public static final String AppMessages = "com.ibm.maestro.util.i18n.messages.appmessages";
    public static final String RestMessages = "com.ibm.maestro.util.i18n.messages.restmessages";
    /**
     * A String field named UtilMessages would take precedence over the imported UtilMessages class
     * in expression names. UtilMessages.utilMessageFormatter in getDefaultApplicationName would
     * then no longer compile, and the _2 suffix avoids that clash.
     */
    public static final String UtilMessages_2 = "com.ibm.maestro.util.i18n.messages.utilmessages";
    public static final String CommonMessages = "com.ibm.maestro.ui.resource.messages";

    /**
     * Looks up the message key CONSTANTS_UNTITLED through UtilMessages.utilMessageFormatter on
     * every call, so the name is whatever that formatter returns at the time rather than a fixed
     * value.
     */
    public static String getDefaultApplicationName() {
        return UtilMessages.utilMessageFormatter.getMessage("CONSTANTS_UNTITLED");
    }

    public static final String CREATE_APP = "Create_Application";
    public static final String UPDATE_APP = "Update_Application";


    /*
    rolebased
     */
    public static final String TOKEN_VERSION = "version";
    public static final String TOKEN_PRIVATE_KEY = "privateKey";
    public static final String TOKEN_TYPE = "type";
    public static final String TOKEN_USER_ID = "userID";
    public static final String TOKEN_USER_NAME = "userName";
    public static final String TOKEN_DEPLOYMENT_ID = "deploymentID";
    public static final String TOKEN_EXPIRATION_TIME = "expirationTime";
    public static final String TOKEN_AUTHORIZATION_ATTRIBUTES = "authorizationAttributes";
    public static final String TOKEN_CUSTOM_ATTRIBUTES = "customAttributes";
    public static final String TOKEN_OWNING_PROCESS_TYPE_ID = "ownerProcessTypeID";
    public static final String TOKEN_OWNER_PUBLIC_KEY = "ownerPublicKey";
    public static final String TOKEN_ISSUER_PROCESS_TYPE_ID = "issuerProcessTypeID";
    public static final String TOKEN_ISSUER_PUBLIC_KEY = "issuerPublicKey";
    public static final String TOKEN_ISSUER_DIGITAL_SIGNATURE = "IssuerDigitalSignature";
    public static final String TOKEN_ATTRIBUTES = "attributes";
    public static final String TOKEN_SIGNATURE = "signature";
    public static final String TOKEN_GROUPS = "groups";
    public static final String TOKEN_ROLES = "roles";
    public static final String TOKEN_USERDATA = "userdata";
    public static final String TOKEN_TYPE_AGENT = "agent";
    public static final String TOKEN_TYPE_ADMIN = "admin";
    public static final String TOKEN_TYPE_DEPLOYMENT = "deployment";
    public static final String TOKEN_TYPE_USER = "user";
    public static final String TOKEN_TYPE_SECRET = "secret";

    // initial system users and groups
    public static final int CBADMIN_SEQ_ID = 1;
    public static final String CBADMIN_NAME = "cbadmin";
    public static final String CBADMIN_ID = "u-0";
    /**
     * User ids begin with u- and group ids with g-, so u-0 and g-0 stay distinct strings even
     * though both end in 0.
     */
    public static final String EVERYONE_GROUP_ID = "g-0";
    public static final String EVERYONE_GROUP_NAME = "Everyone";

    /**
     * Ends with a colon, so prefixing EVERYONE_GROUP_ID gives the text _group_:g-0.
     */
    public static final String GROUP_PREFIX = "_group_:";
    public static final String ROLE = "role";
    public static final String METHOD = "method";
    public static final String PARAMETERS = "parameters";
    public static final String DEPENDS = "depends";
    public static final String PATTERNTYPE = "patterntype";
    public static final String VERSION = "version";
    public static final String LOCKED = "locked";

    public static final String PATTERNTYPE_DBaaS = "dbaas";
    public static final String VIRTUAL_SYS = "virtualSystem";
    public static final String CLOUD_GROUP = "cloud_group";
    public static final String CLOUD = "cloud";

    public static final String REQUEST_FROM_KS = "/request/fromKS";
    /**
     * These paths sit under /request/subject, apart from the /request/params paths above, so they
     * cannot collide with any request parameter name.
     */
    public static final String REQUEST_USER_UUID = "/request/subject/uuid";
    public static final String REQUEST_USER_TEMP_ROLES = "/request/subject/temproles";

    public static final String DEPLOYMENT_MODE = "mode";
}
