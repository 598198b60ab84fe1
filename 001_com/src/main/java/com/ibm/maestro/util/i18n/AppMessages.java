package com.ibm.maestro.util.i18n;

/**
 * Containers for message keys.
 * See messages/messages_*.properties files for the value of each key in different languages.
 * 
 * This file is used to store all key id for plain plain text message.
 *
 */
public class AppMessages {	
	
	/********** APPLICATIONS ********************/
	
	/*Failed to get application {0}.*/
	public static final String APP_NOT_FOUND = "Application.notFound";
	
	/*Cannot save application {0}.*/
	public static final String APP_CANNOT_SAVE = "Application.cannotSave";
	
	/*Failed to create application because {0}.*/
	public static final String APP_SAVE_FAIL = "Application.saveFailed";
	
	/*Failed to delete application because certain parts are being in use.*/
	public static final String APP_CANNOT_DEL = "Application.cannotDelete"; 
	
	/* The application \"{0}\" contains invalid component \"{1}\".*/
	public static final String APP_LIST_INVALID_APP = "Application.listInvalidApp";
	
	/*The solution template \"{0}\" cannot be deployed because some components do not have image associated with it.*/
	public static final String APP_TEMPLATE_CANNOT_DEPLOY = "Application.templateCannotDeploy";
	
	/*Failed to create application because of invalid I/O error.*/
	public static final String APP_TEMP_CANNOT_DETECT = "Application.tempFileCannotDetect";
	
	/*Cannot found component {0}.*/
	public static final String APP_APPMODEL_LAYOUT_NOT_FOUND = "Application.appmodelLayoutNotFound";
	
	/********** COMPONENTS ********************/	
	
	/*The component \"{0}\" is not found.*/
	public static final String COMPONENT_NOT_FOUND = "Component.notFound"; 
	
	/*The component \"{0}\" contains invalid artifact \"{1}\".*/
	public static final String COMPONENT_LIST_INVALID_COMPONENT = "Component.listInvalidComponent";

	/*File is missing or invalid*/
	public static final String MULTIPART_FILE_NOT_FOUND = "Multipart.file.notFound";

	/*Cannot scan the specified file*/
	public static final String APPBINDING_SCAN_ERROR = "Appbinding.scanError";
	
	/*Did not get text for interrupted exception*/
	public static final String APPBINDING_INTERRUPTED_EXCETIPTION = "Appbinding.interrupted.exception";

	/*Did not get valid request body for creating app binding*/
	public static final String APPBINDING_REQUESTBODY_ERROR = "Appbinding.requestbody.error";
	
	/*Missing NodeType in request object*/
	public static final String APPBINDING_MISSING_NODETYPE = "Appbinding.nodeType.missing";
	
	/*Missing stack Attributes Found*/
	public static final String APPBINDING_MISSING_ATTRIBUTES = "Appbinding.attributes.missing";
	
	/*appID Attribute Missing*/
	public static final String APPBINDING_MISSING_APPID = "Appbinding.appId.missing";

	/*None of Multipart Data File was found*/
	public static final String ARTIFACT_FILE_NOT_FOUND = "Artifact.file.notFound";
	
	/*Did not get Scannable Attribute from Scannable file found*/
	public static final String APPBINDING_SCANNABLE_ATTR_NOT_FOUND = "Appbinding.scannableAttribute.notFound";
	
	/*Did not get valid url for artifact file*/
	public static final String ARTIFACT_FILE_URL_INVALID = "Artifact.file.invalidurl";
	
	/*None of Scannable binding File found*/
	public static final String APPBINDING_ARTIFACT_FILE_NOT_FOUND = "Appbinding.file.notFound";
	
	/*No Scannable file found*/
	public static final String APPBINDING_SCAN_FILE_INVALID = "Appbinding.file.invalid";
	
	/*Did not get valid remote url for appBinding.*/
	public static final String APPBINDING_ARTIFACT_FILE_URL_INVALID = "Appbinding.file.invalidurl";

	/********** ARTIFACTS ********************/
	
	/*Failed to copy artifact \"{0}\". */
	public static final String ARTIFACT_CLONE_FAIL = "Artifact.cloneFailed";
	
	/*Failed to delete artifact \"{0}\" because certain parts are being in use.*/
	public static final String ARTIFACT_DEL_FAIL = "Artifact.deleteFailed";
	
	/*Click to download artifact*/
	public static final String ARTIFACT_DOWNLOAD = "Artifact.download";
	
	/*Cannot download the artifact because some error. {0}*/
	public static final String ARTIFACT_DOWNLOAD_FAIL = "Artifact.downloadFailed";

	/*Cannot create artifact because some error occurs: {0}*/
	public static final String ARTIFACT_UPLOAD_FAIL = "Artifact.uploadFailed";
	
	/*Invalid artifact \"{0}\".*/
	public static final String ARTIFACT_INVALID_ARTIFACT = "Artifact.invalidArtifact";
	
	/*Invalid artifact \"{0}\" format.*/	
	public static final String ARTIFACT_INVALID_TEMP_ARTIFACT = "Artifact.invalidTempArtifact";
	
	/*Invalid artifact \"{0}\" is listed in the application \"{1}\"*/
	public static final String APP_LIST_INVALID_ARTIFACT = "Application.listInvalidArtifact";

	
	/********** CONNECTION ********************/
	public static final String CONNECT_EXCEPTION = "Connection.exception"; 
	/**
	 * Unlike the other sections, these keys have no template text beside them, so check the
	 * properties entry for how many {n} arguments each one takes before passing arguments.
	 */
	public static final String CONNECT_START = "Connection.start";
	/**
	 * These fields are compile-time constants, so Java copies their values into calling classes
	 * when those classes are compiled. After changing a value here, recompile the callers, or they
	 * keep sending the old key.
	 */
	public static final String CONNECT_INFO = "Connection.info";
	/**
	 * Section headings only group the fields; what counts is the prefix inside the string value.
	 * For example, APP_LIST_INVALID_ARTIFACT sits under ARTIFACTS but its key starts with
	 * "Application.".
	 */
	public static final String CONNECT_UNKNOWN_ERROR = "Connection.unknownError";
	public static final String CONNECT_SYS_ERROR = "Connection.systemError";

	
	/********** DATABASE ********************/
	
	/*Unable to delete the connection \"{0}\" due to deployment depends on it*/
	public static final String DATABASE_LIST_INVALID_DEPLOY = "Database.listInvalidDatabase";
	
	/*Failed to create deployment \"{0}\" because \"{1}\" has failed \"{2}\" status. */
	public static final String DATABASE_NOT_FOUND = "Database.notFound";

	
	/********** DEPLOYMENTS ********************/	
	
	/*Failed to create deployment \"{0}\" because {1}.*/
	public static final String DEPLOYMENT_CANNOT_CREATE = "Deployment.cannotCreate";

	/*Failed to delete deployment because certain parts are being in use.*/
	public static final String DEPLOYMENT_CANNOT_DELETE = "Deployment.cannotDelete";

	/*Unable to delete the virtual image since it is used. {1}*/
	public static final String DEPLOYMENT_LIST_INVALID_DEPLOY = "Deployment.listInvalidDeploy";

	/*Failed to get the deployment {0}*/
	public static final String DEPLOYMENT_NOT_FOUND = "Deployment.notFound";
	
	/*The deployment \"{0}\" does not support the operation \"{1}\"*/
	public static final String DEPLOYMENT_NOT_SUPPORT = "Deployment.notSupport";
	
	/*The deployment \"{0}\" was already stopped.*/
	public static final String DEPLOYMENT_ALREADY_STOPPED = "Deployment.alreadyStopped";
	
	/*Tweak configurations are not changed for \"{0}\" with secret key \"{1}\".*/
	public static final String DEPLOYMENT_TWEAK_UNCHANGED = "Deployment.tweak.unchanged";
	
	/*Deployment \"{0}\" exists for this shared service instance.*/
	public static final String SHARED_SERVICE_INSTANCE_EXIST = "Deployment.instanceExist";

	/*Shared service instance \"{1}\" does not exist for package \"{0}\".*/
	public static final String SHARED_SERVICE_INSTANCE_NOT_EXIST = "Deployment.instanceNotExist";
	
	/********** INPUT STREAM *******************/	
	/*Failed to close InputStream because some error occurs: {0}*/
	public static final String INPUTSTREAM_CLOSE_FAIL = "InputStream.closeFailed"; 

	
	/********** STOREHOUSE ********************/
	
	/*Failed because storehouse {0} cannot find the file \"{1}\" to clone in \"{2}\".*/
	public static final String STOREHOUSE_CLONE_NOTFOUND = "Storehouse.cloneNotFound";
	
	/*Connection can be proceeded only when the request containes valid header.*/
	public static final String STOREHOUSE_HEADER_LOST = "Storehouse.header.lost"; 
	
	/*Cannot connect to the storehouse \"{0}\" because the path is invalid.*/
	public static final String STOREHOUSE_INVALID_PATH = "Storehouse.invalidPath";
	
	/*Access is not allowed at storehouse \"{0}\" by remote host \"{1}\".*/
	public static final String STOREHOUSE_NOTAllOWED = "Storehouse.notAllowed";
	
	/*Cannot find the file \"{1}\" in storehouse \"{0}\".*/
	public static final String STOREHOUSE_NOTFOUND = "Storehouse.notFound";
	
	/*Cannot authenticate yourself with storehouse \"{0}\". The username/password provided is invalid. Please try again.*/
	public static final String STOREHOUSE_UNAUTHORIZED = "Storehouse.unauthorized";
	
	/*Failed on the storehouse \"{0}\" since line feed character is missing in the defalut character encoding \"{1}\".*/
	public static final String STOREHOUSE_UNSUPPORTEDENCODING = "Storehouse.unsupportedencoding";
	

	/********** PLUGIN ********************/
	
	/*Cannot delete plugin \"{0}\" because other plugins \"{1}\" are based on it.*/
	public static final String PLUGIN_LIST_INVALID_PLUGIN = "Plugin.listInvalidPlugin";
	
	/*Plugin \"{0}\" does not exist.*/
	public static final String PLUGIN_NOT_FOUND = "Plugin.notFound";
	
	/*Plugin \"{0}\" exists.*/
	public static final String PLUGIN_ALREADY_EXIST = "Plugin.exist";

	/*The input resource \"{0}\" is not in the format of java.util.ResourceBundle.*/
	public static final String PLUGIN_INVALID_RESOURCE_BUNDLE = "Plugin.invalidResouceBundle";
	
	/*The input \"{0}\" locale is not supported for plugins \"{1}\".*/
	public static final String PLUGIN_UNSUPPORT_LOCALE = "Plugin.unsupportLocale";

	/*The plugin \"{0}\" does not contain the metadata for configuration.*/
	public static final String PLUGIN_CONFIG_METADATA_NOT_FOUND = "Plugin.congifMetadataNotFound";
	

	/*********** TOPOLOGY PATTERN TYPES ************/
	
	/*Cannot delete resource packages \"{0}\" since the resource is being in use.*/
	public static final String PATTERNTYPE_LIST_INVALID = "Patterntype.listInvalid";
	
	/*Resource package \"{0}\" does not exist.*/
	public static final String PATTERNTYPE_NOT_FOUND = "Patterntype.notFound";
	
	/*Resource package \"{0}\" exists.*/
	public static final String PATTERNTYPE_ALREADY_EXIST = "Patterntype.exist";
	
	/*The input resource \"{0}\" is not in the format of java.util.ResourceBundle.*/
	public static final String PATTERNTYPE_INVALID_RESOURCE_BUNDLE = "Patterntype.invalidResouceBundle";
	
	/*The input \"{0}\" locale is not supported for resource package \"{1}\".*/
	public static final String PATTERNTYPE_UNSUPPORT_LOCALE = "Patterntype.unsupportLocale";


	/*Unable to backup cloud since another import/export operation is running.*/
	public static final String BACKUP_INITIATION_FAILED = "Backup.initiation.failed";

	/*Unable to restore from the selected backup file since some error occurs: {0}*/
	public static final String RESTORE_INITIATION_FAILED = "Restore.initiation.failed";
	
	/*Unable to start operation \"{0}\" on deployment \"{1}\" since invalid parameters have been typed.*/
	public static final String OPERATION_PARAMETERS = "Operation.parameters";
	
}
