package com.ibm.maestro.appmodel.model;

import com.ibm.maestro.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.events.EventEngine;

/**
 * Utility class to provide common functions that assume the <tt>Map-List</tt>
 * data structure for json manipulation.
 */
public class ModelUtils {
    /**
     * Message keys used below ("LoadPlugins", "MissingID") are looked up in this validation
     * bundle.
     */
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");

    /**
     * Retrieve the <tt>model</tt> part of a top level json node.
     *
     * @param json
     *            a top level json model
     * @return the <tt>model</tt> part
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getModel(Map<String, Object> json) {
        return (Map<String, Object>) json.get("model");
    }

    /**
     * Retrieve the <tt>patterntype</tt> sub-node from the <tt>model</tt> node.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return the pattern type string
     */
    public static String getPatternType(Map<String, Object> model) {
        return (String) model.get("patterntype");
    }

    /**
     * Retrieve the version of a model of a pattern type.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return the versionString
     */
    public static String getVersion(Map<String, Object> model) {
        return (String) model.get("version");
    }

    /**
     * Retrieve the <tt>plugins</tt> sub-node from the <tt>model</tt> node. If
     * the <tt>plugins</tt> node doesn't exist in the model, then load the
     * default plugins for the pattern type of the model and return it.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return a set of plugin ids
     */
    public static Set<String> getPlugins(Map<String, Object> model) {
        // A model with an empty "plugins" list counts as unlocked, just like one with no list, so
        // the pattern type's defaults are loaded instead.
        Set<String> pluginSet = getLockedPlugins(model);
        if (pluginSet == null || pluginSet.isEmpty()) {
            pluginSet = loadPlugins(model);
        }
        return pluginSet;
    }

    /**
     * Retrieve the <tt>plugins</tt> sub-node from the <tt>model</tt> node. If
     * the <tt>plugins</tt> node returned from this method is null or empty, it
     * means that the plugins are not fixed.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return a set of plugin ids
     */
    public static Set<String> getLockedPlugins(Map<String, Object> model) {
        List<String> pluginList = (List<String>) model.get("plugins");
        // Returns a new set built from the stored list, so duplicates collapse and callers can
        // change the set without touching the model. A missing list gives an empty set, never
        // null.
        return pluginList != null ? new HashSet<String>(pluginList) : new HashSet<String>();
    }

    /**
     * Load the system default plugins based on the pattern type of the model.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return a set of default plugins for the pattern type
     */
    public static Set<String> loadPlugins(Map<String, Object> model) {
        String patternType = getPatternType(model);
        String version = getVersion(model);
        Map<String, Object> eventData = new HashMap<String, Object>();
        // Either value may be null here; they are passed on as they are.
        eventData.put("patterntype", patternType);
        eventData.put("version", version);

        Set<String> plugins = null;
        try {
            // A null reply or a reply of the wrong type fails inside the try as well, so it
            // surfaces as the Error below.
            Map<String, Object> returnData = EventEngine.fire("loadPlugins", eventData);
            plugins = (Set<String>) returnData.get("plugins");
        } catch (Exception e) {
            // Rethrown as an Error rather than an Exception, so callers that catch Exception do
            // not absorb a failure to load plugins.
            throw new Error(msgFormatter.getLogMessage("LoadPlugins"), e);
        }
        // Never returns null.
        return plugins != null ? plugins : new HashSet<String>();
    }

    /**
     * Get a list of model elements with the specified type. If such model
     * element list doesn't exist, create an empty list for it.
     *
     * @param model
     *            the <tt>model</tt> node
     * @param name
     *            the type name
     * @return a list of model elements
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getModelElements(Map<String, Object> model, String name) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) model.get(name);

        // The new list is stored back in the model, so elements the caller adds to the returned
        // list become part of the model.
        if (result == null) {
            // App Model should always include "nodes" and "links" nodes.
            result = new ArrayList<Map<String, Object>>();
            model.put(name, result);
        }
        return result;
    }

    /**
     * Get a list of nodes. If such node list doesn't exist, create an empty
     * list for it.
     *
     * @param model
     *            the <tt>model</tt> node
     * @return a list of model elements
     */
    public static List<Map<String, Object>> getNodes(Map<String, Object> model) {
        return getModelElements(model, "nodes");
    }

    /**
     * Get a list of links. If such link list doesn't exist, create an empty
     * list for it.
     *
     * @param model
     *            the <tt>model</tt> node
     * @return a list of model elements
     */
    public static List<Map<String, Object>> getLinks(Map<String, Object> model) {
        return getModelElements(model, "links");
    }

    /**
     * Get a list of references. If such list doesn't exist, create an empty
     * list for it.
     *
     * @param json
     *            a top level json model
     * @return the list of reference strings
     */
    @SuppressWarnings("unchecked")
    public static List<String> getReferences(Map<String, Object> json) {
        List<String> result = (List<String>) json.get("references");
        // As with getModelElements, the empty list is stored back. Even a read-only call therefore
        // adds a "references" key to json.
        if (result == null) {
            result = new ArrayList<String>();
            json.put("references", result);
        }
        return result;
    }

    /**
     * Get a list of layers. If such list doesn't exist, create an empty list
     * for it.
     *
     * @param json
     *            a top level json model
     * @return the list of layer node under the root node
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getLayers(Map<String, Object> json) {
        List<Map<String, Object>> result = (List<Map<String, Object>>) json.get("layers");
        // Creates and stores "layers" on first access, so the returned list is always the live one
        // in json.
        if (result == null) {
            result = new ArrayList<Map<String, Object>>();
            json.put("layers", result);
        }
        return result;
    }

    /**
     * Get the tooling node. If such node doesn't exist, create an empty one.
     * The tooling node is used to store the model related non-design-time model
     * info, for example, computed positions.
     *
     * @param json
     *            a top level json model
     * @return the <tt>tooling</tt> node of an Application Model
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getToolingInfo(Map<String, Object> json) {
        Map<String, Object> result = (Map<String, Object>) json.get("tooling");
        // Creates and stores "tooling" on first access, so later writes to the returned map land
        // in json.
        if (result == null) {
            result = new HashMap<String, Object>();
            json.put("tooling", result);
        }
        return result;
    }

    /**
     * Get the attributes object from a node, which is also a map.
     *
     * @param object
     *            a node
     * @return the attributes map of the node
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAttributes(Map<String, Object> object) {
        return (Map<String, Object>) object.get("attributes");
    }

    /**
     * Get the groups object from a node.
     *
     * @param object
     *            a node
     * @return the groups map of the node
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getGroups(Map<String, Object> object) {
        return (Map<String, Object>) object.get("groups");
    }

    /**
     * Detect whether an Application Model has been defined and has at least one
     * topology node.
     *
     * @param json
     *            a top level json model
     * @return true if the AM doesn't exist or includes no nodes
     */
    public static boolean isEmptyModel(Map<String, Object> json) {
        boolean result = true;
        Map<String, Object> model = getModel(json);

        if (model != null) {
            // getNodes inserts an empty "nodes" list when none exists, so this check can change
            // the model, and nodes is never null here.
            List<Map<String, Object>> nodes = getNodes(model);
            result = nodes == null || nodes.isEmpty();
        }
        return result;
    }

    /**
     * Test if the model contains a pattern type and a version.
     *
     * @param model
     *            a<tt>model</tt> node
     * @return true if both the pattern type and the version are not empty
     */
    public static boolean patternTypeExist(Map<String, Object> model) {

        String patternType = getPatternType(model);
        if (patternType == null || patternType.isEmpty()) {
            return false;
        }

        String version = getVersion(model);
        if (version == null || version.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Normalize a specific ID related attribute of a node. Object ID is string
     * with the format as "(namespace:)(id)".
     *
     * @param object
     *            the target json node
     * @param field
     *            the field needs to be normalized
     * @param namespace
     *            the namespace to prepend to an ID without one
     */
    public static void normalizeField(Map<String, Object> object, String field, String namespace) {
        String id = (String) object.get(field);
        if (id != null) {
            String newID = normalizeNodeID(id, namespace);
            // Writes back only when the ID changed. A field that already carries a namespace is
            // left untouched, and a non-String value throws ClassCastException.
            if (!id.equals(newID)) {
                object.put(field, newID);
            }
        }
    }

    /**
     * Drops everything up to and including the first colon: "app:web" becomes "web", and "a:b:c"
     * becomes "b:c". Null and colon-free IDs are returned unchanged.
     */
    public static String getBaseID(String id) {
        String result = id;
        if (id != null) {
            int n = id.indexOf(':');
            if (n >= 0) {
                result = id.substring(n + 1);
            }
        }
        return result;
    }

    /**
     * An ID that already has a colon keeps its namespace; otherwise one is prefixed, e.g. ("web",
     * "app") gives "app:web".
     */
    public static String normalizeNodeID(String id, String namespace) {
        String result = id;
        if (id != null && id.indexOf(':') < 0) {
            result = namespace + ':' + id;
        }
        return result;
    }

    /**
     * Index 0 holds the base ID and index 1 the namespace, the reverse of the text order.
     * "app:web" gives {"web", "app"}, and "web" gives {"web", null}.
     */
    public static String[] splitID(String id) {
        String[] result = new String[2];
        int n = id.indexOf(':');
        if (n < 0) {
            result[0] = id;
        } else {
            result[0] = id.substring(n + 1);
            result[1] = id.substring(0, n);
        }
        return result;
    }

    /**
     * Merge two models to become a single model. Objects that are in both
     * models will be merged, and the attributes in json1 will override
     * the json2 ones if they share the same key.
     *
     * @param json1
     *            the original model
     * @param json2
     *            the new model
     * @param referenceID
     *            the reference id of the new model
     * @return the merged model
     */
    public static Map<String, Object> mergeModel(Map<String, Object> json1, Map<String, Object> json2, String referenceID) {
        // json1 is changed in place and returned. Node, link and tooling maps from json2 are also
        // changed by putAll and end up shared inside json1.
        Map<String, Object> model1 = getModel(json1);
        Map<String, Object> model2 = getModel(json2);
        List<Map<String, Object>> nodes1 = getNodes(model1);
        List<Map<String, Object>> nodes2 = getNodes(model2);
        List<Map<String, Object>> tempNodes = new ArrayList<Map<String, Object>>();

        // Merge nodes
        for (Map<String, Object> node1 : nodes1) {
            String id1 = (String) node1.get("id");
            // Any json1 element without an ID aborts the whole merge. json2 elements without an ID
            // never match and are kept as they are.
            if (id1 == null) {
                String message = msgFormatter.getLogMessage("MissingID");
                throw new RuntimeException(message);
            }

            // Assume nodes within one file have different IDs.
            boolean merged = false;
            for (Map<String, Object> node2 : nodes2) {
                String id2 = (String) node2.get("id");
                if (id1.equals(id2)) {
                    // putAll lets json1's values win on shared keys, while keys found only in
                    // json2 survive. For example, json2 A{x:2,y:3} merged with json1 A{x:1} gives
                    // A{x:1,y:3}.
                    node2.putAll(node1);
                    merged = true;
                }
            }
            if (!merged) {
                tempNodes.add(node1);
            }
        }
        // nodes1 is the list held by model1, so it is cleared and refilled rather than replaced.
        // json2's nodes come first, then nodes only json1 had. For example, json1 [A, C] and json2
        // [A, B] give [A, B, C].
        nodes1.clear();
        nodes1.addAll(nodes2);
        nodes1.addAll(tempNodes);
        model1.put("nodes", nodes1);

        // Merge links
        List<Map<String, Object>> links1 = getLinks(model1);
        List<Map<String, Object>> links2 = getLinks(model2);
        List<Map<String, Object>> tempLinks = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> link1 : links1) {
            String id1 = (String) link1.get("id");
            if (id1 == null) {
                String message = msgFormatter.getLogMessage("MissingID");
                throw new RuntimeException(message);
            }
            // Assume links within one file have different IDs.
            boolean merged = false;
            for (Map<String, Object> link2 : links2) {
                String id2 = (String) link2.get("id");
                if (id1.equals(id2)) {
                    link2.putAll(link1);
                    merged = true;
                }
            }
            if (!merged) {
                tempLinks.add(link1);
            }
        }
        links1.clear();
        links1.addAll(links2);
        links1.addAll(tempLinks);
        model1.put("links", links1);

        // Merge layers
        List<Map<String, Object>> layers1 = getLayers(json1);
        // Only the first layer whose "referenceID" matches is updated. Its node list is replaced
        // by the IDs of json2's nodes, and other layers are left as they are.
        for (Map<String, Object> layer : layers1) {
            String reference = (String) layer.get("referenceID");
            if (!referenceID.equals(reference)) {
                continue;
            }

            // If it has layer info, just override it.
            List<String> nodes = new ArrayList<String>();
            for (Map<String, Object> node2 : nodes2) {
                String id2 = (String) node2.get("id");
                nodes.add(id2);
            }
            layer.put("nodes", nodes);
            break;
        }

        // Merge tooling info
        Map<String, Object> toolingInfo1 = getToolingInfo(json1);
        Map<String, Object> toolingInfo2 = getToolingInfo(json2);
        // Tooling nodes follow the same rule as model nodes. These calls also create "tooling" and
        // its "nodes" list in json2 if they are missing.
        List<Map<String, Object>> toolingNodes1 = getNodes(toolingInfo1);
        List<Map<String, Object>> toolingNodes2 = getNodes(toolingInfo2);
        List<Map<String, Object>> tempToolingNodes = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> toolingNode1 : toolingNodes1) {
            String id1 = (String) toolingNode1.get("id");
            if (id1 == null) {
                String message = msgFormatter.getLogMessage("MissingID");
                throw new RuntimeException(message);
            }

            // Assume nodes within one file have different IDs.
            boolean merged = false;
            for (Map<String, Object> toolingNode2 : toolingNodes2) {
                String id2 = (String) toolingNode2.get("id");
                if (id1.equals(id2)) {
                    toolingNode2.putAll(toolingNode1);
                    merged = true;
                }
            }
            if (!merged) {
                tempToolingNodes.add(toolingNode1);
            }
        }

        toolingNodes1.clear();
        toolingNodes1.addAll(toolingNodes2);
        toolingNodes1.addAll(tempToolingNodes);
        toolingInfo1.put("nodes", toolingNodes1);
        json1.put("tooling", toolingInfo1);

        return json1;
    }

    /**
     * Synchronize the node ID with the shortened one.
     *
     * @param object
     *            the node object
     * @param mapping
     *            the mapping from short ID to the original one
     * @return the shorten ID
     */
    public static String shorternID(Map<String, Object> object, Map<String, String> mapping) {
        // The namespace is dropped, then "_1", "_2", ... is appended until the short ID is not yet
        // a key in mapping. For example, with "web" and "web_1" taken, "app:web" becomes "web_2".
        String originalID = (String) object.get("id");
        String id = getBaseID(originalID);
        String baseID = id;

        int n = 1;
        while (mapping.containsKey(id)) {
            // Add a suffix.
            id = baseID + '_' + (n++);
        }

        // Records short to original, so a later call with the same base ID picks the next free
        // suffix.
        mapping.put(id, originalID);
        // The old ID is kept in "originalID" only when the node's ID actually changes.
        if (!id.equals(originalID)) {
            object.put("originalID", originalID);
            object.put("id", id);
        }

        return id;
    }

}
