package com.ibm.maestro.appmodel.model;

import java.net.URI;
import java.util.Map;

/**
 * Handler used to covert relative file references to absolute.
 */
public class FileAttributeNormalizationHandler implements FileAttributeHandler {

    /**
     * Base URI that relative file paths are resolved against with standard URI resolution.
     */
    private URI uri;

    /**
     * @param uri - the URI to resolve any relative paths against
     */
    public FileAttributeNormalizationHandler(URI uri) {
        this.uri = uri;
    }
    
    /**
     * @see com.ibm.maestro.appmodel.model.FileAttributeHandler#handle(java.lang.String, java.lang.String, java.util.Map)
     */
    @Override
    public void handle(String id, String attributeID, Map<String, Object> attributes) {
        Object value = attributes.get(attributeID);
        String path = value == null ? null : value.toString();
        // Null, empty and "/"-prefixed values are left unchanged; any other value is replaced by
        // its resolved string. For example, with base "file:/a/b/", "c.zip" becomes
        // "file:/a/b/c.zip".
        if (path != null && path.length() > 0 && !path.startsWith("/")) {
            // if the path is not empty and not absolute then resolve it against the provided uri
            String newPath = uri.resolve(path).toString();
            attributes.put(attributeID, newPath);
        }
    }
}
