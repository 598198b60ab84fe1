/*
 * Stand-in for the platform's request-context zone handler type (com.ibm.websphere.requestcontext),
 * written from its one implementer here, SecurityZoneHandler: the members RequestContext calls.
 */
package com.ibm.websphere.requestcontext;

public interface RequestZoneHandler {

	String getZoneName();

	void deactivate(Long id);
}
