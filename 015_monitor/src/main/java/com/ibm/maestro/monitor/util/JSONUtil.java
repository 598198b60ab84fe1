/*
 * Loads JSON from Java-serialized bytes, text, files and classpath resources, and compares two
 * JSON objects or arrays structurally. The loaders catch their failures, log them at SEVERE and
 * return null, so callers must check the result for null. Every compare entry point goes through
 * the object overload of compareJSONIgnoreAttributesReportingCause. That overload recurses into
 * nested objects and hands nested arrays to the array overload, which calls back into the object
 * overload for object elements. The walk stops at the first mismatch and writes its reason into
 * misCause. keyNames lists keys skipped entirely at any depth, and keyValues lists keys whose
 * scalar values are not compared.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONUtil {

        private static final String CLASS_NAME  = JSONUtil.class.getCanonicalName();
        /**
         * Log message keys such as CWZMO0909E are looked up in the named resource bundle, so a new
         * key needs an entry there.
         */
        private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

        static final long serialVersionUID = 5440533838874436078L;    
        
        
        public JSONUtil(){}
        
        /**
         * Reads exactly one object with Java serialization and casts it to JSONObject. If reading
         * fails, obj stays null and null is returned. If the stream holds some other type, the
         * cast throws ClassCastException, which is not caught here.
         */
        public static JSONObject toJSON(byte[] bytes )
        {
                ByteArrayInputStream bis = null;
                ObjectInputStream ois = null;
                Object obj = null;
                try {
                        bis = new ByteArrayInputStream(bytes);
                        ois = new ObjectInputStream(bis);
                        obj = ois.readObject();
                } catch (IOException e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "49", (Object)null, new Object[]{bytes});
                        logger.logp(Level.SEVERE, CLASS_NAME, "toJSON", "CWZMO0909E",  e);
                } catch (ClassNotFoundException e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "52", (Object)null, new Object[]{bytes});
                        logger.logp(Level.SEVERE, CLASS_NAME, "toJSON", "CWZMO0909E",  e);
                } finally {
                        if (ois != null) {
                                try {
                                        ois.close();
                                } catch (IOException e) {
                                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "59", (Object)null, new Object[]{bytes});
                                }
                                ois = null;
                        }
                        if (bis != null) {
                                try {
                                        bis.close();
                                } catch (IOException e) {
                                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "67", (Object)null, new Object[]{bytes});
                                }
                                bis = null;
                        }
                }
                
                return (JSONObject)obj;
        }
        /**
         * JSON.parse may return an array, and the cast then fails inside the try. For example,
         * "[1,2]" parses to a JSONArray, the ClassCastException is caught and logged, and null is
         * returned.
         */
        public static JSONObject toJSON(String jsonText)
        {
                JSONObject obj = null;
                try {
                        obj = (JSONObject)JSON.parse(jsonText);
                } catch (Exception e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "81", (Object)null, new Object[]{jsonText});
                        logger.logp(Level.SEVERE, CLASS_NAME, "toJSON", "CWZMO0912E",  e);
                }
                return obj;
        }
        /**
         * The exceptions listed in FFDCIgnore are not reported to FFDC automatically; they are
         * logged below instead. A file that does not exist returns null without any log entry, and
         * a null file throws before the try is reached.
         */
        @FFDCIgnore(value={FileNotFoundException.class,NullPointerException.class,IOException.class})
        public static JSONArtifact readJSONFile(File file)
        {
                if (!file.exists()) return null;

                FileReader reader = null;
                JSONArtifact artifact = null;
                try
                {
                        reader = new FileReader(file);
                        // The result is whatever JSON.parse produced, an object or an array, so
                        // the caller must test its type.
                        artifact = JSON.parse(reader);                  

                }
                catch (FileNotFoundException e) 
                {
                        logger.logp(Level.SEVERE, CLASS_NAME, "readJSONFile", "CWZMO0910E", e);

                }
                catch (NullPointerException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "readJSONFile", "CWZMO0910E", e);

                }
                catch (IOException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "readJSONFile", "CWZMO0910E", e);

                } finally{
                        if (reader != null) {
                                try {
                                        reader.close();
                                        reader = null;
                                } catch (IOException e) {
                                        // cannot handle gracefully
                                }
                        }
                }

                return artifact;
        }
        /**
         * The name is resolved by this class's class loader, not relative to this package. A
         * missing resource and a failed parse both return null, but only the failed parse is
         * logged at SEVERE.
         */
        @FFDCIgnore(value={NullPointerException.class,IOException.class})
        public static JSONArtifact readJSONFromResource(String resourceName)
        {
                logger.entering(CLASS_NAME, "readJSONFromResource", resourceName);
                
                InputStream resource = null;
                JSONArtifact artifact = null;
                try
                {
                        resource = JSONUtil.class.getClassLoader().getResourceAsStream(resourceName);                   
                        if (resource == null) {
                                logger.exiting(CLASS_NAME, "readJSONFromResource", "resource is null, returning null");
                                // The finally block still runs after this return, but resource is
                                // null, so there is nothing to close.
                                return null;
                        }
                        artifact = JSON.parse(resource);                        
                }                
                catch (NullPointerException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "readJSONFromResource", "CWZMO0911E",  e);
                }
                catch (IOException e) {
                        logger.logp(Level.SEVERE, CLASS_NAME, "readJSONFromResource",  "CWZMO0911E", e);
                } finally{
                        if (resource != null) {
                                try {
                                        resource.close();
                                } catch (IOException e) {
                                        // can't handle gracefully
                                }
                        }
                }                
                logger.exiting(CLASS_NAME, "readJSONFromResource", artifact);
                return artifact;
        }
        
        /**
         * Compares without ignored keys and throws away the mismatch reason.
         */
        public static boolean compareJSON(JSONObject obj1,JSONObject obj2){        
                return compareJSONIgnoreAttributesReportingCause(obj1, obj2, null, null, null);
        }
        /**
         * Compares without ignored keys. On a false result, misCause holds "cause" plus "key",
         * "expected"/"actual" or "array element", depending on where the walk stopped.
         */
        public static boolean compareJSONReportingCause(JSONObject obj1,JSONObject obj2, JSONObject misCause){        
                return compareJSONIgnoreAttributesReportingCause(obj1, obj2, null, null, misCause);
        }
        public static boolean compareJSONIgnoreAttributes(JSONObject obj1,JSONObject obj2, List<String> keyNames, List<String> keyValues ){       
                return compareJSONIgnoreAttributesReportingCause(obj1, obj2, keyNames, keyValues, null);             
        }
        /**
         * Keys are checked in one direction only, from obj1 to obj2. Keys that exist only in obj2
         * are caught by the size check alone, so when keyNames is non-empty at any level, such
         * extra keys do not make the result false.
         */
        public static boolean compareJSONIgnoreAttributesReportingCause(JSONObject obj1,JSONObject obj2, List<String> keyNames, 
                        List<String> keyValues, JSONObject misCause ){ 
                // A private result object lets every failure path write its cause without a null
                // test.
                if(misCause == null) {
                        misCause = new JSONObject();
                }
                // Same reference, including both null, counts as equal.
                if(obj1 == obj2 ) return true;

                if (!(keyNames != null&& keyNames.size()>0)) {
                        // For example, {"a":1,"b":2} against {"a":1} returns false with cause
                        // "size did not match", expected 2 and actual 1.
                        if ( obj1.size() != obj2.size()) {
                                misCause.put("cause", "size did not match");
                                misCause.put("expected", obj1.size());
                                misCause.put("actual", obj2.size());
                                return false;
                        } 
                }                
                
                Set<Map.Entry> es = obj1.entrySet();
                Iterator<Map.Entry> ei = es.iterator();
                try {                                        
                        while(ei.hasNext()) {
                                Map.Entry entry = ei.next();                                
                                String key1 = entry.getKey().toString();
                                Object v1 = entry.getValue(); 
                                // JSONObject.get returns null both for an absent key and for a key
                                // mapped to JSON null. An explicit null in obj2 is therefore
                                // reported as "obj2 missing key".
                                Object v2 = obj2.get(key1);
                                
                                
                                if(keyNames != null && keyNames.contains(key1)) {
                                        continue;
                                }
                                if (v2 == null) {
                                        misCause.put("cause", "obj2 missing key");
                                        misCause.put("key", key1.toString());
                                        return false;
                                } else {                                
                                        // Types are recognised by simple class name. Two objects
                                        // are compared recursively with the same lists and the
                                        // same misCause.
                                        if ("JSONObject".equalsIgnoreCase(v2.getClass().getSimpleName()) && "JSONObject".equalsIgnoreCase(v1.getClass().getSimpleName())   ) {
                                                boolean result = compareJSONIgnoreAttributesReportingCause((JSONObject)v1,(JSONObject)v2,keyNames,keyValues, misCause);
                                                if (!result) return result;
                                        } else if ("JSONArray".equalsIgnoreCase(v2.getClass().getSimpleName()) && "JSONArray".equalsIgnoreCase(v1.getClass().getSimpleName())   ) {
                                                boolean result = compareJSONIgnoreAttributesReportingCause((JSONArray)v1,(JSONArray)v2, keyNames,keyValues, misCause); 
                                                if (!result) return result;
                                        } else if ( ! ("JSONObject".equalsIgnoreCase(v2.getClass().getSimpleName()) || "JSONObject".equalsIgnoreCase(v1.getClass().getSimpleName()))  ) {
                                                if(keyValues == null || !keyValues.contains(key1)) {
                                                        if (!v2.equals(v1)){
                                                                misCause.put("cause", "value not equal");
                                                                misCause.put("key", key1.toString());
                                                                return false;
                                                        }
                                                }
                                        } else {
                                                // Reached when exactly one side is a JSONObject.
                                                misCause.put("cause", "value type mismatch for key ");
                                                misCause.put("key", key1.toString());
                                                return false;
                                        }
                                }
                        }
                }catch (ClassCastException e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.JSONUtil", "251", (Object)null, new Object[]{obj1, obj2, keyNames, keyValues, misCause});
                        misCause.put("cause", "value type mismatch for key ");
                        return false;                                   
                 }
               
                return true;

        }
        

        /**
         * Array lengths must always match, even when keyNames is given. Elements are paired
         * greedily and ignore order: each obj1 element takes the first unused obj2 element that
         * matches it. For example, [1,2] against [2,1] matches 1 to index 1 and 2 to index 0, so
         * the result is true. The cost is quadratic in the array length.
         */
        public static boolean compareJSONIgnoreAttributesReportingCause(JSONArray obj1,JSONArray obj2, List<String> keyNames, List<String> keyValues, JSONObject misCause){
                if(misCause == null) {
                        misCause = new JSONObject();
                }
                if(obj1 == obj2 ) return true;
                
                if (obj1.size() != obj2.size()) {
                        misCause.put("cause", "array size did not match");
                        misCause.put("expected", obj1.size());
                        misCause.put("actual", obj2.size());
                        return false;
                }
                
                // Marks obj2 elements already paired, so that a single obj2 element cannot satisfy
                // two equal obj1 elements. For example, [1,1] against [1,2] returns false.
                boolean[] used = new boolean[obj2.size()];
                for (int i = 0; i < obj1.size(); i++) {
                        boolean matched = false;
                        Object jo1 = obj1.get(i);

                        for (int j = 0; j < obj2.size(); j++) {
                                if (used[j]) continue;
                                Object jo2 = obj2.get(j);
                                if (jo1 instanceof JSONObject && jo2 instanceof JSONObject) {
                                        // A failed attempt against one candidate still writes its
                                        // cause into misCause. Stale entries can therefore remain
                                        // even when a later candidate matches.
                                        matched = compareJSONIgnoreAttributesReportingCause((JSONObject)jo1, (JSONObject)jo2, keyNames, keyValues, misCause);
                                } else {
                                        // Nested arrays and scalars are compared with equals, so
                                        // arrays nested directly inside arrays are
                                        // order-sensitive.
                                        matched = jo1 == null ? jo2 == null : jo1.equals(jo2);
                                }
                                if(matched) {
                                        used[j] = true;
                                        break;
                                }
                        }
                        if(!matched) {
                                // Records the obj1 index that found no partner, alongside any
                                // cause left by the last attempt.
                                misCause.put("array element", i);
                                return matched;
                        }
                }
                return true;    
        }
        /**
         * Maps null and the string "null" to the empty string. Any other value is returned
         * unchanged, so 0 or "" stay as they are.
         */
        public static Object toAttributeValue(Object value) {
                if( value == null || value.equals("null")) return "";
                
                return value;
        }

}
