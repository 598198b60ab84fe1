package com.ibm.maestro.appmodel.metadata;

import com.ibm.maestro.util.MessageFormatter;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.utils.VDirectory;
import zero.json.Json;

/**
 * Utilities to manipulate metadata.
 */
public class MetadataUtils {
	private static final String CLASS_NAME = MetadataUtils.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * The utility to format log message and user interface message.
	 */
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.metadata.message.validation");
	
	/**
	 * Encode metadata into string.
	 * 
	 * @param metadata Input metadata to be encoded.
	 * @return Resulted JSON string, null if encoding fails.
	 */
	public static String encode(Map<String, Object> metadata) {
		// Failure is logged and null is returned, so callers must check for null.
		String result = null;
		try {
			result = Json.encode(metadata, true);
		} catch (Exception ex) {
			logger.logp(Level.WARNING, CLASS_NAME, "encode", msgFormatter.getLogMessage("EncodeMetadataError"), ex);
		}
		return result;
	}

	/**
	 * List files with specified suffix.
	 * 
	 * @param path The path where the files are located.
	 * @param suffix The suffix of the list of file.
	 * @return The list of files. 
	 */
	public static List<File> listFilesBySuffix(final String path, final String suffix) {
		FileFilter filter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				// A plain case-sensitive endsWith: suffix "json" matches both "a.json" and
				// "ajson".
				return file.getName().endsWith(suffix);
			}
		};
		
		return VDirectory.listFiles(path, filter);
	}
	
	//Returns all attributes for the input component metadata
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getAttributes(Map<String, Object> metadata) {
		// Element types are not checked; a non-List attributes value throws ClassCastException
		// here.
		return metadata == null ? null : (List<Map<String, Object>>)metadata.get(Constants.ATTRIBUTES);
	}
	
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getGroups(Map<String, Object> metadata) {
		return metadata == null ? null : (List<Map<String, Object>>)metadata.get(Constants.GROUPS);
	}
	
	//Returns a group of attributes for the input group
	@SuppressWarnings("unchecked")
	public static List<String> getGroupAttributes(Map<String, Object> group) {
		// Group attributes are lists of attribute ids, not attribute maps.
		return group == null ? null : (List<String>)group.get(Constants.ATTRIBUTES);
	}
}
