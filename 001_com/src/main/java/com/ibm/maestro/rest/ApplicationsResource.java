package com.ibm.maestro.rest;

import java.io.PrintWriter;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * The console's upload of application models: POST /resources/applications creates an application
 * from the request body, PUT /resources/applications/{appId} stores the body into it. The
 * persister matching the body's content type reads, validates and stores the model; a failure has
 * already set the error view. A multipart (form) upload is answered through UploadHandler.
 */
public class ApplicationsResource {

	public void onPOST() {
		answer(AbstractPersister.persisterFactory().create());
	}

	public void onPUT() {
		AppModelPersister persister = AbstractPersister.persisterFactory();
		persister.setAppModelId((String) GlobalContext.zget("/event/appId"));
		answer(persister.update());
	}

	private void answer(Map<String, Object> output) {
		if (output == null) return;
		String contentType = AbstractPersister.getContentType();
		if (contentType != null && contentType.contains("multipart/form-data")) {
			GlobalContext.zput("/request/json/output", output);
			GlobalContext.zput("/request/headers/out/Content-Type", "text/html; charset=UTF-8");
			GlobalContext.zput("/request/view", "upload");
			return;
		}
		GlobalContext.zput("/request/headers/out/Content-Type", "application/json");
		PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
		try {
			Json.encode(output, writer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
