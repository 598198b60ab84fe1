/*
 * Fetches news feeds over HTTP or from virtual-directory files and turns each feed into a list of
 * string-keyed maps, one map per entry. A JSON feed yields the list found under feed.entry as
 * decoded. An RSS 2.0 feed is parsed with DOM into maps holding title, link, description and a
 * parsed pubDate. Remote results are cached per URL for a day, while file loads are read afresh on
 * every call. Both loaders turn a caught failure into an empty list, and truncate is a separate
 * helper that shortens text at a word boundary.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.http.client.ServiceConnection;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.json.Json;

public class FeedUtils {
    private static final String CLASS_NAME= FeedUtils.class.getCanonicalName();
    private static final Logger logger= Logger.getLogger(CLASS_NAME);

    /**
     * Shared instance; the cache belongs to the instance, so every caller using this object sees
     * the same cached feeds.
     */
    public static FeedUtils instance= new FeedUtils();

    /**
     * Cache entry holding the feed as last loaded and the epoch-millisecond time after which it
     * must be fetched again.
     */
    private static class CacheItem {
        long expireTime;
        List<Map<String, Object>> feed;
    } 

    /**
     * Keyed by the exact URL string, so two spellings of one address are cached separately;
     * entries are read and replaced without any locking.
     */
    private Map<String,CacheItem> cache=new ConcurrentHashMap<String,CacheItem>();

    private DocumentBuilderFactory documentBuilderFactory=null;

    /**
     * Builds the one factory that every parse reuses; each parse still gets its own
     * DocumentBuilder from getDocumentBuilder.
     */
    protected FeedUtils(){
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false); 
        // feeds come from remote sources, so external entities and DTDs are not resolved
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            // If the parser rejects a feature, the later setFeature calls in this block are
            // skipped, a warning is logged, and construction still completes.
            logger.log(Level.WARNING,ex.getMessage(),ex);
        }
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        documentBuilderFactory= dbf;
    }

    /**
     * Makes a new builder on each call, since DocumentBuilder instances are not thread-safe; a
     * configuration error becomes an unchecked exception.
     */
    public DocumentBuilder getDocumentBuilder() {
        try {
            return documentBuilderFactory.newDocumentBuilder();
        } catch (javax.xml.parsers.ParserConfigurationException ex) {
            logger.log(Level.SEVERE,ex.getMessage(),ex);
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> loadFeed(String url, String format) {
        final String METHOD= "loadFeed";
        List<Map<String, Object>> result= null;
        CacheItem cacheItem= cache.get(url);
        if (cacheItem!=null && cacheItem.expireTime>System.currentTimeMillis()) {
            result= cacheItem.feed;
        }
        else {
            ServiceConnection connection= null;
            try {
                connection= new ServiceConnection(null);
                // A status other than 200, or a format other than "json" or "rss2.0", leaves
                // result null, and that null is cached and returned.
                if (200 == connection.requestService(url, Connection.Operation.GET)) {
                    if ("json".equals(format)) {
                        // Expects a top-level object whose "feed" object holds an "entry" array; a
                        // missing key or a different shape throws and lands in the catch below.
                        result= (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) connection.getDecodeResult()).get("feed")).get("entry");
                    }
                    else if ("rss2.0".equals(format)) {
                        result= parseRSS2Feed(connection.getResultInputStream());
                    }
                }
            }
            catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Cannot get the feed " + url, e);
                result= new ArrayList<Map<String, Object>>();
            }
            finally {
                connection.close();
            }
            cacheItem= new CacheItem();
            // 24*60*60*1000 = 86,400,000 ms, one day; the l suffix on the last factor makes the
            // final multiplication long.
            cacheItem.expireTime= System.currentTimeMillis() + 24*60*60*1000l;
            cacheItem.feed= result;
            cache.put(url, cacheItem);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> loadFeedFromFile(String path, String format) {
        final String METHOD= "loadFeedFromFile";
        FileInputStream fis= null;
        List<Map<String, Object>> result= null;
        try {
            fis= new FileInputStream(VDirectory.getVFile(path));
            if ("json".equals(format)) {
                result= (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) Json.decode(fis)).get("feed")).get("entry");
            }
            else if ("rss2.0".equals(format)) {
                result= parseRSS2Feed(fis);
            }
        }
        catch (Throwable ex) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Cannot get the feed from file " + path, ex);
            result= new ArrayList<Map<String, Object>>();
        }
        finally {
            // Close failures are ignored so they cannot replace the result already built.
            if (fis!=null) {
                try {
                    fis.close();
                }
                catch (Exception ignore) {
                }
            }
        }
        return result;
    }


    /**
     * Collects every item element anywhere in the document, in document order. If an exception
     * occurs, the items gathered before it are returned; this is an empty list when parsing itself
     * fails.
     */
    private List<Map<String, Object>> parseRSS2Feed(InputStream is) {
        List<Map<String, Object>> result= new ArrayList<Map<String, Object>>();
        try {
            Element root = getDocumentBuilder().parse(is).getDocumentElement();
            NodeList items= root.getElementsByTagName("item");
            for (int i= 0; i<items.getLength(); i++ ) {
                Element item= (Element)items.item(i);
                Map<String, Object> itemJSON= new HashMap<String, Object>();
                setItemValue(itemJSON, item, "title", false);
                setItemValue(itemJSON, item, "link", false);
                setItemValue(itemJSON, item, "description", false);
                setItemValue(itemJSON, item, "pubDate", true);
                result.add(itemJSON);
            }
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to parse feed", ex);
        }
        return result;
    }

    /**
     * Takes the text of the first descendant element with the given tag. When there is none, the
     * key is still stored: with null, or with DateUtil.parseDate(null) for dates.
     */
    private void setItemValue(Map<String, Object> json, Element item, String tag, boolean isDate) {
        String value= null;
        NodeList nodes= item.getElementsByTagName(tag);
        if (nodes.getLength()>0) {
            Element elem= (Element)nodes.item(0);
            value= elem.getTextContent();
        }
        if (isDate) {
            json.put(tag, DateUtil.parseDate(value));
        }
        else {
            json.put(tag, value);
        }
    }

    /**
     * Cuts at the last space at or before index limit and appends "...". For example,
     * truncate("hello big world", 8) finds the space at 5 and returns "hello ...". With no space
     * in that range the result is just "...", and text of at most limit characters comes back
     * unchanged.
     */
    public static String truncate(String text, int limit) {
        if (text.length()>limit) {
            int spaceIndex= text.lastIndexOf(' ', limit);
            text=text.substring(0, spaceIndex+1) + "...";
        }        
        return text;
    }
}
