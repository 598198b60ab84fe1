/*
 * Stand-in for the zero web runtime's names of well-known global context URIs.
 */
package zero.core.context;

public interface GlobalContextURIs {

	interface Request {
		String STATUS = "/request/status";
		String INPUT = "/request/input";
		String PATH = "/request/path";

		interface Headers {
			String IN_ACCEPT_LANGUAGE = "/request/headers/in/Accept-Language";
			String IN_CONTENT_TYPE0 = "/request/headers/in/Content-Type";
			String IN_IFMATCH = "/request/headers/in/If-Match";
			String IN_IFNONEMATCH = "/request/headers/in/If-None-Match";
			String OUT_CACHE_CONTROL = "/request/headers/out/Cache-Control";
			String OUT_CONTENT_TYPE = "/request/headers/out/Content-Type";
			String OUT_ETAG = "/request/headers/out/ETag";
		}
	}

	interface Event {
		String RESOLVED_HANDLERS = "/event/resolvedHandlers";
	}
}
