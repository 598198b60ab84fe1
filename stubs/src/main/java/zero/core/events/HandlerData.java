/*
 * Stand-in for the zero web runtime's resolved handler: a handler description and the values
 * put in the event zone when it runs (may be null).
 */
package zero.core.events;

import java.util.Map;

public class HandlerData {

	public final HandlerInfo info;
	public final Map<String, Object> eventData;

	public HandlerData(HandlerInfo info, Map<String, Object> eventData) {
		this.info = info;
		this.eventData = eventData;
	}
}
