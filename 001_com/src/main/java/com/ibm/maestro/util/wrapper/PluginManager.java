/*
 * Serves the plugin index and each plugin's files, metadata, locale bundles and configuration. It
 * does this by calling the plugins service over ServiceConnection and by reading plugin artifacts
 * from the storehouse. getList is the entry point for most reads. It fetches the index with a
 * conditional GET and keeps the result in GlobalContext and in static fields. It also calls
 * refreshCache, which clears the local per-plugin file cache of any plugin whose ETag changed or
 * which vanished. File reads go through getCachedFile, which downloads an artifact once into
 * CacheManager under "/plugins/<name><path>", the same prefix refreshCache clears. Write calls map
 * HTTP statuses to the Maestro exception types.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.metadata.impl.InletMetadataLoader;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.constants.Constants;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIOException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllStateException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * A class responsible for managing the metadata and files associated with a maestro plugin
 */
@SuppressWarnings("unchecked")
public class PluginManager {
	/**
	 * GlobalContext key where getList stores the index it resolved. A later getList call that
	 * finds a value there returns it without contacting the service.
	 */
	private static final String REQUEST_PLUGIN_CACHED = "/request/pluginCached";
	private static final String CLASS_NAME = PluginManager.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.util.i18n.messages.appmessages");
	private static final MessageFormatter msgFormatter = new MessageFormatter(
			"com.ibm.maestro.util.i18n.messages.appmessages");
	private static final MessageFormatter msgFormatter_util = UtilMessages.utilMessageFormatter;
	/**
	 * Maps each plugin name to the ETag seen for it in the last full index. Only refreshCache
	 * replaces it, always as a whole new map, and refreshCache runs only inside the synchronized
	 * getList.
	 */
	private static Map<String, String> ETags = new HashMap<String, String>();
	/**
	 * ETag of the last 200 index response. It is sent as If-None-Match only while cachedPlugins is
	 * also set.
	 */
	private static String indexETag = null;

	/**
	 * Index body from the last 200 response. It is returned again whenever the service answers
	 * 304.
	 */
	private static List<Map<String, String>> cachedPlugins = null;

	/**
	 * Builds one PluginData for each index entry whose name is in pluginNames. The result follows
	 * index order, so a name missing from the index adds nothing. A null or empty set returns an
	 * empty list without fetching the index.
	 */
	public static List<PluginData> getAllMetadata(Set<String> pluginNames)
			throws IOException {
		final String METHOD = "getAllMetadata";
		if (pluginNames == null || pluginNames.isEmpty())
			return new ArrayList<PluginData>();

		List<PluginData> pluginDataList = new ArrayList<PluginData>();
		// Each index entry is a map of strings carrying at least "name" and "artifacts", plus
		// "enabled", "status", "patternTypePackage" and "ETag" as read elsewhere in this class.
		for (Map<String, String> plugin : getList()) {
			String name = plugin.get("name");
			if (pluginNames.contains(name)) {
				String baseUrl = plugin.get("artifacts");
				try { // a broken plugin (missing files, missing plugin
						// folder, etc) is skipped instead of failing the list
					List<String> files = StorehouseManager.getList(baseUrl);
					List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();
					Map<Locale, Map<String, Object>> resourceBundles = null;
					List<Map<String, Object>> tweakableMetadata = null;
					// The default empty list lets the loop below run harmlessly when the plugin
					// has no metadata.json.
					if (files.contains("appmodel/metadata.json"))
						metadata = getMetadata(name);
					for (Map<String, Object> part : metadata) {
						// Each metadata part gets the index's "enabled" value, so the flag
						// reflects the index and not the plugin's own file.
						part.put("enabled", plugin.get("enabled"));
					}
					if (files.contains("appmodel/locales/messages.json")) {
						resourceBundles = getResourceBundles(name);
						// An empty bundle map is turned into null, so PluginData sees the same
						// value for "no bundles" as for "no messages.json".
						if (resourceBundles == null
								|| resourceBundles.size() == 0)
							resourceBundles = null;
					}
					tweakableMetadata = new ArrayList<Map<String, Object>>();
					if (files.contains("appmodel/tweak.json")) {
						tweakableMetadata = getTweakableMetadata(name);
					}

					Map<String, Object> operationMetadata = null;
					if (files.contains("appmodel/operation.json")) {
						operationMetadata = getOperationMetadata(name);
					} else {
						operationMetadata = new HashMap<String, Object>();
					}

					List<Map<String, Object>> monitorUIMetadata = new ArrayList<Map<String, Object>>();
					// monitoring_ui.json is looked up at the plugin root, not under appmodel/ like
					// the other files.
					if (files.contains("monitoring_ui.json")) {
						monitorUIMetadata = getMonitoringUIMetadagta(name);
					}

					pluginDataList.add(new PluginData(
							name,
							metadata,
							tweakableMetadata,
							operationMetadata,
							monitorUIMetadata,
							resourceBundles));
				} catch (MaestroResourceNotFoundException e) {
					// no-op because we want to continue building pluginDataList
				} catch (Exception e) {
					// A not-found error skips the plugin silently. Any other failure is logged
					// with the plugin name and also skips only that plugin, so one broken plugin
					// cannot empty the whole list.
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							METHOD, "Plugin.listInvalidPlugin", new Object[] {
									name, e.getMessage() }, e);
				}
			}
		}

		return pluginDataList;
	}

	/**
	 * Reads config_overrides.json and falls back to config.json only on a not-found error. If both
	 * reads fail, the outer catch logs a warning, and the result holds just the four index fields.
	 */
	private static Map<String, Object> getPluginMetadata(
			Map<String, String> plugin) {

		final String METHOD = "getPluginMetadata";

		String baseUrl = plugin.get("artifacts");
		String name = plugin.get("name");

		Map<String, Object> metadata = new HashMap<String, Object>();
		try {
			try {
				metadata = StorehouseManager.getMetadata(baseUrl
						+ "config_overrides.json");
			} catch (MaestroResourceNotFoundException ex) {
				metadata = StorehouseManager.getMetadata(baseUrl
						+ "config.json");
			}
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					METHOD, "Plugin.listInvalidPlugin", new Object[] {
							name, e.getMessage() }, e);
		}

		// These index fields are written last, so they overwrite any keys of the same name from
		// the config files.
		metadata.put("name", name);
		metadata.put("enabled", plugin.get("enabled"));
		metadata.put("status", plugin.get("status"));
		metadata.put("patternTypePackage",
				plugin.get("patternTypePackage"));
		return metadata;
	}

	/**
	 * Returns config details only for index entries named in plugins. The order is the index
	 * order, not the argument order.
	 */
	public static List<Map<String, Object>> getListWithDetails(List<String> plugins) {
		final String METHOD = "getListWithDetails";

		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();

		for (Map<String, String> plugin : getList()) {
			String name = plugin.get("name");
			if (plugins.contains(name)) {
				Map<String, Object> metadata = getPluginMetadata(plugin);
				returnList.add(metadata);
			}
		}
		return returnList;

	}
	
	/**
	 * Loads config details for every plugin and keeps those that contain all query entries. The
	 * "count" value is taken through MapUtil.clearKey before matching and then given to
	 * ListUtil.getSubList to cap the result. A null query keeps every plugin.
	 */
	public static List<Map<String, Object>> getListWithDetails(
			Map<String, String> query) {

		final String METHOD = "getListWithDetails";

		String countStr = MapUtil.clearKey(query, "count");
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();

		for (Map<String, String> plugin : getList()) {
			
			Map<String, Object> metadata = getPluginMetadata(plugin);

			if (query != null) {
				// Each plugin's config is loaded before the filter is applied, so this costs one
				// metadata read per plugin in the index, however selective the query is.
				if (MapUtil.isContainAll(metadata, query))
					returnList.add(metadata);
			} else
				returnList.add(metadata);
		}

		returnList = ListUtil.getSubList(returnList, countStr);
		return returnList;

	}

	/**
	 * Returns just the plugin names in index order, capped by the "count" entry of query in the
	 * same way as getListWithDetails.
	 */
	public static List<String> getPluginList(Map<String, String> query) {

		String countStr = MapUtil.clearKey(query, "count");
		List<String> returnList = new ArrayList<String>();

		for (Map<String, String> plugin : getList()) {
			String name = plugin.get("name");
			returnList.add(name);
		}

		returnList = ListUtil.getSubList(returnList, countStr);
		return returnList;
	}

	/**
	 * Looks up one plugin by exact, case-sensitive name. The first match wins. No match throws
	 * MaestroResourceNotFoundException, whereas getPluginArtifactsURL matches names ignoring case.
	 */
	public static Map<String, Object> getDetails(String pluginName)
			throws URISyntaxException {
		Map<String, Object> metadata = null;

		for (Map<String, String> plugin : getList()) {
			String name = plugin.get("name");
			if (pluginName.equals((name))) {
				metadata = getPluginMetadata(plugin);
				break;
			}
		}

		if (metadata == null) {
			throw new MaestroResourceNotFoundException(msgFormatter.getMessage(
					"Plugin.notFound", new Object[] { pluginName }));
		}

		return metadata;

	}

	/**
	 * Compares the new index with the stored ETags and clears the file cache of changed or removed
	 * plugins. Work is done on a copy that is swapped in at the end. Example: ETags {a:1, b:2},
	 * new index a:1, c:3. a is unchanged and kept. c is recorded without clearing anything. b is
	 * left in keySet, so its cache is cleared and it is dropped. The result is {a:1, c:3}.
	 */
	private static void refreshCache(List<Map<String, String>> plugins) {
		final String METHOD = "refreshCache";

		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.putAll(ETags);
		// keySet starts with every known name. Each name found in the new index is removed from
		// it, so whatever remains afterwards belongs to deleted plugins.
		Set<String> keySet = new HashSet<String>(tempMap.keySet());

		for (Map<String, String> plugin : plugins) {
			String name = plugin.get("name");
			String pluginETag = plugin.get("ETag");
			if (tempMap.containsKey(name)) {
				String ETag = tempMap.get(name);
				keySet.remove(name);
				// A null ETag on either side counts as a change, so such a plugin's cache is
				// cleared on every full index fetch.
				if (ETag != null && pluginETag != null
						&& ETag.equals(pluginETag)) {
					continue;
				} else {
					// Clean the cache for the Plugin
					CacheManager.cleanCache("/plugins/" + name);
					tempMap.put(name, pluginETag);
				}
			} else {
				// Remember the ETag of a new Plugin
				tempMap.put(name, pluginETag);
			}
		}

		// Delete cache if the plugin has been deleted
		for (String name : keySet) {
			CacheManager.cleanCache("/plugins/" + name);
			tempMap.remove(name);
		}

		// Clean all loaded metadata
		InletMetadataLoader.cleanMetadata();

		ETags = tempMap;

	}

	/**
	 * Returns the index. It first looks for a value already stored in GlobalContext. Otherwise it
	 * makes a conditional GET to PLUGINS_URL. A 200 stores the new ETag, refreshes caches and
	 * keeps the body. A 304 reuses cachedPlugins. Any other status throws MaestroDefaultException.
	 * The method is synchronized, so the static ETag and cache fields are updated by one thread at
	 * a time.
	 */
	public static synchronized List<Map<String, String>> getList() {
		final String METHOD = "getList";
		List<Map<String, String>> cachedResult = (List<Map<String, String>>) GlobalContext.zget(REQUEST_PLUGIN_CACHED, null);
		if (cachedResult != null)
			return cachedResult;

		ServiceConnection service = new ServiceConnection();
		try {
			// If-None-Match is sent only when both a cached body and its ETag exist. The first
			// call therefore always asks for the full index, and a 304 is only possible when
			// cachedPlugins is non-null.
			if (cachedPlugins != null && indexETag != null) {
				List<Object> header = new ArrayList<Object>();
				header.add(indexETag);

				service.setRequestHeader("If-None-Match", header);
			}

			int responseStatus = service.requestService(ConfigUtils.PLUGINS_URL,
					Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				indexETag = service.getFirstResponseHeader("ETag");
				List<Map<String, String>> result = (List<Map<String, String>>) service
						.getDecodeResult();

				// refreshCache must see the new list before it is published. Otherwise readers
				// could be handed stale cached files for a changed plugin.
				refreshCache(result);
				
				GlobalContext.zput(REQUEST_PLUGIN_CACHED, result);

				cachedPlugins = result;

				return cachedPlugins;
			case 304:
				GlobalContext.zput(REQUEST_PLUGIN_CACHED, cachedPlugins);

				return cachedPlugins;
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}

		} finally {
			// The connection is closed on every path, including the exception thrown for an
			// unexpected status.
			service.close();
		}

	}

	/**
	 * Calls getList so the index and indexETag are current before indexETag is returned. When the
	 * list is already stored in GlobalContext, no request is made and the last recorded ETag is
	 * returned.
	 */
	public static String getLatestETag() {
		getList();
		return indexETag;
	}

	/**
	 * POSTs a gzip plugin archive. A 201 returns the decoded response map. A 400 reports the
	 * body's "cause", falling back to its "message". A 409 throws MaestroIllStateException with an
	 * empty name argument. Any other status throws MaestroDefaultException.
	 */
	public static Map<String, Object> createPlugin(InputStream compressedFile)
			throws URISyntaxException {
		final String METHOD = "createPlugin";

		ServiceConnection service = new ServiceConnection();
		try {
			service.setContentType("application/x-gzip");
			service.setRequestBody(compressedFile);

			int responseStatus = service.requestService(ConfigUtils.PLUGINS_URL,
					Connection.Operation.POST);
			switch (responseStatus) {
			case 201:
				return (Map<String, Object>) service.getDecodeResult();
			case 400: {
				Map<String, Object> json = (Map<String, Object>) service
						.getDecodeResult();
				String message = (String) json.get("cause");
				if (message == null)
					message = (String) json.get("message");
				throw new MaestroDefaultException(400, message);
			}
			case 409:
				throw new MaestroIllStateException(msgFormatter.getMessage(
						"Plugin.exist", new Object[] { "" }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}

		} finally {
			service.close();
		}
	}

	/**
	 * The name is path-encoded and joined directly to PLUGINS_URL, with no separator added here.
	 */
	private static String getPluginURL(String name) throws URISyntaxException {
		String encodedName = InletEncoder.encodePath(name);

		return ConfigUtils.PLUGINS_URL + encodedName;
	}

	/**
	 * @return true if plugin is deleted and false if plugin does not exist
	 */
	public static boolean delete(String name) throws URISyntaxException {
		final String METHOD = "delete";

		ServiceConnection service = new ServiceConnection();

		try {
			// A 200 means deleted and a 404 means no such plugin. Any other status throws. No
			// local cache is touched here.
			int responseStatus = service.requestService(getPluginURL(name),
					Connection.Operation.DELETE);
			switch (responseStatus) {
			case 200:
				return true;
			case 404:
				return false;
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}

		} finally {
			service.close();
		}
	}

	/**
	 * Loads the plugin's metadata and locale bundles and lets PluginData localize the metadata.
	 */
	public static List<Map<String, Object>> getLocalizedMetadata(String name)
			throws IOException {
		List<Map<String, Object>> metadata = getMetadata(name);
		Map<Locale, Map<String, Object>> resourceBundles = getResourceBundles(name);
		PluginData data = new PluginData(name, metadata, null,
				null, null, resourceBundles);
		data.localizeMetadata();
		return data.getMetadata();
	}

	/**
	 * A missing metadata.json yields an empty list rather than an error. Otherwise the image,
	 * thumbnail and helpFile paths are prefixed with the plugin name before returning.
	 */
	public static List<Map<String, Object>> getMetadata(String name)
			throws IOException {
		List<Map<String, Object>> metadata = null;

		try {
			metadata = getJsonData(name, "/appmodel/metadata.json");
		} catch (FileNotFoundException e) {
			return new ArrayList<Map<String, Object>>();
		}

		preprocessMetadata(name, metadata);
		return metadata;
	}

	/**
	 * Any failure, including a missing tweak.json, is logged as SEVERE and returns an empty list.
	 */
	public static List<Map<String, Object>> getTweakableMetadata(String name) {
		final String METHOD = "getTweakableMetadata";

		List<Map<String, Object>> tweakableMetadata = new ArrayList<Map<String, Object>>();

		try {
			tweakableMetadata = getJsonData(name, "/appmodel/tweak.json");
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
					e.getMessage(), e);
		}

		return tweakableMetadata;
	}

	/**
	 * Reads monitoring_ui.json from the plugin root. Any failure is logged as SEVERE and returns
	 * an empty list.
	 */
	public static List<Map<String, Object>> getMonitoringUIMetadagta(String name) {
		final String METHOD = "getMonitoringUIMetadagta";
		List<Map<String, Object>> monitoringUIMetadata = new ArrayList<Map<String, Object>>();

		try {
			monitoringUIMetadata = getJsonData(name, "/monitoring_ui.json");
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
					e.getMessage(), e);
		}

		return monitoringUIMetadata;
	}

	/**
	 * Reads appmodel/operation.json. Any failure is logged as SEVERE and returns an empty map.
	 */
	public static Map<String, Object> getOperationMetadata(String name) {
		final String METHOD = "getOperationMetadata";
		Map<String, Object> operationMetadata = new HashMap<String, Object>();
		try {
			operationMetadata = getJsonData(name,
					"/appmodel/operation.json");
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD,
					e.getMessage(), e);
		}
		return operationMetadata;
	}

	/**
	 * Rewrites entries in place so their file references start with the plugin folder. Example:
	 * plugin "web" with image "img/a.png" becomes "web/img/a.png". Null or all-blank values are
	 * left as they are.
	 */
	private static void preprocessMetadata(String name,
			List<Map<String, Object>> metadata) {
		for (Map<String, Object> entry : metadata) {
			String imagePath = (String) entry.get("image");
			String thumbnailPath = (String) entry.get("thumbnail");
			String helpFilePath = (String) entry.get("helpFile");

			if (imagePath != null && imagePath.trim().length() != 0) {
				entry.put("image", name + "/" + imagePath);
			}

			if (thumbnailPath != null && thumbnailPath.trim().length() != 0) {
				entry.put("thumbnail", name + "/" + thumbnailPath);
			}

			if (helpFilePath != null && helpFilePath.trim().length() != 0) {
				entry.put("helpFile", name + "/" + helpFilePath);
			}
		}
	}

	/**
	 * Decodes the cached file at path and casts it to whatever type the caller assigns. A JSON
	 * shape that does not match fails with ClassCastException at the call site. The stream is
	 * closed even when decoding throws.
	 */
	private static <T> T getJsonData(String name, String path)
			throws FileNotFoundException, IOException {
		InputStream is = getInputStream(name, path);
		try {
			T result = (T) Json.decode(is);
			return result;
		} finally {
			is.close();
		}
	}

	/**
	 * Makes sure the artifact is in the local cache and returns its cache key. path must start
	 * with "/" because the artifacts base has no trailing slash. Example: artifacts "X/" gives
	 * base "X", and path "/appmodel/tweak.json" is fetched from "X/appmodel/tweak.json". If the
	 * storehouse lacks the resource, the partly created file is deleted and FileNotFoundException
	 * is thrown.
	 */
	public static String getCachedFile(String name, String path)
			throws FileNotFoundException {
		final String METHOD = "getCachedFile";

		String cachePath = "/plugins/" + name + path;
		if (!CacheManager.isExists(cachePath)) {
			File file = CacheManager.getCachedFile(cachePath);
			try {
				String baseURL = getPluginArtifactsURL(name);
				// The storehouse copy is written only if the parent folders for the cache file
				// exist or could be created.
				if (FileUtil.createParentFolders(file))
					StorehouseManager.writeTo(baseURL + path, file);
			} catch (MaestroResourceNotFoundException ex) {
				try {
					FileUtil.deleteFile(file);
				} catch (IOException e) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
							e.getMessage(), e);
				}
				throw new FileNotFoundException();
			}
		}

		return cachePath;

	}

	/**
	 * Returns a stream over the cached copy, downloading it first if needed. The caller must close
	 * the stream.
	 */
	public static InputStream getInputStream(String name, String path)
			throws FileNotFoundException {
		String cachePath = getCachedFile(name, path);
		return CacheManager.readCache(cachePath);
	}

	/**
	 * Lists the plugin's parts folder. The base URL has no trailing slash, so "/parts/" supplies
	 * both separators. A missing folder logs a warning, logs the stack trace at FINE and returns
	 * an empty list.
	 */
	public static List<String> getParts(String name) {
		final String METHOD = "getParts";
		String baseUrl = getPluginArtifactsURL(name);
		try {
			List<String> parts = StorehouseManager.getList(baseUrl + "/parts/",
					false, false);
			return parts;
		} catch (MaestroResourceNotFoundException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
					e.getMessage());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD,
					MaestroExceptionHandler.getStackTraceString(e));
			return new ArrayList<String>();
		}

	}

	/**
	 * Finds the artifacts URL of the first index entry whose name matches ignoring case. Entries
	 * that are null or lack "name" are logged and skipped. A match with no "artifacts", or no
	 * match at all, throws MaestroResourceNotFoundException.
	 */
	private static String getPluginArtifactsURL(String name) {
		final String METHOD = "getPluginArtifactsURL";

		for (Map<String, String> plugin : getList()) {

			if (plugin != null && plugin.containsKey("name")) {
				String pluginName = plugin.get("name");
				if (pluginName.equalsIgnoreCase(name)) {
					String url = plugin.get("artifacts");
					if (url != null)
						// Return the URL to the plugin base, without the
						// trailing slash
						return url.substring(0, url.length() - 1);
					else {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME,
								METHOD, "Invalid plugin data: " + plugin);
						throw new MaestroResourceNotFoundException(
								msgFormatter.getMessage("Plugin.notFound",
										new Object[] { name }));
					}
				}
			} else
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
						"Invalid plugin data: " + plugin);

		}
		throw new MaestroResourceNotFoundException(msgFormatter.getMessage(
				"Plugin.notFound", new Object[] { name }));

	}

	public static String LOCALES_PATH = "/appmodel/locales/";
	public static String MESSAGES_RESOURCE = "/messages.json";
	/**
	 * Holds 14, the length of "/messages.json", and is used to cut the locale folder out of a
	 * resource URL.
	 */
	public static int MESSAGES_RESOURCE_LENGTH = MESSAGES_RESOURCE.length();
	private static final String JAVA_LOCALE_SPLITTER = "_";

	/**
	 * Maps each locales/<locale>/messages.json under the plugin to a Locale and its decoded JSON
	 * map. A messages.json directly in locales/ becomes Locale.ROOT. Folder names with one or two
	 * "_" parts become language or language-country locales. Deeper folders or longer names are
	 * logged and skipped. A bundle that fails to read or is not a JSON object is logged and left
	 * out.
	 */
	public static Map<Locale, Map<String, Object>> getResourceBundles(
			String name) {
		final String METHOD = "getResourceBundles";
		Map<Locale, Map<String, Object>> resourceBundles = new HashMap<Locale, Map<String, Object>>();
		String pluginArtifactsURL = getPluginArtifactsURL(name);
		String localesURL = pluginArtifactsURL + LOCALES_PATH;
		int n = localesURL.length();

		try {
			List<String> resources = StorehouseManager
					.getAllResources(localesURL);
			for (String resource : resources) {
				if (resource.endsWith(MESSAGES_RESOURCE)) {

					// n is the length of the locales URL, so this keeps only the part after
					// "locales/". Example: ".../locales/en_US/messages.json" gives
					// "en_US/messages.json", which has length 19.
					String localeString = resource.substring(n,
							resource.length());
					int m = localeString.length();

					Locale locale = null;

					// "messages.json" alone has length 13, that is MESSAGES_RESOURCE_LENGTH minus
					// the missing leading slash, so it marks the root bundle.
					if (m == MESSAGES_RESOURCE_LENGTH - 1) {
						locale = Locale.ROOT;
					} else {
						// Continuing the example, 19 - 14 = 5, which leaves "en_US", and that is
						// split into Locale("en", "US").
						localeString = localeString.substring(0, m
								- MESSAGES_RESOURCE_LENGTH);

						// A slash left here means the file sits more than one folder below
						// locales/, such as "a/b/messages.json". Such files are not mapped to a
						// locale.
						if (localeString.indexOf("/") >= 0) {
							LogHelper.log(logger, Level.WARNING, CLASS_NAME,
									METHOD,
									"Plugin.unsupportLocale", new Object[] {
									name, resource });
							continue;
						}

						String[] localeNames = localeString
								.split(JAVA_LOCALE_SPLITTER);

						if (localeNames.length == 1) {
							locale = new Locale(localeNames[0]);
						} else if (localeNames.length == 2) {
							locale = new Locale(localeNames[0], localeNames[1]);
						} else {
							LogHelper.log(logger, Level.WARNING, CLASS_NAME,
									METHOD,
									"Plugin.unsupportLocale", new Object[] {
									name, resource });
							continue;
						}
					}

					try {
						Object object = null;
						// Only resources under this plugin's own artifacts URL are read. The
						// remaining relative path, such as
						// "/appmodel/locales/en_US/messages.json", goes through the local file
						// cache. Resources outside that prefix are ignored without a log entry.
						if (resource.startsWith(pluginArtifactsURL)) {
							String relativeUrl = resource
									.substring(pluginArtifactsURL.length());
							object = getJsonData(name, relativeUrl);
							if (object instanceof Map)
								resourceBundles.put(locale,
										(Map<String, Object>) object);
							else
								LogHelper.log(logger, Level.WARNING,
										CLASS_NAME, METHOD,
										"Plugin.invalidResouceBundle",
										new Object[] { name, resource });
						}
					} catch (Exception e) {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
								"Plugin.invalidResouceBundle", new Object[] {
										name, resource }, e);
					}
				}
			}
		} catch (MaestroResourceNotFoundException ex) {
			// no locales folder: no resource bundles
		}

		return resourceBundles;
	}

	/**
	 * Get plugin configuration
	 */
	protected static Map<String, Object> getConfig(String name)
			throws URISyntaxException {
		final String METHOD = "getConfig";

		ServiceConnection service = new ServiceConnection();
		try {

			// GETs <plugin>/config. A 200 returns the decoded map, a 404 throws
			// MaestroResourceNotFoundException, and other statuses throw MaestroDefaultException.
			int responseStatus = service.requestService(getPluginURL(name)
					+ "/" + "config", Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				return (Map<String, Object>) service.getDecodeResult();
			case 404:
				throw new MaestroResourceNotFoundException(
						msgFormatter_util.getMessage(
								"PLUGINMGR_GETCONFIG_CANNOTFIND",
								new Object[] { name }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}

		} finally {
			service.close();
		}
	}

	private static List getConfigMeta(String name) throws URISyntaxException {
		final String METHOD = "getConfigMeta";

		ServiceConnection service = new ServiceConnection();
		try {

			// The "config?meta" request returns the config attribute descriptions as a raw list.
			// updateConfigWithParts reads each item's "id", "type" and "path".
			int responseStatus = service.requestService(getPluginURL(name)
					+ "/" + "config?meta", Connection.Operation.GET);
			switch (responseStatus) {
			case 200:
				return (List) service.getDecodeResult();
			case 404:
				throw new MaestroResourceNotFoundException(
						msgFormatter_util.getMessage(
								"PLUGINMGR_GETCONFIG_CANNOTFINDMORE",
								new Object[] { name }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}

		} finally {
			service.close();
		}
	}

	/**
	 * Returns the localized config attribute list under "metadata" and the current config under
	 * "config". If the attribute list is not found, the error is logged and an empty map is
	 * returned without calling getConfig. A not-found error from getConfig itself is not caught
	 * here.
	 */
	public static Map<String, Object> getConfigInfo(String name)
			throws URISyntaxException {
		final String METHOD = "getConfigInfo";

		Map<String, Object> configInfo = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> metadata = getConfigMeta(name);
			Map<Locale, Map<String, Object>> resourceBundles = getResourceBundles(name);
			// The attribute list is localized with the plugin's own locale bundles, in the same
			// way getLocalizedMetadata treats appmodel metadata.
			PluginData data = new PluginData(name, metadata, null, null,null,
					resourceBundles);
			data.localizeMetadata();

			configInfo.put("metadata", data.getMetadata());
		} catch (MaestroResourceNotFoundException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
					"Plugin.congifMetadataNotFound", new Object[] { name,
							e.getMessage() }, e);
			return configInfo;
		}

		try {
			configInfo.put("config", getConfig(name));
		} catch (URISyntaxException e) {
			throw e;
		}

		return configInfo;
	}

	/**
	 * get json data from request parameter jsonData
	 */
	private static Map<String, Object> extractJsonData(String param) {
		// Reads a string request value from GlobalContext and decodes it as a JSON object. A
		// decode failure is rethrown as MaestroIOException.
		String jsonDataString = (String) GlobalContext.zget(param);
		Map<String, Object> jsonData;
		try {
			jsonData = (Map<String, Object>) Json.decode(jsonDataString);
			return jsonData;
		} catch (IOException e) {
			e.printStackTrace();
			throw new MaestroIOException(e);

		}
	}

	/**
	 * keep only the parms of jsonData that are described by the
	 * configuration metadata
	 */
	private static void filterConfigByMeta(Map<String, Object> jsonData,
			List<Map<String, Object>> attributes) {
		// Replaces jsonData's "parms" map with only the keys that have a matching attribute id
		// "parms.<key>", compared ignoring case. Example: parms {port:80, debug:true} with the
		// single id "parms.PORT" leaves {port:80}. Other top-level keys are kept. A non-null
		// jsonData must contain a "parms" map.
		if (jsonData == null || attributes == null)
			return;
		Map<String, Object> parmInMeta = new HashMap<String, Object>();
		Map<String, Object> parms = (Map<String, Object>) jsonData.get("parms");
		for (String key : parms.keySet()) {
			boolean inMeta = false;
			for (Map<String, Object> meta : attributes) {
				if (("parms." + key).equalsIgnoreCase((String) meta.get("id"))) {
					inMeta = true;
				}
			}
			if (inMeta)
				parmInMeta.put(key, parms.get(key));
		}
		jsonData.put("parms", parmInMeta);
	}

	/**
	 * update plugin config after upload parts.
	 */

	public static void updateConfigWithParts(String name)
			throws URISyntaxException, FileNotFoundException {
		final String METHOD = "updateConfigWithParts";
		Map<String, Object> jsonData = extractJsonData("/request/params/jsonData");
		List<Map<String, Object>> attributes = getConfigMeta(name);
		filterConfigByMeta(jsonData, attributes);
		Map<String, Map<String, String>[]> uploadedFiles = (Map<String, Map<String, String>[]>) GlobalContext
				.zget("/request/files");

		for (Map<String, Object> propMetadata : attributes) {
			if (propMetadata.get("type") != null
					&& propMetadata.get("type").equals("file")) {
				// Uploaded files are keyed by the attribute id, and only the first file of each id
				// is used.
				Map<String, String>[] files = uploadedFiles.get(propMetadata
						.get("id"));
				if (files != null) {
					String filePath = files[0].get(Constants.MUL_PART_FILE_PATH);
					String fileName = files[0].get("filename");

					// Both indexes are taken from the original name to strip client folders.
					// Example: "C:\d\a.txt" has no "/", so the first cut keeps it all, and the
					// last "\" at 4 then leaves "a.txt". Likewise "d/a.txt" gives "a.txt".
					fileName = InletEncoder.encodePath(fileName.substring(
							fileName.lastIndexOf("/") + 1).substring(
							fileName.lastIndexOf("\\") + 1));
					InputStream is = new FileInputStream(filePath);

					ServiceConnection service = new ServiceConnection();
					try {

						service.setContentType("application/octet-stream");
						service.setRequestBody(is);
						String path = (String) propMetadata.get("path") + "/"
								+ fileName;
						String url = getPluginURL(name) + "/" + "artifacts" + "/"
								+ path;

						int responseStatus = service.requestService(url,
								Connection.Operation.PUT);
						switch (responseStatus) {
						case 200:
							//replace the Plugin File ID with new path.
							setConfigValueByPath(jsonData, (String)propMetadata.get("id"), path);
							break;
						case 403:
							throw new MaestroDefaultException(responseStatus,
									msgFormatter.getMessage(
											"Storehouse.notAllowed",
											new Object[] { name }));
						case 404:
							throw new MaestroResourceNotFoundException(
									msgFormatter.getMessage("Plugin.notFound",
											new Object[] { name }));
						default:
							throw new MaestroDefaultException(responseStatus,
									service.getResultString());
						}

					} finally {
						service.close();
					}

				}
			}
		}
		//update the plugin config.
		updateConfig(name, jsonData);
	}

	/**
	 * update plugin configuration.
	 */
	private static void updateConfig(String name,
			Map<String, Object> configObj) throws URISyntaxException {
		final String METHOD = "updateConfig";

		// PUTs the whole config object to <plugin>/config_overrides. A 403 maps to the storehouse
		// not-allowed message, and a 404 throws MaestroResourceNotFoundException.
		ServiceConnection service = new ServiceConnection();
		try {
			service.setContentType("application/json");
			service.setRequestBody(configObj);

			int responseStatus = service.requestService(getPluginURL(name)
					+ "/" + "config_overrides", Connection.Operation.PUT);
			switch (responseStatus) {
			case 200:
				break;
			case 403:
				throw new MaestroDefaultException(responseStatus,
						msgFormatter.getMessage("Storehouse.notAllowed",
								new Object[] { name }));
			case 404:
				throw new MaestroResourceNotFoundException(
						msgFormatter.getMessage("Plugin.notFound",
								new Object[] { name }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}
		} finally {
			service.close();
		}
	}

	/**
	 * get the  value from configuration object followed the path
	 */
	private static Object getConfigValueByPath(Map<String, Object> configObj, String path){
		if (configObj == null)
			return null;
		// The path is dotted, and a segment may end in "[n]" to index a list. Example:
		// "parms.items[1].x" reads parms, then items.get(1), then x. A bracket part that is not
		// all digits is treated as a plain map key, so "a[x]" is looked up literally.
		String[] paths = path.split("\\.");
		Object temp = configObj;
		for(int i=0; i<paths.length; i++){
			if(paths[i].endsWith("]") && paths[i].lastIndexOf("[") != -1){
				String indexStr = paths[i].substring(paths[i].lastIndexOf("[")+1, paths[i].length()-1);
				if(indexStr.matches("[0-9]*")){
					Integer index = Integer.parseInt(indexStr);
					String attr = paths[i].substring(0, paths[i].lastIndexOf("["));
					List<Object> tempList = (List<Object>)((Map<String, Object>)temp).get(attr);
					temp = tempList.get(index);
				} else {
					temp = ((Map<String, Object>)temp).get(paths[i]);
				}
			} else {
				temp = ((Map<String, Object>)temp).get(paths[i]);
			}
		}

		return temp;
	}
	/**
	 * update the value of configuration object followed the path.
	 */
	private static void setConfigValueByPath(Map<String, Object> configObj, String path, Object value){
		if (configObj == null)
			return;
		// Walks the same dotted path as getConfigValueByPath but writes at the last segment. A
		// plain key is put into the map, creating it if needed, while "[n]" calls List.set, so
		// index n must already exist. Example: "parms.files[0]" sets element 0 of parms.files.
		String[] paths = path.split("\\.");
		Object temp = configObj;
		for(int i=0; i<paths.length; i++){
			if(paths[i].endsWith("]") && paths[i].lastIndexOf("[") != -1){
				String indexStr = paths[i].substring(paths[i].lastIndexOf("[")+1, paths[i].length()-1);
				if(indexStr.matches("[0-9]*")){
					Integer index = Integer.parseInt(indexStr);
					String attr = paths[i].substring(0, paths[i].lastIndexOf("["));
					List<Object> tempList = (List<Object>)((Map<String, Object>)temp).get(attr);
					if(i == paths.length - 1){
						tempList.set(index, value);
						break;
					}
					temp = tempList.get(index);
				} else {
					if(i == paths.length - 1){
						((Map<String, Object>)temp).put(paths[i], value);
						break;
					}
					temp = ((Map<String, Object>)temp).get(paths[i]);
				}
			} else {
				if(i == paths.length - 1){
					((Map<String, Object>)temp).put(paths[i], value);
					break;
				}
				temp = ((Map<String, Object>)temp).get(paths[i]);
			}
		}
	}


	/**
	 * Update plugin metadata
	 */
	public static void updateAppMetadata(String name,
			List<Map<String, Object>> metadata) throws URISyntaxException {
		final String METHOD = "updateAppMetadata";

		ServiceConnection service = new ServiceConnection();
		try {
			service.setContentType("application/json");
			service.setRequestBody(metadata);

			// PUTs the metadata list to <plugin>/metadata. A 404 throws
			// MaestroResourceNotFoundException, and any other non-200 status throws
			// MaestroDefaultException.
			int responseStatus = service.requestService(getPluginURL(name)
					+ "/" + "metadata", Connection.Operation.PUT);
			switch (responseStatus) {
			case 200:
				break;
			case 404:
				throw new MaestroResourceNotFoundException(
						msgFormatter_util.getMessage(
								"PLUGINMGR_GETCONFIG_CANNOTFIND",
								new Object[] { name }));
			default:
				throw new MaestroDefaultException(responseStatus,
						service.getResultString());
			}
		} finally {
			service.close();
		}
	}

	/**
	 * updloads a plugin artifact file into storehouse. The file name is
	 * concatenated to the plugin name to form full path.
	 *
	 * @param pluginName
	 *            the name of the plugin which the artifact will be uploaded to
	 * @param fileName
	 *            the name of the artifact file
	 * @param artifact
	 *            the stream of artifact file
	 * @return the final uploading URI
	 */
	public static String uploadArtifact(String pluginName, String fileName,
			InputStream artifact) throws MaestroResourceNotFoundException,
			URISyntaxException {
		final String METHOD = "uploadArtifact";

		String uploadPath = getArtifactURL(pluginName, fileName);
		// The upload goes to the service's artifact URL. A false result from
		// StorehouseManager.update becomes InletClientException, and the URL is returned only on
		// success.
		boolean result = StorehouseManager.update(uploadPath, artifact,
				"application/octet-stream");
		if (!result)
			throw new InletClientException(msgFormatter.getMessage("Artifact.uploadFailed"));
		else
			return uploadPath;
	}

	/**
	 * construct the full URL of a plugin artifact. The URL start from plugin
	 * name and concatenated with artifact name.
	 *
	 * @param name
	 *            the name of the plugin which holds the artifact
	 * @param artifactName
	 *            the name of the artifact file
	 * @return full URL
	 */
	private static String getArtifactURL(String name, String artifactName)
			throws URISyntaxException {
		// Only the plugin name passes through InletEncoder. artifactName is appended as given, so
		// any "/" in it adds further path segments.
		return getPluginURL(name) + "/artifacts" + "/" + artifactName;
	}

}
