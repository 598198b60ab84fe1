package com.ibm.maestro.common.utils;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for localized messages, appliance URIs, plugin scope strings and version strings.
 */
public class CommonUtils {
	
	private static final String CLASS_NAME = CommonUtils.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	
	/**
	* Property key used to set the component name of a declarative services component.
	*/
	public static final String COMPONENT_NAME = "component.name";
	
	/* 
	 * The scope separator splits a plugin scope into name and version; the version
	 * component separator splits a version into its numeric components.
	 */
	public static final char SCOPE_SEPARATOR = '/';
	public static final char VERSION_COMPONENT_SEPARATOR = '.';
	
	/**
	 * Formats a common message. Without the common service instance, it falls back to this
	 * logger's bundle, which is not tied to the request locale.
	 */
	public static String getMessageForRequestLocale(String messageID, Object... parms)
	{
		CommonServiceImpl csi = CommonServiceImpl.instance();
		
		if (csi == null) {
			// A messageID missing from the bundle throws MissingResourceException here rather than
			// returning a default.
			ResourceBundle rb = logger.getResourceBundle();
			// The cast passes parms as the argument array instead of wrapping it as a single
			// argument.
			return MessageFormat.format(rb.getString(messageID), parms);
		}
		
		return csi.getMessageForRequestLocale("com.ibm.maestro.common.i18n.commonmessages", null, messageID, parms);
	}
	
	/**
	 * Computes a portable URI for an appliance: the host name is replaced with the hardcoded 127.0.0.1 value.
	 * Returns null if the resulting URI cannot be built.
	 */
	public static URI getPortableApplianceURI(URI appURI) {
		URI portableAppURI = null;
		try {
			// Only the host changes. Scheme, user info, port (-1 when absent), path, query and
			// fragment are carried over.
			portableAppURI = new URI(appURI.getScheme(), appURI.getUserInfo(), "127.0.0.1", appURI.getPort(),
					appURI.getPath(), appURI.getQuery(), appURI.getFragment());
		} catch (URISyntaxException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.common.utils.CommonUtils", "60", null, new Object[] { appURI });
		}

		return portableAppURI;
	}

	/**
	 * String form of {@link #getPortableApplianceURI(URI)}.
	 */
	public static String getPortableApplianceURI(String appURI) throws URISyntaxException {
		URI uri = new URI(appURI);
		return getPortableApplianceURI(uri).toASCIIString();
	}
	
	/**
	 * Calculates the plugin name for a sponsor. An installed id that ends with "_" followed by the sponsor
	 * is cut at its first "/", and the part before it is returned if it is one of the given plugins.
	 * 
	 * @param sponsor - the sponsor id defined as part of a pattern type dependency on a plugin.
	 * @param plugins - the map of plugin ids to plugin details for the plugins being searched.
	 * @param installedIdSet - the set of installed pattern type ids.
	 * @return the plugin name, or null if none matches
	 */
	public static String calculatePluginName(String sponsor, JSONObject plugins, Set<String> installedIdSet) {

		// Suffix that marks ids belonging to the requested sponsor
		String matchString = "_" + sponsor;
		
		// Iterate through the installed pattern type ids looking for one that looks like this sponsor
		for (String installedId : installedIdSet) {

			// If we find an id ending with the sponsor suffix...
			if (installedId.endsWith(matchString)) {

				// ...take the name before the scope separator and look it up in the plugins
				int slashIndex = installedId.indexOf("/");
				// A slash at index 0 leaves no name, so such ids are skipped.
				if (slashIndex > 0) {
				
					// Example: sponsor "x" and installed id "foo/1.0_x" give "foo". The first
					// match in the set's iteration order wins.
					installedId = installedId.substring(0, slashIndex);
					if (plugins.containsKey(installedId)) {
						// Found a match!
						
						if (logger.isLoggable(Level.FINER)) 
							logger.logp(Level.FINER,CLASS_NAME,"calculatePluginName","Calculated plugin name is " + installedId);
						
						return installedId;
					}
				}
			}
		}
		
		if (logger.isLoggable(Level.FINE)) 
			logger.logp(Level.FINE, CLASS_NAME, "calculatePluginName", 
					    "Unable to calculate plugin name for "+sponsor+" based on plugin names: "+plugins+
					    " for the pattern type and the keys: "+installedIdSet.toString());
		
		return null;
	}
	
	/**
	 * @param pluginScope - scope of an artifact defined by a plugin id.  Example: com.ibm.specpattern/1.7.0 <br/>
	 * @return The pluginName (scope) <br/>
	 * Example: "com.ibm.specpattern" would be returned if com.ibm.specpattern/1.7.0 is passed in.<br/>
	 * If SCOPE_SEPARATOR is "." and pluginScope is com.ibm.specpattern.1.7.0, "com.ibm" would be wrongly 
	 * returned instead
	 */
	public static String getPluginName(String pluginScope) {
		int i = getIndexOfScopeSeparator(pluginScope);
		return pluginScope.substring(0, i);
	}
	
	
	/**
	 * @param pluginScope - scope of an artifact defined by a plugin id.  Example: com.ibm.specpattern/1.7.0 <br/>
	 * @return The full version (e.g. 1.7.0) of the supplied pluginScope (e.g. com.ibm.specpattern/1.7.0) <br/>
	 * If SCOPE_SEPARATOR is "." and pluginScope is com.ibm.specpattern.1.7.0, 1.7.0 is not 
	 * returned but ibm.specpattern.1.7.0 is returned instead
	 */
	public static String getPluginVersion(String pluginScope) {
		int i = getIndexOfScopeSeparator(pluginScope);
		return pluginScope.substring(i+1);
	}
	
	/**
	 * @param pluginScope - scope of an artifact defined by a plugin id.  Example: com.ibm.specpattern/1.7.0 <br/>
	 * @return The index of the SCOPE_SEPARATOR (e.g. com.ibm.specpattern/1.7.0 would return i=19)<br/>
	 * Throws exception IllegalArgumentException if SCOPE_SEPARATOR isn't present in pluginScope, 
	 * if nothing precedes the SCOPE_SEPARATOR, or if nothing follows it
	 */
	private static int getIndexOfScopeSeparator(String pluginScope) throws IllegalArgumentException {
		//if SCOPE_SEPARATOR="/" then "com.ibm.specpattern/1.7.0" will return i=19
		int i = pluginScope.indexOf(SCOPE_SEPARATOR);
		// i is -1 when the separator is absent and 0 when the scope starts with it; both are
		// rejected.
		if (i < 1) {
			if (i < 0) {
				throw new IllegalArgumentException("Invalid pluginScope " + pluginScope + "; no " + SCOPE_SEPARATOR);
			} else {
				throw new IllegalArgumentException("Invalid pluginScope " + pluginScope + "; no name");
			}
		}
		// A separator in the last position leaves an empty version.
		if (i >= pluginScope.length() - 1) {
			throw new IllegalArgumentException("Invalid pluginScope " + pluginScope + "; no vrmf");
		}
		return i;
	}	
	
	/**
	 * Validate that the supplied version is a valid version with two components separated by VERSION_COMPONENT_SEPARATOR.<br/>
	 * Example: if VERSION_COMPONENT_SEPARATOR is ".", then "1.7" is valid but "1.7.0","xxx","1.xx.0", and "", are not valid.<br/>
	 * 
	 */
	public static boolean validateVersionVR(String version) {
		return validateVersion(version, VERSION_VR_PATTERN);
	}
	/**
	 * Validate that the supplied version is a valid version with four components separated by VERSION_COMPONENT_SEPARATOR.<br/>
	 * Example: if VERSION_COMPONENT_SEPARATOR is ".", then "1.7.0.0" is valid but "1.7","xxx","1.xx.0", and "", are not valid.<br/>
	 * 
	 */
	public static boolean validateVersionVRMF(String version) {
		return validateVersion(version, VERSION_VRMF_PATTERN);
	}	
	
	/**
	 * Validate that the supplied version is a valid with the given pattern.
	 * 
	 */
	public static boolean validateVersion(String version, Pattern versionVrmfPattern) {
		// matches() requires the whole string to fit the pattern, so "1.7.0" is rejected by the
		// two-component pattern. A null version throws NullPointerException.
		Matcher m = versionVrmfPattern.matcher(version);
		return m.matches();
	}
	
	/**
	 * Static fields initialize in textual order. This field and the format below must stay above
	 * VERSION_VR_PATTERN and VERSION_VRMF_PATTERN, which call getVersionPattern while the class
	 * loads.
	 */
	public static final String VERSION_COMPONENT_SEPARATOR_STRING = new String(new char[]{VERSION_COMPONENT_SEPARATOR});
	/**
	 * Format for a version regular expression: a number followed by %d further numbers,
	 * each preceded by the version component separator.
	 */
	public static final String VERSION_REGEX_BASE_STRING = "\\d+(?:"+Pattern.quote(VERSION_COMPONENT_SEPARATOR_STRING)+"\\d+){%d}";
	
	/**
	 * The repeat count is numberOfComponents - 1. For 2 it is 1, giving a pattern that accepts
	 * "1.7".
	 */
	public static Pattern getVersionPattern(int numberOfComponents) {
		return Pattern.compile(String.format(VERSION_REGEX_BASE_STRING, numberOfComponents-1) );		
	}
	
	public static final Pattern VERSION_VR_PATTERN = 
			getVersionPattern(2);
	public static final Pattern VERSION_VRMF_PATTERN =
			getVersionPattern(4);

	/**
	 * Validate that the supplied version is a valid with the given number of components.
	 * 
	 */
	public static boolean validateVersionN(String version, int numberOfComponents) {
		Pattern pattern;
		switch(numberOfComponents) {
		case 2:
			pattern = VERSION_VR_PATTERN;
			break;
		case 4:
			pattern = VERSION_VRMF_PATTERN;
			break;
		default:
			// Counts other than 2 and 4 compile a new pattern on every call.
			pattern =	getVersionPattern(numberOfComponents);
		}
		return validateVersion(version, pattern);
	}	
	
	public static String getVersionVR(String pluginVersion) {
		int versionBoundaryCount = 1;
		int len = pluginVersion.length() - 1;
		// The first and last characters are not checked for separators.
		for (int i = 1; i < len; i++) {
			char c = pluginVersion.charAt(i);
			if (c == VERSION_COMPONENT_SEPARATOR) {
				versionBoundaryCount++;
				// The third boundary is the second separator, so the substring ends just before
				// it.
				if (versionBoundaryCount == 3) {
					return pluginVersion.substring(0, i);
				}
			}
		}
		
		if (versionBoundaryCount == 2) {
			// there were only vr in the version
			return pluginVersion;
		}
		throw new IllegalArgumentException("Invalid pattern type version " + pluginVersion);
	}
	
	/**
	 * Validates a pattern type name and version pair to ensure that the format is correct.
	 * 
	 * @param patternTypeName - name to be validated. 
	 * @param patternTypeVer - version to be validated.
	 */
	public static void validateSolution(String patternTypeName, String patternTypeVer) {

		// Null and empty values are rejected before the version pattern is applied.
		if ((patternTypeName == null) || (patternTypeVer == null)
				|| (patternTypeName.length() == 0) || (patternTypeVer.length() == 0)) {
			throw new IllegalArgumentException("Invalid pattern type name: " + patternTypeName + " or version: " + patternTypeVer);
		}
		// Only two-component versions such as "1.7" are accepted.
		if (!validateVersionVR(patternTypeVer)) {
			throw new IllegalArgumentException("Invalid pattern type version " + patternTypeVer + " for pattern type name " + patternTypeName );
		}
	}
	

	
	/**
	 * Compares version strings <br/>
	 * A version string is a concatenation of integers
	 * separated by VERSION_COMPONENT_SEPARATOR e.g. 1.7 or 1.7.2
	 * <p/>
	 * Returns negative value if v1 < v2. 
	 * Note: it makes sense to define V1 < V2 if v2 starts with v1, or for each 
	 * respective integer element, v1 < v2.  
	 * <p/>
	 * Returns zero value if v1 = v2. 
	 * <p/>
	 * Returns positive value if v1 > v2. 
	 * Note: it makes sense to define V1 > V2 if v1 starts with v2, or for each 
	 * respective integer element, v1 > v2.
	 * <p/>
	 * @param v1 version string constructed as <integer> followed by 0 or more <separator> and <integer>, such as 1, 1.2, 1.3.4, etc.  v1 and v2 should have the same separator.
	 * @param v2 version string constructed as <integer> followed by  <separator> and <integer>, such as 1, 1.2, 1.3.4, etc.  v1 and v2 should have the same separator 
	 * @return negative value if v1 < v2 <br/>
	 * 		   zero value if v1 = v2 <br/>
	 * 		   positive value if v1 > v2
	 */
	public static int compareVersions(String v1, String v2) {
		if (v1.equals(v2)) {
			return 0;
		}
		StringTokenizer e1 = new StringTokenizer(v1, VERSION_COMPONENT_SEPARATOR_STRING);
		StringTokenizer e2 = new StringTokenizer(v2, VERSION_COMPONENT_SEPARATOR_STRING);
		while (e1.hasMoreTokens() && e2.hasMoreTokens()) {
			String s1 = e1.nextToken();
			String s2 = e2.nextToken();
			if (s1.equals(s2))
				continue;

			// Components are compared numerically, so "1.10" is greater than "1.9". A non-numeric
			// component throws NumberFormatException.
			Integer i1 = Integer.parseInt(s1);
			Integer i2 = Integer.parseInt(s2);
			int comp = i1.compareTo(i2);
			if (comp != 0) {
				return comp;
			}
		}
		// All shared components compared equal. The version with more components is the greater
		// one, so "1.7" is less than "1.7.0".
		return e2.hasMoreTokens() ? -1 : 1;
	}
	/**
	 * Lets version strings be sorted with compareVersions.
	 */
	public static final Comparator<String> VERSION_COMPARATOR = new Comparator<String> () {
		
		static final long serialVersionUID = 8873774684684242161L;
		
		@Override
		public int compare(String v1, String v2) {
			return compareVersions(v1, v2);
		}
	};
	
 
}
