/*
 * Stores and lists database workload definitions. Custom workloads live in the storehouse as
 * <id>/<id>.json under the dbworkloads folder, with an optional artifact under <id>/artifact/.
 * After each create, update or upload, the Everyone group is granted read access. The two system
 * workloads, departmental_OLTP and dynamic_datamart, are read from JSON resources bundled in this
 * class's package folder. getWorkLoadDetail routes an ID to one source or the other, and
 * getWorkLoadList joins both, keeping only the workload types the license allows for the query.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;
import com.ibm.purescale.users.util.MappingFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.json.Json;

public class DatabaseWorkloadManager {
	private static final String CLASS_NAME = DatabaseWorkloadManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
	private static final String WORKLOAD_PATH = ConfigUtils.STOREHOUSE_URL + "/storehouse/user/dbworkloads/";
	private static final String WORKLOAD_FILE_PATH = "workloadsFiles/";
	private static final String WORKLOAD_DATAMART = "dynamic_datamart";
	private static final String WORKLOAD_OLTP = "departmental_OLTP";
	private static final String CONTENT_TYPE = "application/json";
	private static final String WORKLOAD_TYPE = "workload_type";
	private static final String ID = "id";
	private static final String JSON_FILE = ".json";
	private static final String EVERYONE_GROUP = "Everyone";
	private static final String SUPER_GROUP_UUID = "g-1";
	private static final String READACCESSRIGHTS = "R";
	private static final String FULLCCESSRIGHTS = "F";
	private static final String CREATE_WORKLOAD_ACCESS_FORDIDDEN = "You have no access right to create a workload";

	/**
	 * Throws IllegalArgumentException for any '/'- or '\'-separated segment equal to '..'; null
	 * and names like 'a..b' pass, and the input is returned for inline use.
	 */
	private static String checkRelativePath(String path) {
		if (path != null) {
			for (String segment : path.split("[/\\\\]")) {
				if (segment.equals("..")) {
					throw new IllegalArgumentException("Invalid path: " + path);
				}
			}
		}
		return path;
	}

	/**
	 * Overwrites the stored JSON of the workload with the decoded body as given, without setting
	 * its id field, then grants Everyone read access.
	 */
	public static Map<String, Object> updateDatabaseWorkload(InputStream input, String workloadID)
			throws IOException, NoSuchMethodException {
		checkRelativePath(workloadID);
		Map<String, Object> json = (Map<String, Object>) Json.decode(input);
		String filename = workloadID + "/" + workloadID + JSON_FILE;

		StorehouseManager.update(WORKLOAD_PATH + filename, json, CONTENT_TYPE);
		
		String everyone_uuid = MappingFactory.GROUP_MAPPING.getUUIDByName("Everyone");
		StorehouseManager.updateAccessRights(WORKLOAD_PATH + filename, everyone_uuid, READACCESSRIGHTS);
		return json;
	}

	/**
	 * Stores the raw stream as an octet-stream at the encoded longName under the workload root,
	 * then grants Everyone read access; the result holds the success flag as 'true' or 'false'
	 * plus the caller's fileName.
	 */
	public static Map<String, String> uploadWorkloadFile(String longName, String fileName, InputStream fis)
			throws URISyntaxException, FileNotFoundException, NoSuchMethodException {
		String encodeName = InletEncoder.encodePath(longName);
		String uploadPath = WORKLOAD_PATH + encodeName;

		Map<String, String> result = new HashMap();
		boolean isSuccess = StorehouseManager.update(uploadPath, fis, "application/octet-stream");
		result.put("success", String.valueOf(isSuccess));
		result.put("filename", fileName);
		
		String everyone_uuid = MappingFactory.GROUP_MAPPING.getUUIDByName("Everyone");
		StorehouseManager.updateAccessRights(uploadPath, everyone_uuid, READACCESSRIGHTS);

		return result;
	}

	public static Map<String, Object> createDatabaseWorkload(InputStream input)
			throws IOException, NoSuchMethodException {
		
		Map<String, Object> json = (Map<String, Object>) Json.decode(input);
		// A fresh random UUID names both folder and file, as <uuid>/<uuid>.json, and is written
		// into the body's id field before storing.
		String workloadID = UUID.randomUUID().toString();
		String jsonFile = workloadID + "/" + workloadID + JSON_FILE;

		json.put(ID, workloadID);
		StorehouseManager.update(WORKLOAD_PATH + jsonFile, json, CONTENT_TYPE);

		shareReadAccessToEveryone(jsonFile);

		return json;
	}

	/**
	 * The JSON must be read before anything is deleted, since only it records the artifact name.
	 * The artifact name gets the same '..' check as the ID, and only the JSON deletion's result is
	 * returned.
	 */
	public static boolean deleteWorkload(String workloadID) {
		checkRelativePath(workloadID);
		String validfilename = workloadID + "/" + workloadID + JSON_FILE;
		Map<String, String> details = (Map<String, String>) StorehouseManager.getDecodeResult(WORKLOAD_PATH + validfilename);
		String workload_file = WORKLOAD_PATH + "/" + workloadID +"/artifact/" + checkRelativePath(details.get("workload_file"));
		StorehouseManager.delete(workload_file);
		return StorehouseManager.delete(WORKLOAD_PATH + validfilename);

	}

	// system workloads come from bundled resources, others from the storehouse
	public static Map<String, String> getWorkLoadDetail(String workloadID) throws FileNotFoundException, IOException {
		// Only the two names accepted by isSystemWorkLoad go to bundled resources; any other ID is
		// looked up in the storehouse.
		if (isSystemWorkLoad(workloadID)) {
			return getSystemWorkLoadDetail(workloadID);
		} else
			return getCustomizationWorkLoadDetail1(workloadID);
	}

	// get a list of workload in customization for a db objective
	public static List<Map<String, String>> getCustomizationWorkLoadList(Map<String, String> query,
			DatabaseLicenseManager databaseLicenseManager) {
		
		// Scans the workload root and decodes each entry ending in .json; a missing root yields an
		// empty list.
		final String METHOD = "getCustomizationWorkLoadList";
		List<Map<String, String>> workLoadList = new ArrayList<Map<String, String>>();
		
		try {

			List<String> wrokLoadFileList = StorehouseManager.getList(WORKLOAD_PATH);
			for (String pathname : wrokLoadFileList) {

				if (!pathname.endsWith(JSON_FILE))
					continue;

				String filename = WORKLOAD_PATH + pathname;
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD, filename);

				Map<String, String> details = (Map<String, String>) StorehouseManager.getDecodeResult(filename);
				String workload_type = details.get(WORKLOAD_TYPE);

				// The OLTP label is compared ignoring case and the data mart label exactly, each
				// only when the license allows that type; entries of other types are left out.
				if (databaseLicenseManager.hasOLTPWorkloadType(query) && workload_type.equalsIgnoreCase("Departmental OLTP")) {
					workLoadList.add(details);
				}
				if (databaseLicenseManager.hasDMWorkloadType(query) && workload_type.equals("Dynamic Data Mart")) {
					workLoadList.add(details);
				}
			}

		} catch (MaestroResourceNotFoundException e) {
			// do nothing
		}
		return workLoadList;
	}

	public static Map<String, String> getCustomizationWorkLoadDetail1(String workloadID) {
		checkRelativePath(workloadID);
		String jsonFile = workloadID + "/" + workloadID + JSON_FILE;
		Map<String, String> details = (Map<String, String>) StorehouseManager.getDecodeResult(WORKLOAD_PATH + jsonFile);
		return details;
	}

	public static Map<String, String> getSystemWorkLoadDetail(String workloadID)
			throws FileNotFoundException, IOException {
		final String METHOD = "getWorkLoadDetail";
		checkRelativePath(workloadID);
		// The package name with dots turned to slashes gives the resource folder, e.g.
		// com/ibm/maestro/util/wrapper/departmental_OLTP.json.
		String packageName = DatabaseWorkloadManager.class.getPackage().getName();
		String SystemWorkloadPath = packageName.replaceAll("\\.", "/");

		InputStream fis = DatabaseWorkloadManager.class.getClassLoader()
				.getResourceAsStream(SystemWorkloadPath + "/" + workloadID + JSON_FILE);
		Map<String, String> workloadDetail;
		try {
			workloadDetail = (Map<String, String>) Json.decode(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		// The id key is set from the requested ID, whatever the bundled file holds.
		workloadDetail.put(ID, workloadID);
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD, workloadDetail.toString());
		return workloadDetail;

	}

	/**
	 * Returns the open stream for a bundled resource named by id; the caller must close it, and it
	 * is null when no such resource exists.
	 */
	public static InputStream getSystemWorkLoadZip(String id) throws FileNotFoundException, IOException {
		final String METHOD = "getSystemWorkLoadZip";
		checkRelativePath(id);
		String packageName = DatabaseWorkloadManager.class.getPackage().getName();
		String SystemWorkloadPath = packageName.replaceAll("\\.", "/");
		LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD, SystemWorkloadPath + "/" + id);
		InputStream fis = DatabaseWorkloadManager.class.getClassLoader()
				.getResourceAsStream(SystemWorkloadPath + "/" + id);
		return fis;
	}

	public static boolean isSystemWorkLoad(final String workloadID) {
		// Only the exact, case-sensitive names departmental_OLTP and dynamic_datamart count as
		// system workloads.
		if (!workloadID.equals(WORKLOAD_OLTP) && !workloadID.equals(WORKLOAD_DATAMART))
			return false;
		else
			return true;

	}

	// get the system and customized workloads allowed by the license
	public static List<Map<String, String>> getWorkLoadList(Map<String, String> query)
			throws FileNotFoundException, IOException {

		// One license manager serves both lookups, and system workloads come first in the result.
		DatabaseLicenseManager databaseLicenseManager = new DatabaseLicenseManager();

		List<Map<String, String>> workloadList = new ArrayList<Map<String, String>>();
		workloadList.addAll(getSystemWorkLoadList(query, databaseLicenseManager));
		workloadList.addAll(getCustomizationWorkLoadList(query, databaseLicenseManager));
		return workloadList;
	}

	private static List<Map<String, String>> getSystemWorkLoadList(Map<String, String> query,
			DatabaseLicenseManager databaseLicenseManager) throws FileNotFoundException, IOException {

		List<Map<String, String>> workloadList = new ArrayList<Map<String, String>>();

		// OLTP is added before the data mart, each only when the license allows its type for
		// query.
		if (databaseLicenseManager.hasOLTPWorkloadType(query)) {
			workloadList.add(getWorkLoadDetail(WORKLOAD_OLTP));
		}

		if (databaseLicenseManager.hasDMWorkloadType(query)) {
			workloadList.add(getWorkLoadDetail(WORKLOAD_DATAMART));
		}

		return workloadList;
	}

	/**
	 * Grants the Everyone group read rights on a file given relative to the workload root.
	 */
	private static void shareReadAccessToEveryone(String jsonFile) 
			throws FileNotFoundException, NoSuchMethodException {
		String everyone_uuid = MappingFactory.GROUP_MAPPING.getUUIDByName("Everyone");
		StorehouseManager.updateAccessRights(WORKLOAD_PATH + jsonFile, everyone_uuid, READACCESSRIGHTS);
	}

	private static void updateAccessRightOnWorkload() {
		StorehouseManager.updateAccessRights(WORKLOAD_PATH, SUPER_GROUP_UUID, FULLCCESSRIGHTS);
		StorehouseManager.updateAccessRights(WORKLOAD_PATH, EVERYONE_GROUP, READACCESSRIGHTS);
	}

}
