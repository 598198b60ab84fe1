/*
 * Serves video thumbnails through a local cache. The first path segment after
 * "/youtube/thumbnail/" is taken as the video id. That id maps to the cache path
 * "/thumbnails/<id>.jpg", and the image is downloaded only when the cache lacks that file.
 * getCachedFile then returns the cache path.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.i18n.UtilMessages;
import com.ibm.maestro.util.wrapper.exception.InletClientException;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

/**
 * Encapsulate the proxy for fetching thumbnails from youtube
 */
public class YouTubeThumbnailProxy extends SimpleProxy {
    
    /**
     * PREFIX is 19, the length of "/youtube/thumbnail/", so for "/youtube/thumbnail/abc/x" the
     * slash search starts at index 19, finds index 22 and gives id "abc".
     */
    private static int PREFIX = "/youtube/thumbnail/".length();
    private static final MessageFormatter msgFormatter = UtilMessages.utilMessageFormatter;

    @Override
    public String getCachedFile() throws FileNotFoundException {
        String path = (String)GlobalContext.zget("/request/path");
        int slashIndex = path.indexOf('/', PREFIX);
        
        // A path with no slash after the id, such as "/youtube/thumbnail/abc", is rejected.
        if(slashIndex < 0) {
            throw new InletClientException(msgFormatter.getMessage("YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTEDPATH",
                    new Object[]{path}));
        }
        
        String id = path.substring(PREFIX, slashIndex);
        // The thumbnail host comes from "/config/youtube/thumbnailURL", falling back to the
        // literal default when that is unset.
        String url = GlobalContext.zget("/config/youtube/thumbnailURL", "http://i.ytimg.com") + "/vi/" + id + "/default.jpg";
        String cachePath =  "/thumbnails/" + id + ".jpg";
        if(!CacheManager.isExists(cachePath)) {
            ServiceConnection conn = new ServiceConnection(null);
            try {
                int status = conn.requestService(url, Connection.Operation.GET);
                switch(status) {
                case HttpURLConnection.HTTP_OK:
                    // The cache is written only on a 200, so after a 404 or any other status
                    // nothing is stored and the next request tries the download again.
                    CacheManager.writeCache(conn.getResultInputStream(), cachePath);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // the thumbnail does not exist upstream
                    throw new FileNotFoundException(url);
                default:
                    throw new InletClientException(msgFormatter.getMessage("YOUTUBETHUMBNAILPROXY_GETCACHEDFILE_UNSUPPORTED",
                            new Object[]{url}));
                }
            } finally {
                conn.close();
            }
        }
        
        return cachePath;
    }
}
