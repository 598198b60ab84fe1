package com.ibm.maestro.monitor.collector.itmosagent.parser;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NodeList;

/**
 * This class helps HttpClient work with data for multiple resources.
 */

public class UtilParser {
	private static final String CLASS_NAME = UtilParser.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

	private static final String PROP_FILE = "HttpClient.properties";

	/* Category of metric */
	protected static final String CPUCategory = "CPU";

	protected static final String MemoryCategory = "MEMORY";

	protected static final String DiskCategory = "DISK";

	protected static final String NetCategory = "NETWORK";

	/* OS agent platform code, used as prefix of the property file names */
	private static String osAgent;

	private static volatile boolean bInit = false;

	/* KOR prop file name */
	private static HashMap<String, String> propFiles = null;

	/* KOR prop type file name */
	private static HashMap<String, String> propTypeFiles = null;

	/* Reserved Keywords of Metrics */
	private static HashMap<String, String[]> reservedTypes = null;

	/* KOR prop values */
	private static HashMap<String, Properties> propValues = null;

	private static HashMap<String, Properties> propTypeValues = null;

	private static Properties categoryValues = null;

	// -------------------------------------------------------------------------------------//
	// Currently define Reserved Metric's name.
	// -------------------------------------------------------------------------------------//

	/* Reserved metric names of each category for the current OS agent */
	private static String[] reservedItemsOfCPU = null;

	private static String[] reservedItemsOfMEMORY = null;

	private static String[] reservedItemsOfDISK = null;

	private static String[] reservedItemsOfNETWORK = null;

	private final static NumberFormat decimal3Formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ROOT));
	// ==================================================================================//

	/* Methods */

	// ----------------------------------------------------------------------------------//

	/**
	 * Default constructor.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UtilParser() {
		// empty
	}

	// ----------------------------------------------------------------------------------//

	// ----------------------------------------------------------------------------------//

	/**
	 * Initialize the data the parser will need to work with data for various resources on various platforms.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static boolean init(String platform) {
		// A blank or null platform leaves all earlier state untouched, so after a successful init
		// this still returns true and keeps the old osAgent.
		if (platform != null && !platform.trim().isEmpty()) {
			osAgent = platform;
		} else {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO2023E", platform);
			return bInit;
		}
		/* New RM KOR Properties */
		if (propFiles != null) {
			propFiles.clear();
			propFiles = null;
		}
		propFiles = new HashMap<String, String>();
		propFiles.put(CPUCategory, osAgent + "CpuProp.properties");
		propFiles.put(MemoryCategory, osAgent + "MemoryProp.properties");
		propFiles.put(DiskCategory, osAgent + "DiskProp.properties");
		propFiles.put(NetCategory, osAgent + "NetworkProp.properties");
		/* New RM KOR Properties */
		if (propTypeFiles != null) {
			propTypeFiles.clear();
			propTypeFiles = null;
		}
		propTypeFiles = new HashMap<String, String>();
		propTypeFiles.put(CPUCategory, osAgent + "CpuPropType.properties");
		propTypeFiles.put(MemoryCategory, osAgent + "MemoryPropType.properties");
		propTypeFiles.put(DiskCategory, osAgent + "DiskPropType.properties");
		propTypeFiles.put(NetCategory, osAgent + "NetworkPropType.properties");

		/* Reserved Keywords of Metrics */
		if ("ux".equalsIgnoreCase(osAgent)) {
			/* Reserved Keywords of CPU [UX] */
			reservedItemsOfCPU = new String[] { "CPUBUSY" };
			/* Reserved Keywords of Memory [UX] */
			reservedItemsOfMEMORY = new String[] { "RMUSDP", "MEMTOT", "MEMUSED", "MEMAVAIL" };
			/* Reserved Keywords of Disk [UX] */
			reservedItemsOfDISK = new String[] { "BREAD", "BWRITE" };
			/* Reserved Keywords of Network [UX] */
			reservedItemsOfNETWORK = new String[] { "OUTMB", "INMB" };
		} else {
			/* Reserved Keywords of CPU [LZ-WIN] */
			reservedItemsOfCPU = new String[] { "BUSYCPU" };
			/* Reserved Keywords of Memory [LZ-WIN] */
			reservedItemsOfMEMORY = new String[] { "MEMUSEDPCT", "MEMTOT", "MEMUSED", "MEMCACHE", "MEMFREE" };
			/* Reserved Keywords of Disk [LZ-WIN] */
			reservedItemsOfDISK = new String[] { "BLKRDSSEC", "BLKWRTNSEC" };
			/* Reserved Keywords of Network [LZ-WIN] */
			reservedItemsOfNETWORK = new String[] { "TRANSBPS", "RECBPS" };
		}

		if (reservedTypes != null) {
			reservedTypes.clear();
			reservedTypes = null;
		}
		reservedTypes = new HashMap<String, String[]>();
		reservedTypes.put(CPUCategory, reservedItemsOfCPU);
		reservedTypes.put(MemoryCategory, reservedItemsOfMEMORY);
		reservedTypes.put(DiskCategory, reservedItemsOfDISK);
		reservedTypes.put(NetCategory, reservedItemsOfNETWORK);

		/* KOR Property */
		if (propValues != null) {
			propValues.clear();
			propValues = null;
		}
		// Emptied so that files for the new platform are loaded on the next getData call.
		propValues = new HashMap<String, Properties>();
		/* KOR types */
		if (propTypeValues != null) {
			propTypeValues.clear();
			propTypeValues = null;
		}
		propTypeValues = new HashMap<String, Properties>();
		// Set only after every map is built, so a reader that sees true through this volatile flag
		// also sees the maps.
		bInit = true;
		return bInit;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * True if the parser is all set up.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static boolean isInit() {
		return bInit;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Obtains the value associated with the key argument from the resources that HttpClient uses.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Deprecated
	public static String getCategoryValue(String category) {
		String fillerName = null;
		// Loaded once. init() does not reset it, so the file of the first platform stays in use. A
		// failed load leaves it null, and the next call tries again.
		if (categoryValues == null) {
			categoryValues = getResourceProperties(osAgent + PROP_FILE);
			if (categoryValues == null) {
				logger.logp(Level.SEVERE, CLASS_NAME, "getCategoryValue", "CWZMO2008E", osAgent + PROP_FILE);
				return null;
			}
		}
		fillerName = categoryValues.getProperty(category);
		return fillerName;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Get the reserved metrics of a category from the name/value nodes returned by the ITM server.
	 *
	 * Nodes come in name/value pairs; only names reserved for the category are kept, converted according to their
	 * property type, and returned as a JSONObject.
	 *
	 * @param thispoint – Object whose class loader is used to load the property files.
	 * @param nodes – Metrics <key,value> pairs returned from metric server.
	 * @param requestKey – The metric category.
	 * @return The metrics for a resource as a JSONObject.
	 * @throws IOException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject getData(Object thispoint, NodeList nodes, String requestKey) throws IOException {
		JSONObject data = new JSONObject();
		if (nodes == null) {
			return data;
		}
		// Checked after the null test, so a null node list returns an empty object without
		// logging.
		if (!bInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getData", "CWZMO2024E", CLASS_NAME); // parser not initialized
			return data;
		}
		// Both files are read on the first call for a category and then served from the cache
		// until init() runs again.
		Properties prop = getPropValues(thispoint, requestKey);
		Properties propType = getPropTypeValues(thispoint, requestKey);

		// Nodes must alternate name, value, name, value, so the loop steps by two and reads the
		// value at i + 1; an odd count leaves the last name without a value.
		for (int i = 0; i < nodes.getLength(); i += 2) {
			String nodename = nodes.item(i).getNodeValue();
			String nodevalue = nodes.item(i + 1).getNodeValue();
			if (nodename.equalsIgnoreCase("ROWNO") || nodename.equalsIgnoreCase("SAMPLENO")) {
				continue;
			}

			// requestKey must match one of the four category constants exactly, since the map
			// lookup is case-sensitive even though later comparisons ignore case.
			for (String item : reservedTypes.get(requestKey)) {
				if (item.equalsIgnoreCase(nodename)) {
					// Every reserved name needs an entry in the type file under the exact spelling
					// the server sends, because the lookup uses the node name as given.
					if (propType.get(nodename).toString().equalsIgnoreCase("integer")) {
						if (osAgent.equalsIgnoreCase("lz") && (requestKey.equalsIgnoreCase(CPUCategory) || requestKey.equalsIgnoreCase(MemoryCategory))) // lz:///CPU,MEMORY
						{
							if (!nodename.endsWith("PCT")) {
								// Values are sent in hundredths, so "4530" becomes 45.3; a value
								// that is not a whole number within int range throws
								// NumberFormatException to the caller.
								double value = Integer.parseInt(nodevalue) * 0.01;
								data.put(prop.get(nodename), value);
								break;
							} else {
								// Names ending in PCT are already percentages and are kept
								// unscaled.
								double value = Double.parseDouble(nodevalue);
								data.put(prop.get(nodename), value);
								break;
							}
						} else if (osAgent.equalsIgnoreCase("ux") && requestKey.equalsIgnoreCase(CPUCategory)) // ux:///CPU
						{
							if (!nodename.equalsIgnoreCase("CPUBUSY")) {
								double value = Integer.parseInt(nodevalue) * 0.01;
								data.put(prop.get(nodename), value);
								break;
							} else {
								double value = Double.parseDouble(nodevalue);
								data.put(prop.get(nodename), value);
								break;
							}
						} else if (osAgent.equalsIgnoreCase("ux") && requestKey.equalsIgnoreCase(MemoryCategory)) // ux:///MEMORY
						{
							if (nodename.equalsIgnoreCase("MEMTOT") || nodename.equalsIgnoreCase("MEMUSED") || nodename.equalsIgnoreCase("MEMAVAIL")) {
								double value = Integer.parseInt(nodevalue) * 0.01;
								data.put(prop.get(nodename), value);
								break;
							} else if (nodename.equalsIgnoreCase("RMUSDP")) {
								// RMUSDP is in tenths, so "875" becomes 87.5.
								double value = Integer.parseInt(nodevalue) * 0.1;
								data.put(prop.get(nodename), value);
								break;
							} else {
								double value = Double.parseDouble(nodevalue);
								data.put(prop.get(nodename), value);
								break;
							}
						} else if (osAgent.equalsIgnoreCase("lz") && requestKey.equalsIgnoreCase(NetCategory)) // lz:///NETWORK
						{
							if (nodename.equalsIgnoreCase("RECBPS") || nodename.equalsIgnoreCase("TRANSBPS")) {
								// bytes per second to megabytes per second, three decimals
								double value = (Double.parseDouble(nodevalue) / (1024 * 1024));
								value = Double.parseDouble(decimal3Formatter.format(value));
								data.put(prop.get(nodename), value);
								break;
							} else {
								// Other network integers are sent as whole longs, unscaled.
								long value = Long.parseLong(nodevalue);
								data.put(prop.get(nodename), value);
								break;
							}
						} else {
							// Send as Long
							long value = Long.parseLong(nodevalue);
							data.put(prop.get(nodename), value);
							break;
						}
					} else {
						// Non-integer types are stored as the raw string. The break runs whether
						// or not the value is stored, so a name is matched once.
						if (!prop.get(nodename).toString().equalsIgnoreCase("time_stamp"))// time stamp is skipped
						{
							data.put(prop.get(nodename), nodevalue);
						}
						break;
					}
				}
			}
		}
		return data;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Prune the "metrics" array of the metadata down to the metrics reserved for the category.
	 * 
	 * @return As JSONObject the metadata pruned of metric <key,value> pairs that are not interesting.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject condenseMetadataContent(JSONObject jsonContent, String category) {
		if (jsonContent == null) {
			return null;
		}
		JSONObject condensedMetadata = new JSONObject();
		// Keys other than "metrics" are copied unchanged. In the metrics array, an entry is kept
		// only if one of its values equals a reserved name of the category, compared
		// case-sensitively.
		for (Object o : jsonContent.keySet()) {
			String key = (String) o;
			if ("metrics".equalsIgnoreCase(key)) {
				JSONArray jarr = (JSONArray) jsonContent.get(key);
				Iterator<?> iter = jarr.iterator();
				JSONArray condensedJArr = new JSONArray();
				while (iter.hasNext()) {
					JSONObject tempValues = (JSONObject) iter.next();
					// category must match a category constant exactly, since the map lookup is
					// case-sensitive.
					for (String resKey : reservedTypes.get(category)) {
						if (tempValues.containsValue(resKey)) {
							condensedJArr.add(tempValues);
							break;
						}
					}
				}
				condensedMetadata.put("metrics", condensedJArr);
			} else {
				condensedMetadata.put(key, jsonContent.get(key));
			}
		}
		return condensedMetadata;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Convert ITM date/time format CyyMMddHHmmss (C = centuries after 1900) to milliseconds.
	 * 
	 * @param itmtime - time representing CyyMMddHHmmss.
	 * @return converted time in milliseconds, interpreted in the default time zone.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected static long transITMtimeToMilli(String itmtime) {
		// The first digit counts centuries after 1900: a century digit of 1 adds 100, and yy adds
		// the rest. The input needs at least 13 digits.
		int year = 1900 + Integer.parseInt(itmtime.substring(0, 1)) * 100 + Integer.parseInt(itmtime.substring(1, 3));
		int month = Integer.parseInt(itmtime.substring(3, 5));
		int date = Integer.parseInt(itmtime.substring(5, 7));
		int hourOfDay = Integer.parseInt(itmtime.substring(7, 9));
		int minute = Integer.parseInt(itmtime.substring(9, 11));
		int second = Integer.parseInt(itmtime.substring(11, 13));
		Calendar calendar = Calendar.getInstance();
		// Clearing drops the current time, including milliseconds, so the result depends only on
		// the parsed fields.
		calendar.clear();
		// Calendar months are zero-based.
		calendar.set(year, month - 1, date, hourOfDay, minute, second);
		return calendar.getTimeInMillis();
	}

	// ----------------------------------------------------------------------------------//
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static Properties getPropValues(Object thispoint, String category) throws IOException {
		InputStream in = null;

		Properties prop = null;
		prop = propValues.get(category);
		if (prop != null) {
			return prop;
		}
		prop = new Properties();
		in = thispoint.getClass().getClassLoader().getResourceAsStream(propFiles.get(category));
		if (in == null) {
			in = new FileInputStream("resource" + File.separatorChar + propFiles.get(category));
		}
		try {
			prop.load(new InputStreamReader(in));
		} finally {
			in.close();
		}
		// Cached only after a successful load, so a failed read is retried on the next call.
		propValues.put(category, prop);
		return prop;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 *
	 * @param thispoint
	 * @param category
	 * @return the property set
	 * @throws IOException
	 */
	/* New RM for KOR */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static Properties getPropTypeValues(Object thispoint, String category) throws IOException {
		InputStream inType = null;

		Properties propType = null;
		propType = propTypeValues.get(category);
		if (propType != null) {
			return propType;
		}
		propType = new Properties();
		// Same lookup order and caching as getPropValues.
		inType = thispoint.getClass().getClassLoader().getResourceAsStream(propTypeFiles.get(category));
		if (inType == null) {
			inType = new FileInputStream("resource" + File.separatorChar + propTypeFiles.get(category));
		}
		try {
			propType.load(new InputStreamReader(inType));
		} finally {
			inType.close();
		}
		propTypeValues.put(category, propType);
		return propType;
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Returns properties in propFile when it can be loaded.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static Properties getResourceProperties(String propFile) {
		boolean failed = false;
		Properties props = new Properties();
		try {
			// Any failure of the class-path load, including a missing resource, falls through to
			// the file under "resource".
			InputStream stream = UtilParser.class.getClassLoader().getResourceAsStream(propFile);
			try {
				props.load(new InputStreamReader(stream));
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.parser.UtilParser", "420", null,
					new Object[] { propFile });
			failed = true;
		}
		if (failed) {
			FileReader reader = null;
			String resource = "resource" + File.separatorChar + propFile;
			File file = new File(resource);
			try {
				reader = new FileReader(file);
				props.load(reader);
			} catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.parser.UtilParser", "431", null,
						new Object[] { propFile });
				// Null means both sources failed, and callers must check for it.
				props = null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.itmosagent.parser.UtilParser", "437", null,
								new Object[] { propFile });
					}
					reader = null;
				}
			}
		}
		return props;
	}
}
