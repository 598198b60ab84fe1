/*
 * Stand-in for the zero web runtime's handler description: one entry of the handler table
 * (/config/handlers): the events it takes, the handler ("pkg.Class.class"), an optional
 * condition ("<context uri> =~ <regex>", whose named groups fill the event zone) and the
 * instance data handed to a handler constructor that takes a Map.
 */
package zero.core.events;

import java.util.Map;

public class HandlerInfo {

	public Object events;
	public String handler;
	public String conditions;
	@SuppressWarnings("rawtypes")
	public Map instanceData;
}
