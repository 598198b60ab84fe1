package com.ibm.purescale.handlers;

import com.ibm.maestro.http.proxy.StorehouseBaseProxy;

/**
 * OPTIM proxy used to communicate with OPTIM services
 *  
 */
public class OptimProxy extends StorehouseBaseProxy
{
	
	public OptimProxy()
	{
		// Every request is proxied under this fixed storehouse root.
		super("/admin/files/optim");
	}

}
