package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.constants.DBaaSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Maps each licensed workload type to its allowed provision purposes, read from the installed
 * pattern plugins and their config. Each new instance reads the storehouse again.
 */
public class DatabaseLicenseManager {
	
    // Database Pattern Plugins Information
    private static final String DBASS_PLUGIN_PATH = ConfigUtils.ADMINSERVER_URL
            + "/patterntypes/dbaas/" + DBaaSConstants.DBASS_VERSION_VR + "/plugins";
    private static final String DBAAS_PLUGIN_OLTP = "oltp";
    private static final String DBAAS_PLUGIN_DATAMART = "datamart";
    
    // DBaaS Plugin Params Map Identifier
    private static final String PARMS = "parms";
    
    // Pattern Configuration Environment Values
    private static final String CONFIG_NON_PROD = "NONPROD";
    private static final String CONFIG_PROD = "PROD";
    private static final String CONFIG_BOTH = "BOTH";
    
    // Pattern Configuration Environment Identifier
    private static final String ENVIRONMENT = "environment";
    
    // License Name Definition
    private static final String LICENSE_OLTP_PRODUCTION = "IBM Transactional Database Pattern";
    private static final String LICENSE_OLTP_NON_PRODUCTION = "IBM Transactional Database Pattern for Non-Production Environment";
    private static final String LICENSE_DATAMART_PRODUCTION = "IBM Data Mart Pattern";
    private static final String LICENSE_DATAMART_NON_PRODUCTION = "IBM Data Mart Pattern for Non-Production Environment";
    
    // Pattern Type Purposes Values
    private static final String PROVISION_PURPOSE_PRODUCTION = "Production";
    private static final String PROVISION_PURPOSE_NON_PRODUCTION = "Non Production";
    private static final String IS_For_Metadata = "forMetadata";
    private static final String PROVISION_PURPOSE_PRODUCTION_VALUE = "production";
    private static final String PROVISION_PURPOSE_NON_PRODUCTION_VALUE = "non-production";
    
    // UI Object Name
    private static final String UI_IDENTIFIER = "identifier";
    private static final String UI_LABEL = "label";
    private static final String UI_ITEMS = "items";
    private static final String UI_ITEM_NAME = "name";
    private static final String UI_ITEM_VALUE = "value";
    
    // Rest API Query Param
    private static final String PROVISION_PURPOSE_QUERY_PARAM = "provisionPurpose";
    
    /**
     * The workloadType String displayed on the GUI: Departmental Transactional.
     */
    private static final String WORKLOAD_TYPE_OLTP = "Departmental Transactional";

    /**
     * The workloadType String displayed on the GUI: Data Mart.
     */
    private static final String WORKLOAD_TYPE_DATAMART = "Data Mart";
    
    /**
     * Keys are DBaaSConstants workload types, and values are the purpose labels "Production" or
     * "Non Production". Insertion order, OLTP first and then data mart, sets the order of every
     * list built from the keys.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> workloadTypeMap = new LinkedHashMap<String, LinkedHashSet<String>>();;
    
    public DatabaseLicenseManager(){
		initWorkloadTypeMap();
	}
    
    
    /**
     * Gets the provision purpose list filtered by the query parameters.
     * 
     * @param query
     *            	 The Query information from HTTP request
     *               
     * @return the provision purpose list for UI with the format as following:
     *         { "identifier":"value",
     *           "label":"name",
     *           "items":[ { "name":"Production", "value":"production"},
     *                     { "name":"Non Production", "value": "non-production"} ]
     *         }
     */
    public Map<String, Object> getProvisionPurposeList(Map<String, String> query) {
        Map<String, Object> provisionPurposeForMetaList = new HashMap<String, Object>();
    	
    	// The metadata form is built only when forMetadata equals "true", ignoring case. Otherwise
    	// the map is empty. The query must not be null.
    	if( query.containsKey( IS_For_Metadata ) ){
    		String isForMetadata = query.get( IS_For_Metadata );
    		// Return Provision Purpose in Metadata format
    		if( isForMetadata.equalsIgnoreCase( "true") ){
    			
    			List<Object> items= new ArrayList<Object>();
    			LinkedHashSet<String> purposeSet = getProvisionPurposeList();
    			
    			// Production always comes before Non Production, whatever order the set holds.
    			if(purposeSet.contains(PROVISION_PURPOSE_PRODUCTION)){
    				Map<String, String> item1=new HashMap<String, String>();
    				item1.put(UI_ITEM_NAME,PROVISION_PURPOSE_PRODUCTION);
    				item1.put(UI_ITEM_VALUE,PROVISION_PURPOSE_PRODUCTION_VALUE);
    				items.add(item1);
    			}
    			if(purposeSet.contains(PROVISION_PURPOSE_NON_PRODUCTION)){
    				Map<String, String> item2=new HashMap<String, String>();
    				item2.put(UI_ITEM_NAME,PROVISION_PURPOSE_NON_PRODUCTION);
    				item2.put(UI_ITEM_VALUE,PROVISION_PURPOSE_NON_PRODUCTION_VALUE);
    				items.add(item2);
    			}
    			
    	        provisionPurposeForMetaList.put(UI_ITEMS, items );
    	        // Label and identifier name the item keys the UI reads for display text and
    	        // submitted value.
    	        provisionPurposeForMetaList.put(UI_LABEL, UI_ITEM_NAME );
    	        provisionPurposeForMetaList.put(UI_IDENTIFIER, UI_ITEM_VALUE );
    		}
    		
    	}
        
        return provisionPurposeForMetaList;
    }
    
    /**
     * Gets the all of provision purpose list.
     * 
     * @return the total types of the provision purpose.
     */
    public LinkedHashSet<String> getProvisionPurposeList() {
        // This is the union over all workload types, in first-seen order, with duplicates removed.
        LinkedHashSet<String> result = new LinkedHashSet<String>();

        for (Map.Entry<String, LinkedHashSet<String>> entry : workloadTypeMap.entrySet()) {
            result.addAll(entry.getValue());
        }

        return result;
    }
	
	/**
     * Checks if there is OLTP workload type in the database pattern license, by explicit provision purpose.
     * 
     * @param query
     *            The Query information from HTTP request
     *            
     * @return if there is OLTP workload type in the database pattern license with given provision purpose.
     */
    public boolean hasOLTPWorkloadType(Map<String, String> query) {
        // An empty query means OLTP counts as licensed for any provision purpose.
        return getWorkloadTypeList(query).contains(DBaaSConstants.WORKLOAD_TYPE_OLTP);
    }

    /**
     * Checks if there is DataMart workload type in the database pattern license. by explicit provision purpose.
     * 
     * @param query
     *            The Query information from HTTP request
     *            
     * @return if there is DataMart workload type in the database pattern license with given provision purpose.
     */
    public boolean hasDMWorkloadType(Map<String, String> query) {
        return getWorkloadTypeList(query).contains(DBaaSConstants.WORKLOAD_TYPE_DATAMART);
    }
    
    /**
     * Gets the workload(pattern) type list
     * {@link DBaaSConstants#WORKLOAD_TYPE_OLTP}
     * {@link DBaaSConstants#WORKLOAD_TYPE_DATAMART}
     * 
     * @return the workload type list.
     */
    public List<String> getWorkloadTypeList(){
    	 // The empty map selects the unfiltered branch, returning every licensed type.
    	 return getWorkloadTypeList( new HashMap<String, String>() );
    }
    
    /**
     * Gets the workload(pattern) type list for UI
     * {@link #WORKLOAD_TYPE_OLTP}
     * {@link #WORKLOAD_TYPE_DATAMART}
     * 
     * @return The workload(pattern) type list for UI with the format as following:
     * 		   { "identifier":"value",
     *           "label":"name",
     *           "items":[ { "name":"Departmental Transactional", "value":"Departmental OLTP"},
     *                     { "name":"Data Mart", "value": "Dynamic Data Mart"} ]
     *         }
     */
    public Map<String, Object> getWorkloadTypeListForUI() {
    	Map<String, Object> resultList = new HashMap<String, Object>();
    	List<Object> items= new ArrayList<Object>(); 
    	List<String> workloadTypeList = new ArrayList<String>();
    	// Only workload types present in the license map are offered. The UI value is the stored
    	// constant, and the name is the label.
    	workloadTypeList.addAll( workloadTypeMap.keySet() );
    	
    	if(workloadTypeList.contains(DBaaSConstants.WORKLOAD_TYPE_OLTP)){
    		Map<String, String> item1=new HashMap<String, String>();
    		item1.put(UI_ITEM_NAME, WORKLOAD_TYPE_OLTP);
    		item1.put(UI_ITEM_VALUE, DBaaSConstants.WORKLOAD_TYPE_OLTP);
    		items.add(item1);
    	}
    	if(workloadTypeList.contains(DBaaSConstants.WORKLOAD_TYPE_DATAMART)){
    		Map<String, String> item2=new HashMap<String, String>();
    		item2.put(UI_ITEM_NAME, WORKLOAD_TYPE_DATAMART);
    		item2.put(UI_ITEM_VALUE, DBaaSConstants.WORKLOAD_TYPE_DATAMART);
    		items.add(item2);
    	}
    	
    	resultList.put(UI_ITEMS, items);
    	resultList.put(UI_LABEL, UI_ITEM_NAME);
    	resultList.put(UI_IDENTIFIER, UI_ITEM_VALUE);
    	
    	return resultList;
    }
    
    /**
     * Gets the workload(pattern) type list filter by query parameters.
     * 
     * {@link #PROVISION_PURPOSE_QUERY_PARAM}
     * 
     * @param query
     *            	 The Query information from HTTP request
     *               
     * @return the workload(pattern) type list
     */
    public List<String> getWorkloadTypeList(Map<String, String> query){
    	
    	List<String> workloadTypeList = new ArrayList<String>();
    	
    	// A non-empty query without provisionPurpose looks up null, which no set contains, so the
    	// result is empty. Purposes match the labels, so "Production" matches but "production"
    	// does not.
    	if ( query.size() == 0 ){
    		workloadTypeList.addAll( workloadTypeMap.keySet() );
    		
    	} else {
    		String provisionPurpose = query.get( PROVISION_PURPOSE_QUERY_PARAM );
    		for ( Map.Entry<String, LinkedHashSet<String>> entry : workloadTypeMap.entrySet() ){
                if ( entry.getValue().contains( provisionPurpose ) ) {
                	workloadTypeList.add( entry.getKey() );
                }
            }
    	}
    	
        return workloadTypeList;
    }
        
    /**
     * Initialize Workload(Pattern) Type Map 
     * 
     * @see {@link #workloadTypeMap}
     */
    private void initWorkloadTypeMap() {

        // A plugin that is absent or mapped to a null version is left out of the map, so its
        // workload type counts as unlicensed.
        Map<String, Object> dbaasPlugins = (Map<String, Object>) StorehouseManager.getDecodeResult(DBASS_PLUGIN_PATH);

        if (dbaasPlugins.containsKey(DBAAS_PLUGIN_OLTP)) {
            String pluginVersion = (String) dbaasPlugins.get(DBAAS_PLUGIN_OLTP);
            if (pluginVersion != null) {
                workloadTypeMap.put(DBaaSConstants.WORKLOAD_TYPE_OLTP, getProvisionPurposeList(DBAAS_PLUGIN_OLTP, pluginVersion));
            }
        }

        if (dbaasPlugins.containsKey(DBAAS_PLUGIN_DATAMART)) {
            String pluginVersion = (String) dbaasPlugins.get(DBAAS_PLUGIN_DATAMART);
            if (pluginVersion != null) {
                workloadTypeMap.put(DBaaSConstants.WORKLOAD_TYPE_DATAMART, getProvisionPurposeList(DBAAS_PLUGIN_DATAMART, pluginVersion));
            }
        }

    }

    /**
     * Get the provision purpose list filtered by DBaaS plugin
     * 
     * @param dbaasPluginName
     *          DBaaS plugin name
     * @param pluginVersion
     *          DBaaS plugin version
     * @return
     *          supported provision purpose
     */
    private LinkedHashSet<String> getProvisionPurposeList(
            String dbaasPluginName, String pluginVersion) {

        // For example, oltp at version V reads ADMINSERVER_URL + "/plugins/oltp/V/config".
        Map<String, Object> dbaasPatternConfig = (Map<String, Object>) StorehouseManager.getDecodeResult(ConfigUtils.ADMINSERVER_URL
                        + "/plugins/" + dbaasPluginName + "/" + pluginVersion + "/"+"config");
        Map<String, String> parms = (Map<String, String>) dbaasPatternConfig.get(PARMS);
        LinkedHashSet<String> provisionPurposeList = new LinkedHashSet<String>();

        // PROD, NONPROD and BOTH are matched ignoring case. Any other or null value gives an empty
        // set, so the workload type is listed but matches no provision purpose.
        String env = parms.get(ENVIRONMENT);
        if (CONFIG_PROD.equalsIgnoreCase(env)) {
            provisionPurposeList.add(PROVISION_PURPOSE_PRODUCTION);
        } else if (CONFIG_NON_PROD.equalsIgnoreCase(env)) {
            provisionPurposeList.add(PROVISION_PURPOSE_NON_PRODUCTION);
        }else if (CONFIG_BOTH.equalsIgnoreCase(env)){
            provisionPurposeList.add(PROVISION_PURPOSE_PRODUCTION);
            provisionPurposeList.add(PROVISION_PURPOSE_NON_PRODUCTION);
        }

        return provisionPurposeList;
    }

}
