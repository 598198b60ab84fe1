/*
 * Writes the upload response by encoding the /request/json/output value as JSON inside a textarea
 * element on the request writer.
 */
package com.ibm.maestro.rest;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class UploadHandler {

	private static final String CLASS_NAME = UploadHandler.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.restmessages");

	public void onRender() {

		// this is the default, so getting it back means no output was set; then only a warning is
		// logged and nothing is written.
		Object output = GlobalContext.zget("/request/json/output", this);
		PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
		if (output != this) {

			try {

				writer.write("<textarea>");
				Json.encode(output, writer);
				writer.write("</textarea>");
			} catch (Exception e) {

				throw new RuntimeException(e);
			}

		} else {

			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", AbstractPersister.msgFormatter.getLogMessage("Upload.missingOutput"), "/request/json/output");
		}

	}

}
