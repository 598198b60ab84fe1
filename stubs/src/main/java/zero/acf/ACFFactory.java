/*
 * Stand-in for the zero web runtime's active content filter factory: a processor for text/html
 * and one for application/json.
 */
package zero.acf;

public class ACFFactory {

	public static ACFProcessor getActiveContentProcessor(String contentType) throws ACFException {
		if ("text/html".equals(contentType)) return new ACFProcessor(false);
		if ("application/json".equals(contentType)) return new ACFProcessor(true);
		throw new ACFException("No active content processor for " + contentType, null);
	}
}
