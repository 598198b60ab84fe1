/*
 * Part of the web-container stand-in: Wink's RestServlet serving one given JAX-RS Application
 * instance (the OSGi service) instead of a class named in init parameters.
 */
package com.ibm.ws.jetty.deploy;

import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.servlet.RestServlet;

public class ApplicationServlet extends RestServlet {

	private static final long serialVersionUID = 1L;

	private final Application application;

	public ApplicationServlet(Application application) {
		this.application = application;
	}

	@Override
	protected Application getApplication() {
		return application;
	}
}
