/*
 * Stand-in for the zero web runtime's content type table: the type of a file extension, or null
 * when it is unknown.
 */
package zero.core.fileserver;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeUtils {

	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		String[] pairs = { "json", "application/json", "js", "application/javascript", "css", "text/css",
				"html", "text/html", "htm", "text/html", "txt", "text/plain", "log", "text/plain", "xml", "application/xml",
				"png", "image/png", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "bmp", "image/bmp",
				"svg", "image/svg+xml", "ico", "image/x-icon", "zip", "application/zip", "tgz", "application/x-gzip",
				"gz", "application/x-gzip", "tar", "application/x-tar", "jar", "application/java-archive", "pdf", "application/pdf" };
		for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
	}

	public static String getContentTypeForFileExtension(String extension) {
		if (extension == null || extension.isEmpty()) return null;
		String type = TYPES.get(extension.toLowerCase(Locale.ROOT));
		return type != null ? type : URLConnection.guessContentTypeFromName("x." + extension);
	}
}
