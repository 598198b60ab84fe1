/*
 * Stores, deletes and lists database image descriptors, which are JSON documents kept in one
 * storehouse folder, and passes all I/O to StorehouseManager. Listing reads the folder's file
 * names and decodes each .json file. It skips baseline images and copies a fixed set of fields
 * only when the image's workload type is licensed according to DatabaseLicenseManager. With a
 * query, an image is kept only if the query has dbaasversionge and the image's dbaasversion is at
 * least that version.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.constants.DBaaSConstants;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBImageManager {
	/**
	 * Every path below is this prefix plus a file name or image ID, so an image ID is its JSON
	 * file name, which is what getImageList puts under id.
	 */
	private static final String IMAGEPATH = ConfigUtils.STOREHOUSE_URL + "/storehouse/user/dbimages/";
	private static final String IMAGEDESCRIPTION = "imagedescription";
	private static final String IMAGENAME = "imagename";
	private static final String TIMESTAMP = "timestamp";
	private static final String HOST = "host";
	private static final String DBNAME = "dbname";
	private static final String ID= "id";
	private static final String TSMNODENAME = "tsmnodename";
	private static final String OSTYPE = "ostype";
	private static final String PLATFORMTYPE = "platformtype";
	private static final String DBAASVERSIONGE = "dbaasversionge";
	private static final String DBAASVERSION = "dbaasversion";
	private static final String CREATOR = "creator";
	private static final String IMAGEFLAG = "imageflag";
	private static final String WORKLOADTYPE = "workloadtype";
	
	private static final String JSON_FILE=".json";

	public static boolean uploadImage(String filename, InputStream fis) {
		return StorehouseManager.update(IMAGEPATH + filename, fis, "application/json");
	}

	public static boolean deleteImage(String filename) {
		return StorehouseManager.delete(IMAGEPATH + filename);
	}

	public static List<Map<String, Object>> getImageList() {
		// A null query turns off the version filter, so every licensed, non-baseline image is
		// returned.
		return getImageList(null);
	}

	public static Map<String, Object> getDBImageDetail(String imageID) {
		return (Map<String, Object>) 
		StorehouseManager.getDecodeResult(IMAGEPATH + imageID);
	}

	
	/**
	 * A missing folder counts as no images: the exception is swallowed and an empty list is
	 * returned.
	 */
	private static List<String> getImageFileList(){
		List<String> dbimageFileList = new ArrayList<String>();
		try {
			dbimageFileList = StorehouseManager.getList(IMAGEPATH);
		} catch (MaestroResourceNotFoundException e) {
		}
		
		return dbimageFileList;
	}
	
	
	private static void filterImage(Map<String, Object> details, Map<String, Object> results, String imageID){
		 // The id is always put, so results is non-empty after any call; fields that are absent or
		 // null are left out.
		 results.put(ID, imageID);
		 String[] items = {IMAGENAME, IMAGEDESCRIPTION, TIMESTAMP, HOST, DBNAME, TSMNODENAME, OSTYPE, PLATFORMTYPE, IMAGEFLAG};
		 for(String item:items){
			if(details.get(item) != null){
    			results.put(item, details.get(item)); 
    		}
		 }
		
	}
	public static List<Map<String, Object>> getImageList(Map<String, String> query) {
		List<Map<String, Object>> dbimageList = new ArrayList<Map<String, Object>>();
		List<String> dbimageFileList = getImageFileList();
		Map<String, Object> details;
		// only images of a licensed workload type are listed
		DatabaseLicenseManager databaseLicenseManager = new DatabaseLicenseManager();
		for(String filename : dbimageFileList){
			if(filename.endsWith(JSON_FILE)){
				Map<String, Object> results = new HashMap<String, Object>();
				details = (Map<String, Object>) StorehouseManager.getDecodeResult(IMAGEPATH + filename);
				// The flag is compared without regard to case, and a missing flag passes because
				// equalsIgnoreCase(null) is false.
				if("baseline".equalsIgnoreCase((String)details.get(IMAGEFLAG))){
					continue;
				}
				// data mart workload type
				if(databaseLicenseManager.hasDMWorkloadType(new HashMap<String, String>()) && details.get(WORKLOADTYPE) != null && ((String)details.get(WORKLOADTYPE)).equals(DBaaSConstants.WORKLOAD_TYPE_DATAMART)){
					filterImage(details, results, filename);
				}
				//oltp workload type
				if(databaseLicenseManager.hasOLTPWorkloadType(new HashMap<String, String>()) && details.get(WORKLOADTYPE) != null && ((String)details.get(WORKLOADTYPE)).equals(DBaaSConstants.WORKLOAD_TYPE_OLTP)){
					filterImage(details, results, filename);
				}
				
				if(query == null){
					if(results.size() > 0 ){
						dbimageList.add(results);
					} 
				} else {
					// When a query is given but has no dbaasversionge key, no image is listed.
					if(query.containsKey(DBAASVERSIONGE) &&  results.size() > 0){
						String dbaasVersionGE = query.get(DBAASVERSIONGE);
						if(details.get(DBAASVERSION) != null && compareVersion(dbaasVersionGE, (String)details.get(DBAASVERSION))){
							dbimageList.add(results);
						} 
					}
				}
			}
		}
	    return dbimageList;
	}

	 /**
	  * Returns true when imageVersion is numerically at least sourceVersion; trimmed strings that
	  * are equal, ignoring case, short-circuit to true.
	  */
	 private static boolean compareVersion(String sourceVersion, String imageVersion){
			if (imageVersion == null || imageVersion.length() == 0) {
				return false;
			}
	    	if(sourceVersion.trim().equalsIgnoreCase(imageVersion.trim())){
		    	return true;
		    }else{
		    	try{
		    		// Takes the first run of dotted digits, e.g. "v2.1.3-beta" gives "2.1.3"; if
		    		// nothing matches, group() throws and the catch returns false.
		    		Pattern pattern = Pattern.compile("(\\d+\\.){0,}\\d+");
		    		Matcher matcher = pattern.matcher(sourceVersion);
		    		matcher.find();
		    		String dbaasVersionNum = matcher.group(); 

		    		matcher = pattern.matcher(imageVersion);
		    		matcher.find();
		    		String imageVersionNum = matcher.group(); 
			        String[] dbaasVersionArray = dbaasVersionNum.split("\\.");
			        String[] imageVersionArray = imageVersionNum.split("\\.");
			        int maxpos = imageVersionArray.length;
		            
			        if(maxpos > dbaasVersionArray.length){
			    	    maxpos = dbaasVersionArray.length;
			        }
		            // Parts are compared as integers, so source 2.3 with image 2.10 returns true
		            // at the second part (10 > 3).
		            for(int i = 0; i < maxpos; i++){
		    	        if(Integer.parseInt(imageVersionArray[i]) < Integer.parseInt(dbaasVersionArray[i])){
		                   return  false;
		                }
		    	        if(Integer.parseInt(imageVersionArray[i])> Integer.parseInt(dbaasVersionArray[i])){
		 	        	    return true;
		                }
		            }
		            // After an equal shared prefix, a longer image version is always accepted,
		            // e.g. source 2.1 with image 2.1.0 gives true, and a shorter one is rejected,
		            // e.g. source 2.1.5 with image 2.1 gives false.
		            if(imageVersionArray.length > dbaasVersionArray.length){
		            	for(int i = dbaasVersionArray.length; i < imageVersionArray.length; i++){
		            		if(Integer.parseInt(imageVersionArray[i]) > 0){
		            		   return true;
		            		}
		            	}
		            	return true;
		            }else if(imageVersionArray.length == dbaasVersionArray.length){
		            	return true;
		            }else{
		            	return false;
		            }
		    	}catch(Exception e){
		    		System.out.println(e);
		    		return false;
		    	}
		    }
	 }
}
