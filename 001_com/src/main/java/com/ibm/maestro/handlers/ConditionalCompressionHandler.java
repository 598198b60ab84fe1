/*
 * Runs as response headers are about to be sent and marks the response uncompressed by setting
 * Content-Encoding to identity unless compression applies. Compression applies only when config
 * enables it and supplies a content-type list, no Content-Encoding is already set, and the
 * outgoing Content-Type is missing or in that list. The list is read once in the static
 * initializer, so config changes made after class loading are not seen.
 */
package com.ibm.maestro.handlers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.network.vendor.http.channel.values.ContentEncodingValues;

public class ConditionalCompressionHandler {
    private static final String HEADER_OUT_CONTENT_ENCODING = "/request/headers/out/Content-Encoding";
    
    /**
     * Stays null when compression is off or no list is configured, which means every response gets
     * identity encoding.
     */
    private static Set<String> CONTENT_TYPES = null;
    
    static {
        if ((Boolean) GlobalContext.zget("/config/compressResponse", false)) {
            List zList = (List) GlobalContext.zget("/config/compressionForContentTypes", null);
            if (zList != null) {
                CONTENT_TYPES = new HashSet<String>();
                
                for (Object obj : zList) {
                    CONTENT_TYPES.add(obj.toString());
                }
            }
        }
    }

    public void onSendingHeaders() {
        boolean compression = false;
        
        if (CONTENT_TYPES != null && GlobalContext.zget(HEADER_OUT_CONTENT_ENCODING, null) == null) {
            Object headers = GlobalContext.zget(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, null);
            
            String contentType = null;
            // Content-Type may be a single string or a list; for a list only the first value is
            // checked, by exact string match, so "text/html; charset=UTF-8" does not match
            // "text/html".
            if (headers instanceof String) {
                contentType = (String) headers;
            }
            else if (headers instanceof List) {
                List<String> values = (List) headers;
                
                if (values.size() > 0) {
                    contentType = values.get(0);
                }
            }

            // NOTE: compression is default; if Content-Type is unknown assume compression
            compression = (contentType == null ? true : CONTENT_TYPES.contains(contentType));
        }
        
        // An existing Content-Encoding is never overwritten, whether or not compression was
        // chosen.
        if (!compression && GlobalContext.zget(HEADER_OUT_CONTENT_ENCODING, null) == null) {
            GlobalContext.zput(HEADER_OUT_CONTENT_ENCODING, ContentEncodingValues.IDENTITY.getName());
        }
    }
}
