/*
 * Stand-in for the zero web runtime's static file resolver: on resolveHandlers, a request path
 * naming a file under "public" in the application directory gets the file server as its handler.
 */
package zero.core.fileserver;

import java.io.File;
import java.util.HashMap;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.utils.VDirectory;

public class FileServerResolver {

	@SuppressWarnings("unchecked")
	public void onResolveHandlers() {
		String path = (String) GlobalContext.zget(GlobalContextURIs.Request.PATH, null);
		if (path == null || path.contains("..")) return;
		File file = VDirectory.getVFile("public" + path);
		if (file != null && file.isFile()) {
			HandlerInfo info = new HandlerInfo();
			info.handler = FileServer.class.getName() + ".class";
			info.instanceData = new HashMap<String, Object>();
			info.instanceData.put("path", file.getPath());
			GlobalContext.zpost(GlobalContextURIs.Event.RESOLVED_HANDLERS, new HandlerData(info, null));
		}
	}
}
