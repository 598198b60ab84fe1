/*
 * Stand-in for the zero web runtime's static file handler: sends the file named by the "path"
 * of its instance data, with its content type.
 */
package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.utils.FileUtils;

public class FileServer {

	private final String path;

	public FileServer(Map<String, Object> instanceData) {
		this.path = String.valueOf(instanceData.get("path"));
	}

	public void onGET() throws IOException {
		File file = new File(path);
		String type = MimeUtils.getContentTypeForFileExtension(FileUtils.getFileExtension(path));
		if (type != null) GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CONTENT_TYPE, type);
		GlobalContext.zput("/request/headers/out/Content-Length", String.valueOf(file.length()));
		GlobalContext.zput(GlobalContextURIs.Request.STATUS, 200);
		Files.copy(file.toPath(), (OutputStream) GlobalContext.zget("/request/outputStream"));
	}
}
