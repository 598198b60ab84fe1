package com.ibm.maestro.http.client;

import com.ibm.maestro.util.ETagUtil;
import com.ibm.maestro.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

import zero.json.Json;

/**
 * This implementation of a ServiceConnection will cache HTTP GET responses on the file system. To
 * use it, just create and use as normal. Remember to use the close() method on the ServiceConnection
 * class to close the input stream.
 * 
 * Resources are stored in java.io.tmpdir + maestro_cache + rootpath + hex MD5 of the URL. Each
 * resource consists of a headers.json file which contains the response headers, and the body file
 * which contains the result of the resource. If you want to flush the cache just delete all the
 * files.
 * 
 * This implementation does not account for POST/PUT/DELETE and thus those results will never be
 * cached.
 * 
 */
public class ServiceConnectionWithCache extends ServiceConnection {
	// Class names are required for logging
	private static final String CLASS_NAME = ServiceConnection.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.util.i18n.messages.appmessages");
	
    private static String OS_TEMP = System.getProperty("java.io.tmpdir");
    /**
     * Avoids a doubled separator when java.io.tmpdir already ends with one.
     */
    private static final String MAESTRO_TEMP = OS_TEMP.endsWith(File.separator)
            ? OS_TEMP + "maestro_cache" : OS_TEMP + File.separator + "maestro_cache";
    
    private static ProtocolVersion HTTP11 = new ProtocolVersion("HTTP", 1, 1);
	
	private String root = null;

	/**
	 * The root will prefix the path used to cache resources.
	 * @param root Each service connection will probably pass a class
	 * specific variable so responses are isolated to their localized class specific space.
	 */
    public ServiceConnectionWithCache(AuthenticationScheme authScheme, String root) {
		super(authScheme);
		this.root = root;
	}
    
    /**
     * The key is the request URI after localhost rewriting, query included. The result looks like
     * <tmpdir>/maestro_cache/<root>/<32 hex digits>, since MD5 gives 16 bytes.
     */
    protected String getCacheDirectory(HttpUriRequest request) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String uri = request.getURI().toString();
		byte[] bytesOfMessage = uri.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] messageDigest = md.digest(bytesOfMessage);

		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < messageDigest.length; i++) {
			// Masking stops sign extension of negative bytes, and %02x keeps leading zeros. For
			// example, byte 0x0a becomes "0a" and byte -1 becomes "ff".
			hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
		}
		return MAESTRO_TEMP + File.separator + root + File.separator + hexString.toString();
    }

    @SuppressWarnings("unchecked")
	protected static List<Object> headersToJson(Header[] headers) {
    	List<Object> list = new ArrayList<Object>();
    	for (Header h : headers) {
    		Map<String, Object> item = new HashMap<String, Object>();
    		item.put(h.getName(), h.getValue());
    		list.add(item);
    	}
    	return list;
    }

	/**
	 * Inverse of headersToJson. Every value must be a String.
	 */
	protected static Header[] jsonToHeader(Object list) {
		List<Header> headers = new ArrayList<Header>();
		
		for (Object item : (List) list) {
			// This should only have one item per Map in the list
			for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) ((Map) item).entrySet()) {
				String name = entry.getKey();
				String value = (String) entry.getValue();
				headers.add(new BasicHeader(name, value));
			}
		}
		
		return headers.toArray(new Header[headers.size()]);
	}
	
	private String getHeader(HttpMessage message, String name, String defaultValue) {
		Header header = message.getFirstHeader(name);
		return header != null ? header.getValue() : defaultValue;
    }

	@Override
	protected HttpResponse processRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
		boolean isGET = "GET".equals(request.getMethod());
		HttpResponse response = null;
		
		if (isGET) {
			try {
				String dir = getCacheDirectory(request);
				File headersFile = new File(dir + File.separator + "headers.json");
				File bodyFile = new File(dir + File.separator + "body");

				// A hit depends only on the body file, and entries never expire. A present body
				// file is served without contacting the server until it is deleted.
				if (bodyFile.exists()) {
					// Load from cache!
					logger.warning("Loading from cache dir " + dir + " ... " + request.getURI().toString());
					Object json;
					try (FileInputStream headersIn = new FileInputStream(headersFile)) {
						json = Json.decode(headersIn);
					}
					response = buildResponse(jsonToHeader(json), bodyFile);

					String eTag = getHeader(response, "ETag", null);
					String mTag = getHeader(request, "If-Match", null);
					String nTag = getHeader(request, "If-None-Match", null);
					int status = ETagUtil.checkETag(eTag, mTag, nTag, true);
					if (status != 200) {
						// The cached response is replaced by an empty one carrying the ETag check status;
						// a 412 (precondition failed) gets no ETag header.
						response = new BasicHttpResponse(HTTP11, status, "OK");
						if (status != 412) {
							response.setHeader(new BasicHeader("ETag", eTag));
						}
					}
				} else {
					// Not in the cache, retrieve it
					response = super.processRequest(request);
					// Only 200 responses are cached. Headers are written first, so a body file is
					// only created once its headers.json exists.
					if (response.getStatusLine().getStatusCode() == 200 && isGET) {
						OutputStream fos = null;
						boolean stored = false;
						try {
							Header[] headers = response.getAllHeaders();
							FileUtil.jsonToFile(headersToJson(headers), headersFile);

							fos = FileUtil.createOutputStream(bodyFile);
							response.getEntity().writeTo(fos);
							fos.close();
							stored = true;
							// The network entity has been drained into the file, so the returned
							// response must read from the file instead.
							response = buildResponse(headers, bodyFile);							
						} finally {
							try {
								if (fos != null) { fos.close(); }
							} finally {
								if (!stored) { bodyFile.delete(); }
							}
						}
					}
				}
	
			} catch (Exception ex) {
				// Every failure on the GET path, IOException included, becomes a RuntimeException.
				// requestService therefore does not turn it into MaestroIOException.
				throw new RuntimeException(ex);
			}
		} else {
			response = super.processRequest(request);
		}

		return response;
	}

	/**
	 * Builds a 200 OK response whose body is the given file
	 * @param headers
	 * @param bodyFile
	 * @return
	 */
	private HttpResponse buildResponse(Header[] headers, File bodyFile) {
		BasicHttpResponse cachedResponse = new BasicHttpResponse(HTTP11, 200, "OK");
		cachedResponse.setHeaders(headers);
		String contentType = getHeader(cachedResponse, "Content-Type", "text/plain");
		FileEntity entity = new FileEntity(bodyFile, contentType);
		cachedResponse.setEntity(entity);
		return cachedResponse;
	}
}
