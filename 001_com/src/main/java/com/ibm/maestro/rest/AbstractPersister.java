/*
 * Turns one REST request into a saved application model: persisterFactory picks a subclass by
 * Content-Type, the constructor has that subclass read and check the request body in initialize,
 * then create or update hands the model to AppModelManager. Request parameters are read from
 * GlobalContext throughout, so a persister only works on the thread of the request it was built
 * for. Any failure goes through setErrorInfo, which sets errorEncountered, and create and update
 * then return null instead of saving. The Content-Type used for error replies is held per thread:
 * persisterFactory sets it and setErrorInfo reads it.
 */
package com.ibm.maestro.rest;

import com.ibm.maestro.appmodel.model.ModelHelper;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.wrapper.AppModelManager;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.wrapper.exception.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public abstract class AbstractPersister implements AppModelPersister {
	private static final String CLASS_NAME = AbstractPersister.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Shared by all persisters; both are built once in the static block below and stay null if the
	 * library throws ACFException.
	 */
	public static ACFProcessor XSSHTMLProcessor;
	public static ACFProcessor XSSJSONProcessor;
	/**
	 * Per thread because persisters of concurrent requests share this static field;
	 * persisterFactory sets it and setErrorInfo uses it to format the error reply.
	 */
	private static final ThreadLocal<String> requestContentType = new ThreadLocal<String>();
	protected String patterntype;
	protected String version;
	public static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.restmessages");

	static {
		try {
			XSSHTMLProcessor = ACFFactory.getActiveContentProcessor("text/html");
			XSSJSONProcessor = ACFFactory.getActiveContentProcessor("application/json");
		} catch (ACFException e) {
			// processors stay unset
		}
	}

	public static String getContentType() {
		return requestContentType.get();
	}

	public static void setContentType(String contentType) {
		requestContentType.set(contentType);
	}

	/**
	 * Runs the input through both the HTML and the JSON processor; a non-null result from either,
	 * or an ACFException, counts as a hit. On a hit it records a 412 error and returns true, so
	 * callers stop before parsing.
	 */
	public boolean xssAttackPotential(String inputString) {
		String METHODNAME = "xssAttackPotential";
		String jsonDetect = null, htmlDetect = null;
		try {
			// Validate input string
			htmlDetect = XSSHTMLProcessor.validate(inputString);
			jsonDetect = XSSJSONProcessor.validate(inputString);

			if (htmlDetect != null || jsonDetect != null) {
				setErrorInfo(412,msgFormatter
						.getMessage("Persister.invalidUserInput.xss"),CLASS_NAME, METHODNAME,null);
				return true;
			}

		} catch (ACFException e) {
			setErrorInfo(412,msgFormatter
					.getMessage("Persister.invalidUserInput.xss"), CLASS_NAME, METHODNAME,e);
			return true;

		}

		return false;
	}

	/**
	 * Order matters: initialize fills jsonInstance from the body, and setMetadata reads it through
	 * getApp_name and getApp_Type, so metadata taken before initialize would ignore the model's
	 * own name and type.
	 */
	public AbstractPersister() {

		initialize();
		// get referrence template
		getTemplateId();
		setMetadata();
	}

	protected abstract void initialize();

	protected void setMetadata() {

		metadataMap = new HashMap<String, Object>();
		metadataMap.put("app_name", getApp_name());
		metadataMap.put("app_type", getApp_Type());
	}

	/**
	 * A non-null "source" parameter makes create copy from that existing model instead of making
	 * an empty one.
	 */
	protected void getTemplateId() {

		referenceTemplateId = (String) GlobalContext.zget("/request/params/source");
	}

	/**
	 * Sets errorEncountered so create and update skip saving, and formats the reply with this
	 * request's Content-Type. The log gets the full stack trace when e is given, otherwise just
	 * msg.
	 */
	public void setErrorInfo(int code, String  msg, String clzName, String methodName, Exception e) {

		errorEncountered = true;
		MaestroExceptionHandler.setReturnErrorInfo(code, msg, getContentType());
		
		String infoTolog = msg;
		if(e != null){
			infoTolog = MaestroExceptionHandler.getStackTraceString(e);
		}

		LogHelper.log(logger, Level.SEVERE, clzName, methodName, infoTolog);

		
	}

	public void setMetadataMap(Map<String, Object> metadataMap) {
		this.metadataMap = metadataMap;
	}

	public Map<String, Object> getApplicationJson() {
		return applicationJson;
	}

	public void setApplicationJson(Map<String, Object> applicationJson) {
		this.applicationJson = applicationJson;
	}

	public String referenceTemplateId;
	Map<String, Object> metadataMap;
	String appModelId;
	Map<String, Object> applicationJson;

	boolean errorEncountered = false;

	public String getAppModelId() {
		return appModelId;
	}

	public void setAppModelId(String appModelId) {
		this.appModelId = appModelId;
	}

	private Map<String, Object> jsonInstance;

	public Map<String, Object> getJsonInstance() {
		return jsonInstance;
	}

	public void setJsonInstance(Map<String, Object> jsonInstance) {
		this.jsonInstance = jsonInstance;
	}

	/**
	 * Precedence is the app_name parameter, then the name parameter, then the model's name, then
	 * the default. For example ?name=a&app_name=b gives "b", and ?name=a with a model named "c"
	 * gives "a".
	 */
	String getApp_name() {
		String nameInTheAppmodel = null;
		if (jsonInstance != null) {

			nameInTheAppmodel = (String) ((Map<String, Object>) jsonInstance
					.get(Constants.MODELNAME)).get("name");

		}
		String nameFromUrl_name = (String) GlobalContext
				.zget("/request/params/name");
		String nameFromUrl_app_name = (String) GlobalContext
				.zget("/request/params/app_name");
		if (nameFromUrl_app_name != null) {

			return nameFromUrl_app_name;
		} else if (nameFromUrl_name != null) {
			return nameFromUrl_name;
		} else if (nameInTheAppmodel != null) {

			return nameInTheAppmodel;
		}
		return Constants.getDefaultApplicationName();
	}

	/**
	 * The app_type parameter wins over the model's app_type; with neither, the type is
	 * "application". A result of "template" makes create and JsonPersister save as a template.
	 */
	String getApp_Type() {

		String typeInTheAppmodel = null;
		if (jsonInstance != null) {

			typeInTheAppmodel = (String) ((Map<String, Object>) jsonInstance
					.get(Constants.MODELNAME)).get("app_type");

		}
		String typeFromUrl = (String) GlobalContext
				.zget("/request/params/app_type");
		if (typeFromUrl != null) {
			return typeFromUrl;
		} else if (typeInTheAppmodel != null) {

			return typeInTheAppmodel;
		}
		return "application";

	}

	@Override
    public Map<String, Object> create() {

		String METHODNAME = "create";

		// An error recorded during initialize, such as failed validation, stops here before
		// anything is created.
		if (errorEncountered == true) {

			return null;
		}

		try {
			if (referenceTemplateId != null) {

				if (AppModelManager.isExist(referenceTemplateId) == false) {

					setErrorInfo(412,
							msgFormatter.getMessage("No_App_Found", new Object[]{referenceTemplateId}),
							CLASS_NAME, METHODNAME,null);

					return null;
				} else {

					// reserveTemp must be exactly "true"; then the posted model and metadata are
					// saved against the template, otherwise a plain copy of the template is made
					// under the resolved name and type and the posted body is not used.
					String reserveTemp = (String) GlobalContext.zget("/request/params/reserveTemp");
                   // this is a temp save. 
					if ("true".equals(reserveTemp)) {

						if ("template".equals(getApp_Type())) {

							applicationJson = AppModelManager.saveToTemplate(referenceTemplateId,
									jsonInstance, metadataMap);
							appModelId = (String) applicationJson.get("app_id");
						} else {

							applicationJson = AppModelManager.saveToNewApp(referenceTemplateId,
									jsonInstance, metadataMap);
							appModelId = (String) applicationJson.get("app_id");
						}

					} else {

						applicationJson = AppModelManager.createFromTemplate(referenceTemplateId,
								getApp_name(), getApp_Type());

						appModelId = (String) applicationJson.get("app_id");
					}
					
					// The template paths return without calling specificHandle, so subclass saving
					// runs only for models built from scratch and for update.
					return applicationJson;

				}

			} else {

				// A blank model is made first so that specificHandle has an app_id to save the
				// posted content under.
				applicationJson = AppModelManager.create(getApp_name(), getApp_Type(), patterntype, version);
				appModelId = (String) applicationJson.get("app_id");
				return specificHandle();

			}

		} catch (Exception e) {

			// Any failure, including one from AppModelManager, is reported by the handler and the
			// method falls through to return null.
			MaestroExceptionHandler.handle(e, "Create_Application");

		}

		return null;
	}

	@Override
    public Map<String, Object> update() {

		String METHODNAME = "update";

		try {
			// The existence check comes before errorEncountered, so a missing model reports 404
			// even if the body also failed validation.
			if (!AppModelManager.isExist(getAppModelId())) {

				setErrorInfo(404, msgFormatter.getMessage("No_App_Found", new Object[]{getAppModelId()}),
						CLASS_NAME, METHODNAME,null);

				return null;
			}

			if (errorEncountered == true) {

				return null;
			}

			return specificHandle();

		} catch (Exception e) {

			MaestroExceptionHandler.handle(e, "Update_Application");

		}
		return null;
	}

	/**
	 * Default for persisters with nothing more to save: returns what create stored, which is still
	 * null on update.
	 */
	protected Map<String, Object> specificHandle() throws ConnectionException,
			IOException {
		return applicationJson;
	}

	/**
	 * Chooses the persister by substring of Content-Type, and a missing header counts as JSON. For
	 * example, "multipart/form-data; boundary=x" gives MultiPartPersister. The header is also kept
	 * for this request's thread, for setErrorInfo.
	 */
	public static AppModelPersister persisterFactory() {
		AppModelPersister appPersister = null;
		String contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type");
		setContentType(contentType);

		LogHelper.log(logger, Level.INFO, CLASS_NAME, "contentType", contentType);

		// Substring tests let parameters such as a charset pass, so "application/json;
		// charset=UTF-8" gives JsonPersister; a type such as "text/html" matches none and gets
		// InvalidContentPersister.
		if (contentType == null || contentType.contains("application/json")
				|| contentType.contains("text/xml")
				|| contentType.contains("text/plain")) {

			String patterntype = (String) GlobalContext.zget("/request/params/patterntype");
			String version = (String) GlobalContext.zget("/request/params/version");
			// Both parameters are needed for the two-argument constructor; one alone is ignored.
			if (patterntype != null && version != null) {

				appPersister = new JsonPersister(patterntype, version);
			} else {

				appPersister = new JsonPersister();
			}
		} else if (contentType.contains("multipart/form-data")) {

			appPersister = new MultiPartPersister();
		} else if (contentType.contains("application/zip")
				|| contentType.contains(Constants.CONTENT_BINARY)) {

			appPersister = new ZipPersister();
		} else {

			appPersister = new InvalidContentPersister(contentType);
		}

		return appPersister;
	}
	/**
	 * Reads the stream as UTF-8 in 1024-char chunks and closes it even when reading fails; a null
	 * stream gives "" rather than an exception.
	 */
	public String convertStreamToString(InputStream is)throws IOException {
		if (is != null) {

			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];

			try {
				Reader reader = new InputStreamReader(is, "UTF-8");
				int count;
				while ((count = reader.read(buffer)) >= 0) {
					sb.append(buffer, 0, count);
				}

			} finally {

				is.close();
			}

			return sb.toString();
		} else {

			return "";
		}
	}
	
	/**
	 * 
	 * @param jsonString
	 * output: return null if error found.
	 */
	public Map<String, Object> parseApplicationModel(String jsonString, boolean doValidation) {
		
		String METHODNAME = "parseApplicationModel";
		Map<String, Object> model = null;

		try{
			// A second decode gives normalization a separate map to work on, while this first
			// decode is the one returned.
			model = (Map<String, Object>) Json.decode(jsonString);
			@SuppressWarnings("unchecked")
			Map<String, Object> tempModel = (Map<String, Object>) Json.decode(jsonString);
			Map<String, Object> normalizedModel = AppModelManager
					.getNormalizedAppModel(tempModel);

		    // Validation looks at the normalized model; any error turns the result into null and
		    // records a 412 whose message is built from the collected errors.
		    if (doValidation) {
			
				List<String> errors = new ArrayList<String>();
				
				// to check whether string is correctly converted
				if (!ModelHelper.instance.validate(Level.SEVERE,
						normalizedModel, errors)) {
					model = null; 	
					setErrorInfo(412, ValidationException.getValidationMessage(errors), CLASS_NAME, METHODNAME, null);
				}
			}
		} catch (IOException e) {
			// A body that cannot be decoded also records 412; model stays null when the first
			// decode fails.
			setErrorInfo(412,msgFormatter.getMessage("Persister.invalidUserInput"), CLASS_NAME, METHODNAME,e);
		}
		
		return model;
	}



}
