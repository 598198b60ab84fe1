package com.ibm.maestro.security.utils;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.rainmaker.core.vault.PasswordManagerCustom;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.VaultService;
import com.ibm.ws.security.VaultServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * <p>
 * This class is a Security Vault for the Prototype
 * WebSphere environment it contains helper functions
 * that are able to put and get passwords from the vault.
 * </p>
 */
@SuppressWarnings("serial")
public class PrototypeVaultService implements VaultService {

	// Trace object
	private final static String CLASS_NAME = PrototypeVaultService.class.getName();
	private static Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * Constant String to identify the resource path.
	 */
	private static final String SHARED_RESOURCES_DIR = "$(shared.resource.dir)/";
	private static final String VAULT_DIR = "vault.directory";

	/**
	 * Constant string to identify a vault declared in the WebSphere Appliance environment. Key name as it is stored in
	 * the VaultService configuration
	 */
	private static final String WCA_VAULT = "appliance.vault";
	/** Helper to determine if server is running on the WCA environment */
	private com.ibm.maestro.common.utils.appliance.Runtime wcaHelper;

	/** Reference to the Security Vault used by this class */
	private PasswordManagerCustom vault;
	/** Reference the service that provides the information about the location of the shared resources directory. */
	private AlpineLocation alpineLocation;
	private String vaultLocation;

	private Properties bootGenProperties = null;

	/**
	 * The constructor installs a default helper. setApplianceHelper can replace it, and a null
	 * argument falls back to a new default, so wcaHelper is never null.
	 */
	public PrototypeVaultService() {
		super();
		setApplianceHelper(new com.ibm.maestro.common.utils.appliance.Runtime());

	}

	/**
	 * This method specifies which object to use for running the on an appliance helper logic.
	 *
	 * @param newHelper
	 *            ApplianceHelper object.
	 */
	void setApplianceHelper(com.ibm.maestro.common.utils.appliance.Runtime newHelper) {
		// If the helper is null then use the default appliance helper.
		wcaHelper = (newHelper != null ? newHelper : new com.ibm.maestro.common.utils.appliance.Runtime());
	}

	/**
	 * <p>
	 * This method initializes the component.
	 * </p>
	 *
	 * @param context
	 *            component context object.
	 * @param secContext
	 *            bundle context object.
	 * @param config
	 *            A map object with the configuration properties for this implementation of VaultService.
	 */
	protected void activate(ComponentContext context, BundleContext secContext, Map<?, ?> config) {
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, "activate", "ComponentContext, BundleContext, Map", new Object[] { context, secContext, config });

		try {
			// Initialized the vault
			vault = getSecurityVault(config);
			// Retrieve properties stored in the bootstrap_keys.properties file
			// if the Alpine location service was registered
			if (alpineLocation != null) {
				// The bootstrap properties are loaded only if the location service was bound
				// before activation. Binding it later does not load them, so prefixed keys then go
				// to the vault.
				bootGenProperties = GenerateKeysAndTokens.loadProperties(alpineLocation);
			}

		} catch (VaultServiceException e) {
			// Only VaultServiceException is caught here. Rethrowing it unchecked makes activation
			// fail, so the component never runs with a null vault.
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.PrototypeVaultService", "102", this, new Object[] { context, secContext, config });
			throw new RuntimeException("Failed to locate the security vault, exception: " + e.getLocalizedMessage(), e);
		}
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, "activate", "Vault=" + vault);
	}

	/**
	 * <p>
	 * This method clears data stored during the activation of the service.
	 * </p>
	 *
	 * @param context
	 *            component context object.
	 */
	protected void deactivate(ComponentContext context) {
		// Clean up variables so that they do not linger in the memory
		vault = null;
		// vaultLocation and the location service reference are left as they are; only the vault
		// and the bootstrap properties are dropped.
		bootGenProperties = null;
	}

	/**
	 * <p>
	 * This method initializes the Alpine Service.
	 * </p>
	 *
	 * @param newAlpineLocation
	 *            A new object with an implementation of AlpineLocation interface.
	 */
	protected synchronized void setAlpineLocation(AlpineLocation newAlpineLocation) {
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, "setAlpineLocation", "AlpineLocation=" + newAlpineLocation);

		this.alpineLocation = newAlpineLocation;
	}

	/**
	 * <p>
	 * This method removes the reference to the Alpine Service.
	 * </p>
	 *
	 * @param oldAlpineLocation
	 *            The object with an implementation of AlpineLocation interface to be removed.
	 */
	protected synchronized void unsetAlpineLocation(AlpineLocation oldAlpineLocation) {
		// The reference is cleared only when the instance being removed is the current one. A
		// replacement bound before the old one is unbound therefore survives.
		if (this.alpineLocation == oldAlpineLocation) {
			if (log.isLoggable(Level.FINEST)) {
				log.logp(Level.FINEST, CLASS_NAME, "unsetAlpineLocation", "AlpineLocation has been set to null." + oldAlpineLocation);
			}
			this.alpineLocation = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String storeBlob(String data) throws VaultServiceException {
		final String method = "storeBlob";
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, method, "Entry");

		// The vault is null before activate and after deactivate, so every call in those windows
		// fails here.
		if (vault == null) {
			throw new VaultServiceException("The vault is not available.");
		}
		if (data == null) {
			throw new VaultServiceException("The data to be stored in the vault is null.");
		}

		try {
			if (log.isLoggable(Level.FINEST))
				log.logp(Level.FINEST, CLASS_NAME, method, "Exit");
			return vault.storePassword(data);
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.PrototypeVaultService", "150", this, new Object[] {});
			throw new VaultServiceException("Failed to store supplied data in the vault.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String retrieveBlob(String uniqueKey) throws VaultServiceException {
		final String method = "retrieveBlob";
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, method, "uniqueKey=" + uniqueKey);

		if (vault == null) {
			throw new VaultServiceException("The vault is not available.");
		}
		if (uniqueKey == null) {
			throw new VaultServiceException("The uniqueKey is invalid, it cannot be null.");
		}

		try {
			if (log.isLoggable(Level.FINEST))
				log.logp(Level.FINEST, CLASS_NAME, method, "Exit");

			// Keys with the "_maestroLocalProp." prefix are answered only from the bootstrap
			// properties and never reach the vault. A missing key returns null. If the properties
			// were never loaded, the same key falls through to the vault instead.
			if (uniqueKey.startsWith("_maestroLocalProp.") && bootGenProperties != null) {
				return bootGenProperties.getProperty(uniqueKey);
			} else {
				return vault.retrievePassword(uniqueKey);
			}
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.PrototypeVaultService", "176", this, new Object[] { uniqueKey });
			throw new VaultServiceException("Failed to retrieve requested data from the vault with uniqueKey=" + uniqueKey, e);
		}
	}

	/**
	 * <p>
	 * Removes the string stored in the vault identified by the key entered as an argument.
	 * </p>
	 *
	 * @param uniqueKey
	 *            A String with the name of the uniqueKey string to be removed from the vault.
	 * @return True if the string identified by <code>uniqueKey</code> was successfully removed from the vault.
	 * @throws VaultServiceException
	 *             if an exception occurs.
	 */
	public boolean removeBlob(String uniqueKey) throws VaultServiceException {
		final String method = "removeBlob";
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, method, "uniqueKey=" + uniqueKey);

		if (vault == null) {
			throw new VaultServiceException("The vault is not available.");
		}
		if (uniqueKey == null) {
			throw new VaultServiceException("The uniqueKey is invalid, it cannot be null.");
		}

		try {
			if (log.isLoggable(Level.FINEST))
				log.logp(Level.FINEST, CLASS_NAME, method, "Exit");
			return vault.removePassword(uniqueKey);
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.PrototypeVaultService", "198", this, new Object[] { uniqueKey });
			throw new VaultServiceException("Failed to remove requested data from the vault with uniqueKey=" + uniqueKey, e);
		}
	}

	/**
	 * <p>
	 * Stores the absolute path to the location of the vault.
	 * </p>
	 *
	 * @param absoluteVaultPath
	 */
	private void setVaultLocation(String absoluteVaultPath) {
		this.vaultLocation = absoluteVaultPath;

		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, "setVaultLocation", "Vault is located in " + this.vaultLocation);

	}

	/**
	 *
	 * <p>
	 * This method retrieves the location of the vault.
	 * </p>
	 * It only retrieves the location if it has been properly initialized.
	 *
	 * @return A string with the absolute path to the file where the vault is stored, <code>null</code> if the location
	 *         is not available.
	 */
	protected String getVaultLocation() {
		// Returns null until getSecurityVault has reached setVaultLocation. After deactivate it
		// still returns the last path.
		return vaultLocation;
	}

	/**
	 * This method retrieves the absolute path to the directory with all of the shared resources.
	 *
	 * @param location
	 *            An implementation of AlpineLocation interface is a service that provides the location of shared
	 *            resources.
	 * @return A String with the absolute path to the resources directory.
	 * @throws VaultServiceException
	 *             If the path cannot be retrieved.
	 */
	private String getResourcesPath(AlpineLocation location) throws VaultServiceException {
		AlpineResource resources = null;
		// Short-circuit evaluation means resolveResource is called only for a non-null location. A
		// null location and an unresolved resource both end in the same exception.
		if (location == null || (resources = location.resolveResource(SHARED_RESOURCES_DIR)) == null) {
			throw new VaultServiceException("The location of the shared resources directory cannot be found.");
		}
		// Only the path part of the external URI is returned, so scheme and host are dropped.
		return resources.toExternalURI().getPath();
	}

	/**
	 * <p>
	 * This method returns the security vault based on the properties on the VaultService metatype.
	 * <p>
	 *
	 * @param config
	 *            A map object with the configuration properties for this implementation of VaultService.
	 * @return A vault object whose file path is set to the resolved vault location.
	 */
	private PasswordManagerCustom getSecurityVault(Map<?, ?> config) throws VaultServiceException {
		if (log.isLoggable(Level.FINEST))
			log.logp(Level.FINEST, CLASS_NAME, "getSecurityVault", "Configuration Map: " + config);

		/* Variable that stores the absolute path to the vault */
		String vaultAbsolutePath = null;

		/*
		 * If the server is running on an appliance the appliance vault must be retrieved, otherwise the vault must be
		 * set relative to the path of the shared resources directory.
		 */
		if (this.wcaHelper.onAppliance()) {

			/* Retrieve vault declared in the WebSphere appliance configuration. */
			String vaultLocation = (String) config.get(WCA_VAULT);
			// On an appliance the configured value is used as the absolute vault path unchanged.
			// It is not joined to the shared resources directory, and no directory is created for
			// it.
			if (vaultLocation == null || vaultLocation.isEmpty()) {
				throw new VaultServiceException("The location of the appliance vault in the VaultService configuration is null or empty.");
			}
			if (log.isLoggable(Level.FINEST))
				log.logp(Level.FINEST, CLASS_NAME, "getSecurityVault", "Appliance vault location: " + vaultLocation);
			vaultAbsolutePath = vaultLocation;

		} else {
			/* Retrieve vault path relative to the shared resources directory. */
			String vaultLocation = (String) config.get(VAULT_DIR);
			if (vaultLocation == null || vaultLocation.isEmpty()) {
				throw new VaultServiceException("The relative location of the vault in the VaultService configuration is null or empty.");
			}

			/* Resolve the absolute path to the vault */
			vaultAbsolutePath = getResourcesPath(alpineLocation) + vaultLocation;

			/* Create directory if it does not exists. */
			File vaultDir = new File(vaultAbsolutePath);
			// The full vault path, not just its parent, is created as a directory tree, including
			// any missing parents. This happens only in the non-appliance branch.
			if (!vaultDir.exists()) {
				if (log.isLoggable(Level.FINEST))
					log.logp(Level.FINEST, CLASS_NAME, "getSecurityVault", "The directory for the vault does not exist, one will be created.");
				vaultDir.mkdirs();
			}

		}

		// Set the value of the vault as a private property.
		setVaultLocation(vaultAbsolutePath);

		/* Create a vault based on the location that was set */
		PasswordManagerCustom vault = new PasswordManagerCustom();

		try {
			vault.setFilepath(vaultAbsolutePath);
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.PrototypeVaultService", "280", this, new Object[] { config });
			throw new VaultServiceException("An error ocurred when setting the file path location of the vault: " + e.getLocalizedMessage(), e);
		}

		return vault;
	}

}
