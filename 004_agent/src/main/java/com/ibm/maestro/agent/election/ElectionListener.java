/*
 * Callback told when an Election gains or loses this member's place.
 */
package com.ibm.maestro.agent.election;

public interface ElectionListener {
	
	public void elected(Election election);

	public void unelected(Election election);
}
