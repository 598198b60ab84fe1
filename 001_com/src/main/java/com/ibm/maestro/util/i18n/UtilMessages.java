package com.ibm.maestro.util.i18n;

import com.ibm.maestro.util.MessageFormatter;

/**
 * Containers for message keys for utils classes.
 * See messagess/utilmessages_*.properties files
 */
public class UtilMessages {
	
	/**
	 * This formatter is created once, when UtilMessages is first initialized, and is shared by all
	 * callers. If the constructor throws, class initialization fails and every later use of this
	 * field fails too. Using one of the String constants alone does not initialize the class,
	 * because Java inlines them into the caller at compile time.
	 */
	public final static MessageFormatter utilMessageFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.utilmessages");
	
	/**
	 * In this class every key string is identical to its field name, so a key can be traced to the
	 * properties files by searching for the field name. The string value, not the field name, is
	 * the key. Renaming the field is harmless, but changing the value needs the same rename in
	 * every properties file, and callers must be recompiled because the value is inlined.
	 */
	public static final String FILE_CANNOT_DEL = "FILE_CANNOT_DEL";
	
	/**
	 * The comment above each later key records the template and its {n} arguments. Callers must
	 * supply arguments in that order; for example, {1} is the second argument.
	 */
	public static final String FILE_CANNOT_CREATE_DIR = "FILE_CANNOT_CREATE_DIR";
	
	/*
	 * InletMetadataLoader.java
	 */
	/*Exception occurs when loading metadata {0}*/
	public static final String INLETMETADATALOADER_LOAD_BADMETADATA = "INLETMETADATALOADER_LOAD_BADMETADATA";
	/*The id \"{0}\" is duplicate at \"{1}\"*/
	public static final String INLETMETADATALOADER_LOAD_DUPLICATEIDMETADATA = "INLETMETADATALOADER_LOAD_DUPLICATEIDMETADATA";
	/*The format of metadata id \"{0}\" at \"{1}\" is invalid.*/
	public static final String INLETMETADATALOADER_LOAD_INVALIDFORMATMETADATA = "INLETMETADATALOADER_LOAD_INVALIDFORMATMETADATA";
	/*The default resource name is null.*/
	public static final String INLETMETADATALOADER_LOADRESOURCE_FAILED = "INLETMETADATALOADER_LOADRESOURCE_FAILED";
	/*Loading tweakable properties is failed for metadata {0} since there is no property metadata attribute.*/
	public static final String INLETMETADATALOADER_LOADTWEAKABLE_NOATTRIBUTE = "INLETMETADATALOADER_LOADTWEAKABLE_NOATTRIBUTE";
	/*Fail to load tweakable logicalinletid. Tweakable logicalinletid \"{0}\" are not expected.*/
	public static final String INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF = "INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF";
	/*Fail to load tweakable logicalinletid \"{1}\" for inlet \"{0}\" since some logical inletId used for properties are invalid. These properties will be ignored.*/
	public static final String INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF_ID = "INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF_ID";
	/*Fail to load linkendpoint {0} since the endpoint to link another end {1} is invalid.*/
	public static final String INLETMETADATALOADER_VALIDATELINKENDPOINTS_INVALIDSOURCE = "INLETMETADATALOADER_VALIDATELINKENDPOINTS_INVALIDSOURCE";
	/*Failed to load resource policy \"l{0}\" because of invalid linkId \"{1}\" .*/
	public static final String INLETMETADATALOADER_LOADREOURCE_INVALIDPOLICY = "INLETMETADATALOADER_LOADREOURCE_INVALIDPOLICY";
	/*Failed to load policy source metadata since policy id \"{0}\" is found duplicate at \"{1}\".*/
	public static final String INLETMETADATALOADER_LOADMETADATA_CONFLICTPOLICYID = "INLETMETADATALOADER_LOADMETADATA_CONFLICTPOLICYID";
	
	/*
	 * AgentTokenAuthenticationScheme.java
	 */
	/*Failed to generate valid token for inlet \"{0}\".*/
	public static final String AGENTTOKENAUTHENTICATIONSCHEME_GETTOKEN_CANTGENERATE = "AGENTTOKENAUTHENTICATIONSCHEME_GETTOKEN_CANTGENERATE";
	/*Failed to find remote agent token for inlet {0} in \"{1}\".*/
	public static final String AGENTTOKENAUTHENTICATIONSCHEME_GETREMOTEAGENTTOKEN_SUCC = "AGENTTOKENAUTHENTICATIONSCHEME_GETREMOTEAGENTTOKEN_SUCC";
	
	/*
	 * ServiceConnection.java
	 */
	/*Exception occurs when requesting service on {0} by {1}.*/
	public static final String SERVICECONNECTION_REQUESTSERVICE_ERROR = "SERVICECONNECTION_REQUESTSERVICE_ERROR";
	
	/*
	 * DateUtil.java
	 */
	/*Cannot parse the first argument {0} with any of the supported date format.*/
	public static final String DATEUTIL_PARSEDATE_UNSUPPORTED = "DATEUTIL_PARSEDATE_UNSUPPORTED";

	/*
	 * DeploymentInletHelper.java
	 */
	/*Invalid argument. Missing id or name parameter.*/
	public static final String DEPLOYMENTINLETHELPER_REQUESTSECRETTOKEN_INVALIDREQUEST = "DEPLOYMENTINLETHELPER_REQUESTSECRETTOKEN_INVALIDREQUEST";

	/*
	 * TopologyUtils.java
	 */
	/*The number of parameters required in the resource uri is not sufficient in {0}*/
	public static final String TOPOLOGYUTILS_INSTANTIATEEXTERNALURI_MISSPARA = "TOPOLOGYUTILS_INSTANTIATEEXTERNALURI_MISSPARA";
	/*Replacing url path parameters failed for value {0} with {1}*/
	public static final String TOPOLOGYUTILS_INSTANTIATEEXTERNALURI_FAILED = "TOPOLOGYUTILS_INSTANTIATEEXTERNALURI_FAILED";
	
	/*
	 * AppModelAttributeHandler.java
	 */
	/*An error occurs during handling targeted resource {0}*/
	public static final String APPMODELATTRIBUTEHANDLER_HANDLE_FAILED = "APPMODELATTRIBUTEHANDLER_HANDLE_FAILED";
	
	/*
	 * OperationMgr.java
	 */
	/*An error occurs while adding operation object to catalog from undeployment: {0}*/
	public static final String OPERATIONMGR_ADDOPRATIONLIST_FAILED = "OPERATIONMGR_ADDOPRATIONLIST_FAILED";
	/*An error occurs while adding operation object to catalog.*/
	public static final String OPERATIONMGR_ADDOPRATIONLIST_FAILEDDETAIL = "OPERATIONMGR_ADDOPRATIONLIST_FAILEDDETAIL";
	
	/*
	 * PluginMgr.java
	 */
	/*Plugin {0} in {1} cannot be found*/
	public static final String PLUGINMGR_GETCONFIG_CANNOTFIND = "PLUGINMGR_GETCONFIG_CANNOTFIND";
	/*No configuration-metadata is found for plugin \"{0}\".*/
	public static final String PLUGINMGR_GETCONFIG_CANNOTFINDMORE = "PLUGINMGR_GETCONFIG_CANNOTFINDMORE";
	
	/*
	 * YoutubeThumbnailProxy.java
	 */
	/*Failed to get cached file since {0} is an unsupported URL */
	public static final String YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTED = "YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTED";
	/*The path(started with / after the context path) specified, is not supported in this URL.*/
	public static final String YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTEDPATH = "YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTEDPATH";

	/*The value \"{0}\" of operation parameter \"{1}\" does not meet with type \"{2}\".*/
	public static final String OPERATION_PARAMTER_VALUE_NOT_METACH_TYPE = "OPERATION_PARAMTER_VALUE_NOT_METACH_TYPE";

	/*Operation parameter id \"{0}\" for operation type \"{1}\" is found invalid.*/
	public static final String OPERATION_PARAMTER_ID_NOT_EXIST = "OPERATION_PARAMTER_ID_NOT_EXIST";
	
	/*Untitled*/
	public static final String CONSTANTS_UNTITLED = "CONSTANTS_UNTITLED";
	
	/*This pattern has no lifecycle defined*/
	public static final String NO_METADATA_DEFINED = "NO_METADATA_DEFINED";
	
	/*unauthorized*/
	public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";

}
