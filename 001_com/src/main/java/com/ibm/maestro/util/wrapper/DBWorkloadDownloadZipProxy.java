/*
 * Passes GET requests for the "/user/dbworkloads" storehouse content through the base proxy, but
 * only for callers that RoleHelper reports as appliance admin readers; everyone else receives an
 * access-forbidden response.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.proxy.StorehouseBaseProxy;
import com.ibm.purescale.users.util.RoleHelper;

import zero.core.context.GlobalContext;

public class DBWorkloadDownloadZipProxy extends StorehouseBaseProxy{

	public DBWorkloadDownloadZipProxy()
	{

		super( "/user/dbworkloads" );

	}

	
	@Override
	public void onGET() {
		String pathInfo =  (String)GlobalContext.zget( "/event/pathInfo" );
		if (pathInfo == null) {
			pathInfo = "";
		}
		if (RoleHelper.isApplianceAdminReader()) {
			super.onGET();
		} else {
			renderAccessForbidden();
		}
	}
}
