/*
 * Finds tooling download details for the newest available foundation pattern type.
 * getLatestToolingInfo sorts the available foundation versions, takes the last (highest) one and
 * scans its plugins for the first name starting with the tooling name plus "/". From that plugin
 * name it builds a map with "plugin", "licenses" and "download" entries under the static plugins
 * URL. getLatestICONInfo then swaps the "download" entry for the first file named in that plugin's
 * config, placed under the static files URL, and returns null when that cannot be done.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.VersionComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities for collecting pdk, icon/worksheet building tools information
 * 
 */
public class ToolingManager {    
    private static final String FOUNDATION   = "foundation";
    private static final String CLASS_NAME   = ToolingManager.class.getCanonicalName();
    private static final Logger logger       = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");
    
    private static String PLUGINS_URL = "/storehouse/admin/plugins/";
    private static String FILES_URL = "/storehouse/admin/files";

    
    /**
     * Get the latest pdk information
     *
     */
    public static Map<String, Object> getLatestPDKInfo() {        
        Map<String, Object> info = getLatestToolingInfo("pdk");
        
        return info;
    }
    
    /**
     * Get the latest icon information
     *
     */
    public static Map<String, Object> getLatestICONInfo() {        
        Map<String, Object> info = getLatestToolingInfo("icon");
        // A null info means no matching plugin was found, so the method falls through to the null
        // return.
        if(info != null) {
            String plugin = (String)info.get("plugin");

            try {
                // Any exception here is caught below, including a NullPointerException from a null
                // config, so a bad config only logs a warning.
                Map<String, Object> config = PluginManager.getConfig(plugin);
                Object files = config.get("files");
                if(files instanceof List) {
                    List<Object> fileList = (List<Object>)files;
                    if(fileList.size() > 0) {
                        String file = (String) fileList.get(0);
                        // The separator avoids a doubled slash: "a/icon.zip" gives
                        // "/storehouse/admin/files/a/icon.zip", and "/icon.zip" gives
                        // "/storehouse/admin/files/icon.zip".
                        String seperator = file.startsWith("/")?"":"/";
                        String downloadURL = FILES_URL + seperator + file;
                        info.put("download", downloadURL);
                        return info;
                    }
                }
                    
            }catch(Exception ex) {
                logger.log(Level.WARNING, "Failed to plugin config", ex);
            }
        }
        
        // Reached when info is null, "files" is not a list, the list is empty, or reading the
        // config threw.
        return null;
    }
    
    private static Map<String, Object> getLatestToolingInfo(String tooling) {
        // Get the foundation VR
        List<Map<String, Object>> patternTypes = PatternTypeManager.listPatternType(FOUNDATION, "vr", "avail");
        Map<String, Object> result = null;

        // With a null or empty list, result stays null and callers receive null.
        if (patternTypes != null && patternTypes.size() > 0) {
            // Sort the version in ascending order:
           Collections.sort(patternTypes, new Comparator<Map<String, Object>>() {
              VersionComparator comparator = new VersionComparator();
           
              @Override
              public int compare(Map<String, Object> left, Map<String, Object> right) {
                  return comparator.compare((String)left.get("version"), (String)right.get("version"));
              }
           });

           // Get the latest foundation VR
           Map<String, Object> patternType = patternTypes.get(patternTypes.size() - 1);
           String version = (String) patternType.get("version");
           
           String prefix = tooling + "/";
           // Get the plugins for the latest foundation VR
           List<String> plugins = PatternTypeManager.getPlugins(FOUNDATION, version, null);
           
           // Only the first plugin with the prefix is used, because of the break below; with no
           // match the result stays null.
           for (String pluginName: plugins) {
               // plugin name should start with the tooling name followed by "/"
               if(pluginName.startsWith(prefix)) {
                   String vrmf = pluginName.substring(prefix.length());
                   result = new HashMap<String, Object>();
                   String url = PLUGINS_URL + pluginName;
                   String downloadURL = url + "/"+tooling+"-"+vrmf+".zip";
                   result.put("plugin", pluginName);
                   result.put("licenses", url + "/licenses/");
                   result.put("download", downloadURL);
                   break;
               }
           }
        }
        
        return result;
    }
}
