/*
 * File names for the deployment, topology, registry, application model and registry reference JSON
 * documents, and the certificate file.
 */
package com.ibm.maestro.iaas;

public class RegistryProviderConstants {
	public static final String DEPLOYMENT_DOC = "deployment.json";
	public static final String TOPOLOGY_DOC = "topology.json";
	public static final String REGISTRY_DOC = "registry.json";
	public static final String APPMODEL_DOC = "appmodel.json";
	public static final String REGISTRY_REF_DOC = "registryReference.json";
	public static final String CERT_FILENAME = "cert.cer";
}
