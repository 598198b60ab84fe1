package com.ibm.maestro.appmodel.metadata.impl;

import com.ibm.maestro.appmodel.metadata.AbstractMatadataParser;
import com.ibm.maestro.appmodel.metadata.MetadataParserFactory;
import com.ibm.maestro.appmodel.metadata.MetadataUtils;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.PatternTypeManager;
import com.ibm.maestro.util.wrapper.PluginData;
import com.ibm.maestro.util.wrapper.PluginManager;
import com.ibm.maestro.util.wrapper.exception.MaestroException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Loads plugin metadata and caches each section in GlobalContext under a map keyed by plugin set.
 */
public class InletMetadataLoader {
    private static final String COMPONENT_WILDCARD = "*"; //$NON-NLS-1$
    private static final String LINE_COLOR = "lineColor"; //$NON-NLS-1$
    private static final String DASH_STYLE = "dashStyle"; //$NON-NLS-1$
    private static final String DEFAULT_POLICY_DASH_STYLE = "dash"; //$NON-NLS-1$
    private static final String APP_MODEL = "app_model"; //$NON-NLS-1$
    private static final String TWEAKABLE = "tweakable"; //$NON-NLS-1$
    private static final String OPERATION = "operation"; //$NON-NLS-1$
    private static final String MONITORUI = "mointorui"; //$NON-NLS-1$
    private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;
    private final static String CLASS_NAME = InletMetadataLoader.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    
    @SuppressWarnings("unchecked")
    public void onLoadPlugins() throws Exception{
        String METHOD = "onLoadPlugins";
        String version = (String)GlobalContext.zget("/event/version");
        String patternType = (String)GlobalContext.zget("/event/patterntype");
        try {
            List<String> pluginList = PatternTypeManager.getAvailPlugins(patternType, version);
            Set<String> pluginSet = new HashSet<String>(pluginList);
            GlobalContext.zput("/event/plugins", pluginSet);
        } catch (MaestroResourceNotFoundException ex) {
            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, patternType + version + "not exist", ex);
        } catch (MaestroException ex) {
            logger.logp(Level.SEVERE, CLASS_NAME, METHOD, patternType + version, ex);
        }
    }
    
    @SuppressWarnings("unchecked")
    public void onLoadMetadata() throws Exception{
        // With no published plugin set, metadata is loaded and cached under an empty set.
        Set<String> plugins = (Set<String>)GlobalContext.zget("/event/plugins");
        if (plugins == null) plugins = new HashSet<String>();
        
        //double map <pluginIds<id, metadata>>
        Map<String, Object> metadata = loadMetadata(plugins);
        // Each cache receives one section of the same load, keyed by the same plugin set. Because
        // the set is a hash key, it must not change after it is stored.
        setMetadata(metadata, "/tmp/maestro/appModel/metadata", APP_MODEL, plugins);
        setMetadata(metadata, "/tmp/maestro/metadata/monitoringui", MONITORUI, plugins);
        setMetadata(metadata, "/tmp/maestro/metadata/tweakable", TWEAKABLE, plugins);
        setMetadata(metadata, "/tmp/maestro/metadata/operation", OPERATION, plugins);
    }
    @SuppressWarnings("unchecked")
    private static void setMetadata(Map<String, Object> metadata, String uri, String key, Set<String> plugins) {
        // Entries for other plugin sets are kept, and the entry for this set is replaced.
        Map<Set<String>, Object> metadataMap = (Map<Set<String>, Object>)GlobalContext.zget(uri);
        if (metadataMap == null) {
            metadataMap = new HashMap<Set<String>, Object>();
        }
        metadataMap.put(plugins, metadata.get(key));
        GlobalContext.zput(uri, metadataMap);
    }
    
    public void onCheckLatestMetadata() throws Exception {
        PluginManager.getLatestETag();
    }
    
    /**
     * Clears all four caches together, so the next onLoadMetadata rebuilds every section.
     */
    public static void cleanMetadata() {
        GlobalContext.zput("/tmp/maestro/appModel/metadata", null);
        GlobalContext.zput("/tmp/maestro/metadata/tweakable", null);
        GlobalContext.zput("/tmp/maestro/metadata/operation", null);
        GlobalContext.zput("/tmp/maestro/metadata/monitoringui", null);
    }
    
    @SuppressWarnings("unchecked")
    private void load(Map<String, Map<String, Map<String, Object>>> metadata, List<PluginData> pluginDataList){
        final String METHOD = "load";
        
        for (PluginData pluginData : pluginDataList){
            List<Map<String, Object>> metadataList = pluginData.getMetadata();

            for (Map<String, Object> item : metadataList){
                AbstractMatadataParser parser = MetadataParserFactory.instance.getParser(item);
                if (parser == null){
                    logger.logp(Level.WARNING, 
                            CLASS_NAME,
                            METHOD, 
                            msgFormatter.getLogMessage("INLETMETADATALOADER_LOAD_BADMETADATA")
                            + MetadataUtils.encode(item));
                    continue;
                }
                
                String type = parser.getMetadataType();
                Map<String, Map<String, Object>> map = metadata.get(type);
                boolean successful = parser.validateItem(item);
                if (successful){
                    String id = (String)item.get("id");
                    if (map.containsKey(id)){
                        logger.logp(Level.WARNING, 
                                CLASS_NAME,
                                METHOD, 
                                msgFormatter.getLogMessage("INLETMETADATALOADER_LOAD_DUPLICATEIDMETADATA", new Object[]{id}));
                        
                        continue;
                    }
                    
                    map.put(id, item);
                } else {
                    logger.logp(Level.WARNING, 
                            CLASS_NAME,
                            METHOD, 
                            msgFormatter.getLogMessage("INLETMETADATALOADER_LOAD_INVALIDFORMATMETADATA")
                            + MetadataUtils.encode(item));
                }
            }
            
            pluginData.localizeMetadata();
        }
    }
    
    /**
     * loadResource each JSON file under specified plugins, load each effective constituent into map
     */
    public Map<String, Object> loadResource(Set<String> plugins){
        final String METHOD = "loadResource";      
        Map<String, Map<String, Map<String, Object>>> metadata = new HashMap<String, Map<String, Map<String, Object>>>();//type, type-map
        // A LinkedHashMap keeps tweakable entries in plugin and file order.
        Map<String, Map<String, Object>> tweakableMetadata = new LinkedHashMap<String, Map<String, Object>>();
        Map<String, Object> monitoruiMetadata = new HashMap<String, Object>();
        Map<String, Object> operationMetadata = new HashMap<String, Object>();//component id, operation-attributes        

        // One empty map per category lets load index by parser type directly.
        Set<String> categories = MetadataParserFactory.instance.getCategories();
        for (String category : categories){
            metadata.put(category, new HashMap<String, Map<String, Object>>());
        }
        
        try {
            List<PluginData> pluginDataList = PluginManager.getAllMetadata(plugins);  
            load(metadata, pluginDataList);   
            loadTweakable(metadata, tweakableMetadata, pluginDataList);
            loadOperationMetadata(operationMetadata, pluginDataList);
            loadMonitoruiMetadata(monitoruiMetadata, pluginDataList);
            
            //localize metadata descriptions
            localize(pluginDataList);
            
        } catch (Exception ex){
            logger.logp(Level.WARNING, 
                    CLASS_NAME,
                    METHOD, 
                    msgFormatter.getLogMessage("INLETMETADATALOADER_LOADRESOURCE_FAILED"),
                    ex);
        }
        
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(APP_MODEL, metadata);
        result.put(TWEAKABLE, tweakableMetadata);
        result.put(OPERATION, operationMetadata);
        result.put(MONITORUI, monitoruiMetadata);
        
        return result;
    }
    
    private void loadTweakable(Map<String, Map<String, Map<String, Object>>> appModelMetadata, Map<String, Map<String, Object>> tweakableMap, List<PluginData> pluginDataList) {
        final String METHOD = "loadTweakable";
        for (PluginData pluginData : pluginDataList) {
            List<Map<String, Object>> tweakableMetadata = pluginData.getTweakableMetadata();
            //add a tweakable map
            for (Map<String, Object> entry : tweakableMetadata) {
                // A reference copies an attribute from app model metadata. The referenced name
                // comes from ref-component, then ref-link, then ref-policy, and the first one
                // present sets the expected type.
                if (entry.containsKey("ref-id")){//a reference
                    String refId = (String)entry.get("ref-id");
                    String refName = (String)entry.get("ref-component");
                    String refType = "component";
                    if (refName == null) {
                        refName = (String)entry.get("ref-link");
                        refType = "link";
                    }
                    if (refName == null) {
                        refName = (String)entry.get("ref-policy");
                        refType = "policy";
                    }
                    
                    //find ref in Map<String, Map<String, Map<String, Object>>>
                    Map<String, Object> singleMetadata = null;
                    // Searches each type map for refName and stops at the first hit whose "type"
                    // equals refType.
                    for (Map.Entry<String, Map<String, Map<String, Object>>> metadata : appModelMetadata.entrySet()) {
                        singleMetadata = metadata.getValue().get(refName);
                        if (singleMetadata != null && refType.equals(singleMetadata.get("type")))
                            break;
                    }
                    if (singleMetadata != null) {
                        List<Map<String, Object>> attributes = (List<Map<String, Object>>)singleMetadata.get("attributes");
                        if (attributes == null) {
                            logger.logp(Level.WARNING, 
                                    CLASS_NAME,
                                    METHOD, 
                                    msgFormatter.getLogMessage("INLETMETADATALOADER_LOADTWEAKABLE_NOATTRIBUTE", new Object[]{refName}));                           
                        }
                        boolean match = false;
                        if (attributes != null) {
	                        for (Map<String, Object> att : attributes) {
	                            if (refId.equals((String)att.get("id"))) {
	                                // The attribute is copied so that renaming the id does not
	                                // change the referenced metadata. For example, attribute
	                                // "memory" referenced by entry "web.memory" is stored under
	                                // "web.memory" with id "web.memory".
	                                Map<String, Object> newAtt = new HashMap<String, Object>();
	                                newAtt.putAll(att);
	                                newAtt.remove("id");
	                                newAtt.put("id", (String)entry.get("id"));
	                                tweakableMap.put((String)entry.get("id"), newAtt);
	                                match = true;
	                                break;
	                            }
	                        }
                        }
                        if (!match) {
                            logger.logp(Level.WARNING, 
                                    CLASS_NAME,
                                    METHOD, 
                                    msgFormatter.getLogMessage("INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF_ID", new Object[]{refId}));                        
                        }
                    } else {
                        logger.logp(Level.WARNING, 
                                CLASS_NAME,
                                METHOD, 
                                msgFormatter.getLogMessage("INLETMETADATALOADER_LOADTWEAKABLE_INVALID_REF", new Object[]{refName}));                        
                    }
                } else {
                    // Non-reference entries are stored as they are; a later entry with the same id
                    // replaces an earlier one.
                    tweakableMap.put((String)entry.get("id"), entry);
                }
            }
        }
    }
    
     private void loadOperationMetadata(Map<String, Object> operationMetadata, List<PluginData> pluginDataList) {
       for (PluginData pluginData : pluginDataList) {
           // putAll lets a later plugin replace operation entries with the same key.
           if (!pluginData.getOperationMetadata().isEmpty())
                    operationMetadata.putAll(pluginData.getOperationMetadata());
        }
    }
     
     private void loadMonitoruiMetadata(Map<String, Object> monitoruiMetadata, List<PluginData> pluginDataList) {
         for (PluginData pluginData : pluginDataList) {
             // Monitoring UI metadata is kept per plugin id, so plugins do not overwrite each
             // other.
             if (!pluginData.getMonitoruiMetadata().isEmpty())
                    monitoruiMetadata.put(pluginData.getID(), pluginData.getMonitoruiMetadata());
         }
     }
     
     private void localize(List<PluginData> pluginDataList) {
         for (PluginData pluginData : pluginDataList) {
             pluginData.localize();
         }
     }
     
    /*
     * component:id -> metadata
     * policy:id -> metadata
     * links - id -> metadata
     */
	@SuppressWarnings("unchecked")
	private void validateLinkEndpoints(String id, List<String> endpoints, Map<String, Map<String, Object>> components){
        final String METHOD = "validateLinkEndpoints"; //$NON-NLS-1$
        
        // Endpoints that are not known component ids are removed from the link's own list.
        // Iterator.remove avoids a ConcurrentModificationException while looping.
        Iterator<String> itor = endpoints.iterator();
        while (itor.hasNext()){
            String endpoint = itor.next();
            if (!components.containsKey(endpoint)){
                itor.remove();
                logger.logp(Level.WARNING, 
                        CLASS_NAME,
                        METHOD, 
                        msgFormatter.getLogMessage("INLETMETADATALOADER_VALIDATELINKENDPOINTS_INVALIDSOURCE", new Object[]{endpoint, id}));
            }
        }
    }
    
    /**
     * Returns an app model with "components" (components plus surviving policies) and "links"
     * (declared links plus generated policy links), together with the other three sections from
     * loadResource.
     */
    public Map<String, Object> loadMetadata(Set<String> plugins){
    	final String METHOD = "loadMetadata"; //$NON-NLS-1$
    	Map<String, Object> metadata = new HashMap<String, Object>();
    	
    	Map<String, Object> map = loadResource(plugins);
    	Map<String, Object> metadataMap = (Map<String, Object>)map.get(APP_MODEL);
    	
    	Map<String, Map<String, Object>> components = (Map<String, Map<String, Object>>)metadataMap.get("component");
        Map<String, Map<String, Object>> policies = (Map<String, Map<String, Object>>)metadataMap.get("policy");
        Map<String, Map<String, Object>> links = (Map<String, Map<String, Object>>)metadataMap.get("link");
        
        /*
         * Validate links' endpoints
         */
        for (Map.Entry<String, Map<String, Object>> linkEntry : links.entrySet()){
            Map<String, Object> link = linkEntry.getValue();
            
            String id = (String)link.get("id");
            List<String> linkSource = (List<String>)link.get("source");
            validateLinkEndpoints(id, linkSource, components);
            
            List<String> linkTarget = (List<String>)link.get("target");
            validateLinkEndpoints(id, linkTarget, components);
        }
        
        /*
         * Policy validation - whether id duplicates with component ID or not.
         * create policy source refer to all target.
         * all valid policy i.e. not duplicated with component id will compose into source policy link.
         * duplicated policy id will be neglected.
         */
        List<String> invalidPolicy = new ArrayList<String>();
        for (Map.Entry<String, Map<String, Object>> policyEntry : policies.entrySet()){
            Map<String, Object> policy = policyEntry.getValue();
            
            String id = (String)policy.get("id");
            // A policy whose id equals a component id is dropped, so that
            // components.putAll(policies) cannot overwrite the component.
            if (components.containsKey(id)){//policy id should not be same as another component id
                logger.logp(Level.WARNING, 
                        CLASS_NAME,
                        METHOD, 
                        msgFormatter.getLogMessage("INLETMETADATALOADER_LOADMETADATA_CONFLICTPOLICYID", new Object[]{id}));                
                invalidPolicy.add(id);
                continue;
            }
            
            List<String> applicableTo = (List<String>)policy.get("applicableTo");
            List<String> targets = new ArrayList<String>();
            // A "*" anywhere replaces every target with the wildcard alone; for example,
            // ["a","*","b"] gives ["*"]. Unknown targets are logged and dropped. A policy with no
            // valid targets gets no link but stays among the policies.
            for (String target : applicableTo){
                if (target != null) target = target.trim();
                if (COMPONENT_WILDCARD.equals(target)){
                    targets.clear();
                    targets.add(COMPONENT_WILDCARD);
                    break;
                }
                
                if ( components.containsKey(target) ){
                    targets.add(target); 
                } else {
                    logger.logp(Level.WARNING, 
                            CLASS_NAME,
                            METHOD, 
                            msgFormatter.getLogMessage("INLETMETADATALOADER_LOADREOURCE_INVALIDPOLICY", 
                                    new Object[]{target, MetadataUtils.encode(policy)}));
                }
            }
            
            if (!targets.isEmpty()){
                Map<String, Object> link = new HashMap<String, Object>();
                // The link id is "policy." plus the policy id, for example "policy.scaling";
                // links.put replaces any declared link with that id.
                String linkID = "policy." + id;
                List<String> sources = new ArrayList<String>(1);
                sources.add(id);
                    
                link.put("id", linkID);
                link.put("label", ""); //$NON-NLS-1$
                link.put("description", ""); //$NON-NLS-1$
                link.put("source", sources);
                link.put("target", targets);
                link.put("type", "policyLink");
                
                if (policy.containsKey(LINE_COLOR)){
                    link.put(LINE_COLOR, policy.get(LINE_COLOR));
                }
                
                if (policy.containsKey(DASH_STYLE)){
                    link.put(DASH_STYLE, policy.get(DASH_STYLE));
                } else {
                    // A missing dashStyle is set to "dash" on both the policy metadata and its
                    // link, so the policy map itself is changed.
                    policy.put(DASH_STYLE, DEFAULT_POLICY_DASH_STYLE);
                    link.put(DASH_STYLE, DEFAULT_POLICY_DASH_STYLE);
                }
                
                
                links.put(linkID, link);
            }
        }
        // Removal happens after the loop because removing during entrySet iteration would throw
        // ConcurrentModificationException.
        for (String id : invalidPolicy) {
            policies.remove(id);
        }

		components.putAll(policies);
		metadata.put("components", components);
		metadata.put("links", links);
		
		Map<String, Object> result = new HashMap<String, Object>();
        result.put(APP_MODEL, metadata);
        result.put(TWEAKABLE, map.get(TWEAKABLE));
        result.put(OPERATION, map.get(OPERATION));
        result.put(MONITORUI, map.get(MONITORUI));
            
    	return result;
    }
}
