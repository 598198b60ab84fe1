/*
 * Stand-in for the zero web runtime's handler of requests for files that are not there: 404.
 */
package zero.core.fileserver;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;

public class FileNotFoundHandler {

	public void onGET() {
		GlobalContext.zput(GlobalContextURIs.Request.STATUS, 404);
	}
}
