/*
 * Reads a JSON request body into the model while the persister is constructed, after checking it
 * with the XSS processors and validating it. specificHandle then saves that model to the app model
 * made or found by create or update, as a template, a normal save or a temporary save.
 */
package com.ibm.maestro.rest;

import com.ibm.maestro.util.wrapper.AppModelManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

public class JsonPersister extends AbstractPersister {
	private static final String CLASS_NAME = JsonPersister.class
			.getCanonicalName();

	public JsonPersister() {

		super();
	}

	public JsonPersister(String patterntype, String version) {

		super();
		// These are set after super() has already run initialize, so they only matter to create,
		// which passes them to AppModelManager.create.
		this.patterntype = patterntype;
		this.version = version;
	}

	@Override
	public Map<String, Object> specificHandle() throws ConnectionException, IOException {

		Map<String, Object> jsonInstance = getJsonInstance();
        
		// With no posted model nothing is saved and the result is whatever create stored, or null
		// on update.
		if (jsonInstance != null) {

			String saveTempFlag = (String) GlobalContext.zget("/request/params/temp");

			// Any value of the temp parameter, even an empty one, picks saveTemp, which gets no
			// metadata.
			if (saveTempFlag == null) {

				if ("template".equals(getApp_Type())) {
					applicationJson = AppModelManager.saveAsTemplate(appModelId,
							jsonInstance, metadataMap);

				} else {

					applicationJson = AppModelManager.save(appModelId,
							jsonInstance, metadataMap);
				}

			} else {

				applicationJson = AppModelManager.saveTemp(appModelId, jsonInstance);
			}

		}
		return applicationJson;
	}

	@Override
	protected void initialize() {

		final String METHODNAME = "initialize";

		InputStream requestIn = (InputStream) GlobalContext.zget("/request/input");
		
		try {
			if (requestIn == null) {
				return;
			}

			String jsonString = convertStreamToString(requestIn);
			// A missing or empty body leaves jsonInstance null without recording an error.
			if (jsonString == null || jsonString.length() == 0) {
				return;
			}

			if (!xssAttackPotential(jsonString)) {
				Map<String, Object> inputdata = parseApplicationModel(jsonString, true);
				if(inputdata!= null){
					setJsonInstance(inputdata);
					setMetadataMap(metadataMap);
				}
			}
		} catch (IOException e) {
			
			setErrorInfo(412,
					AbstractPersister.msgFormatter.getMessage("Persister.invalidUserInput"),
					CLASS_NAME, METHODNAME,e);
		}

	}

}
