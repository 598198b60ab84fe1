package com.ibm.maestro.agent.operation.handler;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Base for handlers that act on a processed operation. Subclasses read the operation JSON passed
 * to the constructor from handleResult.
 */
public abstract class ResultHandler {

	static final long serialVersionUID = -9062116024400751971L;

	private JSONObject operation;

	/**
	 * Constructor for ResultHandler
	 * @param operation the processed operation 
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ResultHandler(JSONObject operation) {
		// Kept as given, with no null check and no copy. Subclasses see later changes to the same
		// object.
		this.operation = operation;
	}

	/**
	 * 
	 * @return the operation
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getOperation() {
		return operation;
	}

	/**
	 * Handle the result of the processed operation
	 */
	public abstract void handleResult() throws Exception;
}
