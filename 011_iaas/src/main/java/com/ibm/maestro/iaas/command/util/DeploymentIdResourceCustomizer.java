/*
 * Adds deployment and cloud-group headers to an outgoing Wink client resource, acting as a hook
 * that runs on the resource before the request goes out.
 */
package com.ibm.maestro.iaas.command.util;

import com.ibm.maestro.common.http.ResourceCustomizer;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import org.apache.wink.client.Resource;

public class DeploymentIdResourceCustomizer implements ResourceCustomizer {
	
	private String depId;
	private String cloudGroup;
	static final long serialVersionUID = 8622297137630298416L;
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public DeploymentIdResourceCustomizer(String depId, String cloudGroup) {
    	this.depId = depId;
    	this.cloudGroup = cloudGroup;
    }
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public Resource preprocess(Resource in) throws Exception {
		// Each header is set only when its value is non-null, so a customizer built with two nulls
		// leaves the resource as it was; the same resource object is returned so calls can chain.
		if (this.depId != null) {
			in.header("deployment_id", this.depId);
		}
		if (this.cloudGroup != null) {
			in.header("cloud_group", this.cloudGroup);
		}
		return in;
	}
}
