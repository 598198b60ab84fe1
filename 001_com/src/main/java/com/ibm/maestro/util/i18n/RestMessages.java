package com.ibm.maestro.util.i18n;

import com.ibm.maestro.util.MessageFormatter;

/**
 * Containers for message keys.
 * See messages/messages_*.properties files for the value of each key in different languages.
 * 
 * This file is used to store all key id for plain plain text message.
 *
 */
public class RestMessages {
	
	/**
	 * This formatter is built once, when the class is first initialized, and all callers share it.
	 * If its constructor throws, RestMessages fails to initialize and every later use of this
	 * field fails as well. Reading one of the String constants below does not trigger that
	 * initialization, because Java inlines compile-time constants. Some key values differ in case
	 * or spelling from their field names, such as "plugin.create" and "Seetings.update". Leave
	 * those strings exactly as they are unless the matching properties keys are renamed in the
	 * same change; otherwise the key no longer reaches its text.
	 */
	public static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.restmessages");
	
	//Internal Server Error
	public static final String INTERNALSERVER_ERR = "InternalServerErr";
	
	//No App Found error
	public static final String NO_APP_FOUND = "No_App_Found";
	
	//Persister invalid user input
	public static final String PERSISTER_INVALIDINPUT = "Persister.invalidUserInput";
	
	//Persister invalid user input ( zip file )
	public static final String PERSISTER_INVALIDINPUT_ZIP = "Persister.invalidUserInput.zip";
	
	//Persister invalid user input ( xss )
	public static final String PERSISTER_INVALIDINPUT_XSS = "Persister.invalidUserInput.xss";
	
	//HTTP Unsupported error
	public static final String HTTP_UNSUPPORTED_ERROR = "Persister.invalidContentType";

	//Upload artifact missing output
	public static final String UPLOAD_MISSING_OUTPUT = "Upload.missingOutput";
	
	//No access rights found
	public static final String ACCESSRIGHTS_NOACCESSRIGHTSFOUND = "AccessRights.noAccessRightSpecified";
	
	//Invalid JSON
	public static final String INVALIDJSONINPUT = "InvalidJSON";
	
	//Old password and new password are the same
	public static final String USER_PASSWORD_VALIDATE_ERROR = "User.profile.passwordValidateError";
	
	//Update user profile error
	public static final String USER_PROFILE_UPDATE_ERROR = "User.profile.UpdateError";
	
	//Send email failed
	public static final String USER_SEND_PASSWORD_EMAIL_FAILED = "User.profile.sendEmailFailed";
	
	//User register error
	public static final String USER_REGISTER_ERROR = "User.registerError";
	
	//User register conflict
	public static final String USER_REGISTER_CONFLICT = "User.registerConflict";
	
	//User data is in wrong format
	public static final String USER_PROFILE_WRONG_FORMAT = "User.wrongDataFormat";
	
	//Specified User does not exist
	public static final String USER_NOT_EXIST = "User.notExist";
	
	//Must specify user or group to assign the access right
	public static final String ACESSRIGHT_NEED_SPECIFY_USER_OR_GROUP = "AccessRights.needSpecifyUserOrGroup";
	
	//List all the application instances found.
	public static final String APPLICATIONS_LIST = "Applications.list";

	//Get the application instance create from solution.
	public static final String APPLICATIONS_GET = "Applications.get";
	
	//List all the deployments found in this environment.
	public static final String DEPLOYMENTS_LIST = "Deployments.list";

	//Creating the app bindings.
	public static final String CREATING_APP_BINDINGS = "CreatingAppBinding";
	
	//Re-generate the new document with default if dosen't exists
	public static final String CONFIGURATION_NEW_PARAM_DOC = "Configuraton.newParamDoc";

	//Create a new component for this application
	public static final String COMPONENTS_CREATING = "Components.creating";
	
	//the targeted application of the newly created component
	public static final String COMPONENTS_TARGET_APP = "Components.targetApp";
	
	//List the available database images in the system template.
	public static final String DB_IMAGES_LISTING = "DBImages.listing";

	//List the available databases to consume by this user.
	public static final String DATABASES_LISTING = "DB.listing";

	//List the users in this environment.
	public static final String USERS_LISTING = "Users.listing";

	//List the groups in this environment.
	public static final String GROUPS_LISTING = "Groups.listing";

	//search the groups for this request.
	public static final String GROUPS_RESULT = "Groups.resulst";

	//Uploading the artifacts.
	public static final String UPLOAD_ARTIFACT = "UpdateArtifact";
	
	//File name passed in
	public static final String FILENAME = "FileName";
	
	//Content type passed in
	public static final String CONTENT_TYPE = "ContentType";
	
	//Deployment ID passed in
	public static final String DEPLOYMENT_ID = "DeploymentID";
	
	//Create a plugin with this name.
	public static final String PLUGINS_NAME = "Plugin.name";

	//Create the plugin \"{0}\".
	public static final String PLUGINS_CREATE = "plugin.create"; 
	
	//Create an operation with type \"{0}\".
	public static final String OPERATIONS_CREATING = "Operation.create";
	
	//Delete an operation with ID \"{0}\".
	public static final String OPERATIONS_DELETING = "Operation.delete";
	
	//List results of operation with ID \"{0}\".
	public static final String OPERATIONS_LISTING_RESULTS = "Operation.listResults"; 
	
	//Upload the lic file.
	public static final String UPDATE_LICENSE = "UpdateLicense";

	//Retrieve the solution \"{0}\".
	public static final String SOLUTIONS_RETRIEVE = "Solution.retrieve";
	
	//Create the solution with this ID.
	public static final String SOLUTIONS_CREATE = "Solution.create";

	//List the versions of Pattern Engine
	public static final String VERSIONS_LISTING = "Version.list";
	
	//Retrieve the version of Pattern Engine
	public static final String VERSIONS_RETRIEVE = "Version.retrieve";

	//List the runtimes supported by the current environment.
	public static final String VMROLES_LISTING = "VMRoles.list";
	
	//List the configurations in the system.
	public static final String SETTINGS_LITING = "Settings.list";
	
	//Update the configuration \"{0}\" to value \"{1}\".
	public static final String SETTINGS_UPDATE = "Seetings.update";
	
	//Blank json
	public static final String BLANK_JSON = "Json.blank";
	
	//Invalid Hyper
	public static final String INVALID_HYPER = "Invalid.Hypervisor";
	
	//Invalid Virtual Img
	public static final String INVALID_VIRT_IMG  = "Invalid.Virtual.Img";
	
	//Invalid Virtual Img Ref
	public static final String INVALID_VIRT_IMG_REF = "Invalid.Virtual.Img.Ref";
	
}
