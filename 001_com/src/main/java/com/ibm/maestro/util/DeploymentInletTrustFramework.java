/*
 * Supplies AbstractTrustFramework with the agent key pair and agent token taken from deployment
 * configuration, and reports the agent token timeout in milliseconds.
 */
package com.ibm.maestro.util;

import java.util.Properties;

import zero.core.context.GlobalContext;

public class DeploymentInletTrustFramework extends AbstractTrustFramework {
	
	private static final long DEFAULT_AGNET_TOKEN_TIMEOUT = 120 * 60; // default Agent token timeout
	/**
	 * idleTimeout is in seconds: the default of 120 * 60 = 7200 seconds becomes 7200000 ms.
	 */
	private static final long AGENT_TOKEN_TIMEOUT = 1000 * (Long) GlobalContext.zget("/config/userZone/idleTimeout", DEFAULT_AGNET_TOKEN_TIMEOUT); // 7200 * 1000
	
	DeploymentInletTrustFramework() {
		super(prepareProperties());
	}
	
	
	/**
	 * Must be static because it runs inside the super(...) call, before the instance exists;
	 * missing settings arrive as empty strings.
	 */
	private static final Properties prepareProperties(){
		Properties properties = new Properties();
		
		String privateKey = DeploymentInletHelper.instance.getAgentPrivateKey();
		String publicKey = DeploymentInletHelper.instance.getAgentPublicKey();
		String agentToken = DeploymentInletHelper.instance.getAgentToken();
		properties.put(AbstractTrustFramework.IT_PRIVATE_KEY, privateKey);
		properties.put(AbstractTrustFramework.IT_PUBLIC_KEY, publicKey);
		properties.put(AbstractTrustFramework.IT_TOKEN, agentToken);
		
		return properties;
	}
	
	
	/**
	 * @return Timeout of agent token in milliseconds
	 */
	@Override
	public long getTimeout() {
		return AGENT_TOKEN_TIMEOUT;
	}
}
