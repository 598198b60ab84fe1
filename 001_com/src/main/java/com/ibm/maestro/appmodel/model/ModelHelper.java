package com.ibm.maestro.appmodel.model;

import com.ibm.maestro.appmodel.metadata.MetadataHelper;
import com.ibm.maestro.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelHelper {
    
    /**
     * Shared instance. The constructor is protected, so other code uses this instance or a
     * subclass.
     */
    public static final ModelHelper instance = new ModelHelper();

    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");
    private static final Logger logger = Logger.getLogger(ModelHelper.class.getCanonicalName());

    protected ModelHelper() {
    }
    
    /**
     * Internal method used to visit the model using the specified node and link visitors.
     * @param json
     * @param nodeVisitor
     * @param linkVisitor
     */
    protected void visit(Map<String,Object> json, ModelVisitor nodeVisitor, ModelVisitor linkVisitor) {
        // Without json or a model, neither visitor is initialized or called. Both visitors get the
        // whole json before any visit. All nodes are visited before any link, because the link
        // visitors look up data gathered during the node pass.
        if (json != null) {
            // get the nodes and links peforming any needed updates
            Map<String, Object> model = ModelUtils.getModel(json);
            Set<String> plugins = ModelUtils.getPlugins(model);
            if (model != null) {
                nodeVisitor.initialize(json);
                linkVisitor.initialize(json);
                List<Map<String, Object>> nodes = ModelUtils.getNodes(model);
                List<Map<String, Object>> links = ModelUtils.getLinks(model);
                Map<String, Map<String, Object>> componentMetadata = MetadataHelper.instance.getComponentMetadata(plugins);
                Map<String, Map<String, Object>> linkMetadata = MetadataHelper.instance.getLinkMetadata(plugins);

                if (nodes != null) {
                    for (Map<String, Object> node : nodes) {
                        if (node != null) {
                            // perform validation of the node, obtain the node type, and perform any normalization, etc.
                            String type = (String) node.get(ModelConstants.TYPE);
                            // If a type has no entry in the plugins' metadata, the visitor
                            // receives null metadata. Null node and link entries are skipped.
                            Map<String, Object> metadata = componentMetadata == null ? null : componentMetadata.get(type);
                            nodeVisitor.visit(node, metadata);
                        }
                    }
                }
                if (links != null) {
                    for (Map<String, Object> link : links) {
                        if (link != null) {
                            // perform validation of the link, obtain the link type and perform any nomarlization, etc.
                            String type = (String) link.get(ModelConstants.TYPE);
                            Map<String, Object> metadata = linkMetadata == null ? null : linkMetadata.get(type);
                            linkVisitor.visit(link, metadata);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Scan the model, calling the specified handler for all file attribute types 
     * @param model
     */
    public void scanFileAttributes(Map<String,Object> model, FileAttributeHandler handler) {
        // The same visitor serves for nodes and links, so file attributes on links are handled
        // too.
        ModelVisitor visitor = new FileAttributeVisitor(handler);        
        visit(model, visitor, visitor);
    }
    /**
     * Validate the passed model
     * @param model
     * @param errors
     * @return
     */
    public boolean validate(Map<String, Object> model, List<String> errors) {
        return validate(Level.ALL, model, errors);
    }
    
    /**
     * Validate the pased model and bindings
     * @param model
     * @param bindings
     * @param errors
     * @return
     */
    public boolean validateBindings(Map<String, Object> model, Map<String, Object> bindings, List<String> errors) {
        return validateBindings(Level.ALL, model, bindings, errors);
    }
    
    /**
     * Validate the passed model
     * @param json
     * @param errors
     * @return
     */
    public boolean validate(Level level, Map<String, Object> json, List<String> errors) {
        // On a missing pattern type or unloadable plugins, returns false with only that error and
        // visits nothing. An empty model produces only a warning. Node errors are added before
        // link errors.
        boolean result = true;
        NodeValidationVisitor nodeVisitor = new NodeValidationVisitor(level);        
        LinkValidationVisitor linkVisitor = new LinkValidationVisitor(level, nodeVisitor);
        
        // validate the pattern type. If validation fails then give up and return
        if (!validatePatternType(level, json, errors)) {
            return false;
        }        
        
        if (ModelUtils.isEmptyModel(json)) {
            nodeVisitor.reportWarning("EmptyModel");
        }
        else {
            // do the basic visiting of nodes and links
            visit(json, nodeVisitor, linkVisitor);
        }
        
        errors.addAll(nodeVisitor.getErrors());
        errors.addAll(linkVisitor.getErrors());
        
        result = nodeVisitor.getResult() && linkVisitor.getResult();
        // Because of the short-circuit, application policies are checked, and their errors added,
        // only when node and link validation both passed. By this point validatePatternType has
        // ensured the model exists.
        result = result && checkApplicationPolicies(json, errors);
        return result;
    }
    
    private boolean validatePatternType(Level level, Map<String,Object> json, List<String> errors) {
        Map<String,Object> model = ModelUtils.getModel(json);
        if (model == null || !ModelUtils.patternTypeExist(model)) {
            String error = msgFormatter.getMessage("MissingPatterntype");            
            logger.log(Level.SEVERE, error);
            errors.add(error);
            return false;
        }
        Set<String> latestPlugins = ModelUtils.loadPlugins(model);
        if (latestPlugins == null || latestPlugins.isEmpty()) {
            // The pattern type and version are joined with no separator, e.g. "pt" and "1.0" give
            // "pt1.0".
            String error = msgFormatter.getMessage("InvalidPatterntype", ModelUtils.getPatternType(model)+ModelUtils.getVersion(model));
            logger.log(Level.SEVERE, error);
            errors.add(error);
            return false;
        }
        return true;
    }
    
    private Map<String, List<Map<String, Object>>> getComponentLinkMap(Map<String, Object> model) {
        // Each link is listed under both its source and its target id. A component's list
        // therefore holds links in either direction, and a link whose source equals its target
        // appears twice in one list.
        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
        Map<String, Object> appModel = (Map)model.get(ModelConstants.MODEL);
        List<Map<String, Object>> links = ModelUtils.getLinks(appModel);
        for (Map<String, Object> link: links) {
            String source = (String)link.get(ModelConstants.LINK_SOURCE);
            String target = (String)link.get(ModelConstants.LINK_TARGET);            
            List<Map<String, Object>> sourcelinkList = result.get(source);
            if (sourcelinkList == null) {
                sourcelinkList = new ArrayList<Map<String, Object>>();
                result.put(source, sourcelinkList);
            }
            sourcelinkList.add(link);
            List<Map<String, Object>> targetLinkList = result.get(target);
            if (targetLinkList == null) {
                targetLinkList = new ArrayList<Map<String, Object>>();
                result.put(target, targetLinkList);
            }
            targetLinkList.add(link);
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private boolean validateBindings(Level level, Map<String, Object> model, Map<String, Object> modelbindings, List<String> errors) {
        // Empty bindings pass without reading the model.
        if (modelbindings.isEmpty()) {
            return true;
        }
        boolean result = true;
        Map<String, List<Map<String, Object>>> componenetLinkMap = getComponentLinkMap(model);
        for (Map.Entry<String, Object> entry: modelbindings.entrySet()) {
            String componentName = entry.getKey();
            List<Map<String, Object>> componentBindings = (List<Map<String, Object>>)entry.getValue();
            // A binding is satisfied when some link touching the component has the type of one of
            // its reference links, and that link's attribute named by the reference link's
            // referenceAttribute equals the binding's "match" value. The binding's own
            // referenceAttribute appears only in the message.
            for (Map<String, Object> componentBinding : componentBindings) {
                String matchedString = (String)componentBinding.get("match");
                String referenceAttribute = (String)componentBinding.get("referenceAttribute");
                List<Map<String,Object>> referenceLinks =  (List<Map<String, Object>>)componentBinding.get("links");
                // A binding without "links" ends the checks of this component's remaining
                // bindings, and no error is added for them.
                if (referenceLinks == null) {
                    break;
                }
                boolean matched = false;
                List<Map<String, Object>> links = componenetLinkMap.get(componentName);
                for (Map<String, Object> referenceLink: referenceLinks) {
                    // If no link touches the component, matched stays false and MissingReferences
                    // is reported.
                    if (links == null) {
                        break;
                    }
                    for (Map<String, Object> link : links) {
                        // The link's type is dereferenced directly, so every link touching a bound
                        // component needs a type.
                        if(!link.get(ModelConstants.TYPE).equals(referenceLink.get(ModelConstants.TYPE))) {
                            continue;
                        }
                        Map<String, Object> attributes = (Map<String, Object>) link.get(ModelConstants.ATTRIBUTES);
                        if( attributes != null){
                            Object attributeMatchedString = attributes.get(referenceLink.get("referenceAttribute"));
                            // The binding must carry "match", since equals is called on it.
                            if (matchedString.equals(attributeMatchedString)){
                                //found
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (matched)
                        break;
                }
                if (!matched) {
                    // Logged at the caller's level. Each unmatched binding adds one error.
                    logger.log(level,msgFormatter.getLogMessage("MissingReferences", componentName, matchedString, referenceAttribute));
                    errors.add(msgFormatter.getMessage("MissingReferences", componentName, matchedString, referenceAttribute));
                    result = false;
                }
            }
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private boolean checkApplicationPolicies(Map<String,Object> model, List<String> errors) {
        // check that there is only one policy of each type associtated with the model
        boolean result = true;
        // The applicationPolicies entry lists node ids. Among the nodes whose id is listed, each
        // node type may occur once. For example, three listed nodes of type T give two
        // DuplicatedAppPolicy errors.
        Map<String, Object> appModel = (Map)model.get(ModelConstants.MODEL);
        Object obj = appModel.get(ModelConstants.APPLICATION_POLICIES);
        if ( obj == null ) {
            return true;
        }
        List<String> policyList = (List<String>)obj;
        if (policyList.size() == 0) {
            return true;
        }
        List<Map<String, Object>> nodes = ModelUtils.getNodes(appModel);
        Map<String, Integer> temp = new HashMap<String, Integer>();
        for (Map<String, Object> node : nodes) {
            if (!policyList.contains(node.get(ModelConstants.ID))) {
                continue;
            }
            String nodeType = (String)node.get(ModelConstants.TYPE);
            if (temp.get(nodeType)!=null) {
                // Found the second policy node with the same type. This is not allowed.
                logger.log(Level.SEVERE, msgFormatter.getLogMessage("DuplicatedAppPolicy", nodeType));
                errors.add(msgFormatter.getMessage("DuplicatedAppPolicy", nodeType));
                result = false;
            }
            else {
                // The value only marks the type as seen; counts are not kept.
                temp.put(nodeType, 1);
            }
        }
        return result;
    }

  
    /**
     * Prepares the application model for deployment by shortening
     * the IDs for all links and nodes and removing the tooling,
     * references and layers sections.
     * @param json The JSON DOM of the application model.
     */
    public void prepareDeployment(Map<String,Object> json) {
        // The link visitor shares this node visitor, so link sources and targets map to the ids
        // shortened in the node pass. Sections are removed only after visiting.
        NodeIDShorternVisitor nodeVisitor = new NodeIDShorternVisitor();        
        LinkShorternIDVisitor linkVisitor = new LinkShorternIDVisitor(nodeVisitor);
        visit(json, nodeVisitor, linkVisitor);
        json.remove(ModelConstants.TOOLING);
        json.remove(ModelConstants.REFERENCES);
        json.remove(ModelConstants.LAYERS);
    }

    /**
     * Normalizes the application model for archiving by placing
     * all IDs within a given namespace. The namespace specified will be used
     * as the namespace value in IDs without namespaces. For link IDs, the namespace
     * will serve as a namespace for the IDs of any nodes referenced by the link.
     * @param json The JSON DOM of the application model.
     * @param namespace The namespace to put in place of the current model ID
     * @param handler The handler to use when processing file attributes
     */
    public void normalize(Map<String,Object> json, String namespace, FileAttributeHandler handler) {
        NodeNormalizationVisitor nodeVisitor = new NodeNormalizationVisitor(namespace, handler);
        LinkNormalizationVisitor linkVisitor = new LinkNormalizationVisitor(namespace, handler);
        // Visiting comes first, so the new layer lists the already normalized node ids.
        visit(json, nodeVisitor, linkVisitor);
        
        // First remove any layers define in the model and add a single layer
        // as the model element itself. 
        List<Map<String,Object>> layers = ModelUtils.getLayers(json);
        // Replaces all layers with one layer: referenceID is the namespace, id is the model's
        // name, and the node list holds every model node id. The layers list must exist here.
        layers.clear();
        Map<String,Object> newLayer = new HashMap<String,Object>();
        newLayer.put(ModelConstants.LAYER_REFERNCE_ID, namespace);
        Map<String,Object> model = ModelUtils.getModel(json);
        newLayer.put(ModelConstants.ID, model.get(ModelConstants.NAME));
        List<Map<String,Object>> nodes = ModelUtils.getNodes(model);
        List<String> newNodes = new ArrayList<String>();
        for (Map<String,Object> node : nodes) {
            String id = (String)node.get(ModelConstants.ID);
            newNodes.add(id);
        }
        newLayer.put(ModelConstants.LAYER_NODES, newNodes);
        layers.add(newLayer);        
        normalizeToolingInfo(json, namespace);
    }
    
    
    /**
     * Normalizes the ids of all nodes in the model's tooling info against the
     * specified namespace. Nothing is done if the namespace is null.
     * @param json - the root of the DOM
     * @param namespace - the namespace to place any nodes in
     * @return the passed DOM
     */
    private Map<String,Object> normalizeToolingInfo(
            Map<String,Object> json, 
            String namespace) 
    {
        // With a null namespace, tooling node ids are left unchanged.
        if (namespace != null) {
            Map<String,Object> toolingInfo = ModelUtils.getToolingInfo(json);
            if (toolingInfo != null) {
                List<Map<String,Object>> nodes = ModelUtils.getNodes(toolingInfo);
                for (Map<String,Object> node : nodes) {
                    if (node != null) {
                        ModelUtils.normalizeField(node, ModelConstants.ID, namespace);                
                    }
                }
            }
        }
        return json;
    }
    
    public static Map<String, Object> removedReferencedModels(Map<String,Object> json) {
        // Layers with a referenceID keep their entry but lose their node list. Layers without one
        // are untouched.
        List<Map<String,Object>> layers = ModelUtils.getLayers(json);
        if (layers != null) {
            for (Map<String,Object> layer : layers) {
                String refID = (String) layer.get(ModelConstants.LAYER_REFERNCE_ID);
                if (refID != null) 
                    layer.remove(ModelConstants.LAYER_NODES);
            }
        }
        Map<String,Object> model = ModelUtils.getModel(json);
        {
            if (model != null) {
                List<Map<String,Object>> nodes = ModelUtils.getNodes(model);
                if (nodes != null) {
                    // Removing through the iterator deletes entries during the loop without a
                    // ConcurrentModificationException. For example, "ns:n1" is removed and "n1" is
                    // kept.
                    Iterator<Map<String,Object>> iterator = nodes.iterator();
                    while (iterator.hasNext()) {                
                        Map<String, Object> node = iterator.next();
                        String id = (String) node.get(ModelConstants.ID);
                        if (id != null && id.indexOf(ModelConstants.NS_SEPARATOR)>=0)
                            iterator.remove();
                    }
                }
                List<Map<String,Object>> links = ModelUtils.getLinks(model);
                if (links != null){
                    Iterator<Map<String,Object>> iterator = links.iterator();
                    while (iterator.hasNext()) {
                        Map<String,Object> link = iterator.next();
                        String id = (String)link.get(ModelConstants.ID);
                        if (id != null && id.indexOf(ModelConstants.NS_SEPARATOR)>=0)
                            iterator.remove();
                    }                    
                }
            }
        }
        {
            // Tooling nodes are filtered by the same rule as model nodes and links.
            Map<String, Object> toolingInfo = ModelUtils.getToolingInfo(json);
        
            List<Map<String,Object>> nodes = ModelUtils.getNodes(toolingInfo);
            if (nodes != null){
                Iterator<Map<String,Object>> iterator = nodes.iterator();
                while (iterator.hasNext()) {                
                    Map<String, Object> node = iterator.next();
                    String id = (String) node.get(ModelConstants.ID);
                    if (id != null && id.indexOf(ModelConstants.NS_SEPARATOR)>=0)
                        iterator.remove();
                }
            }
        }
        return json;
    }
}
