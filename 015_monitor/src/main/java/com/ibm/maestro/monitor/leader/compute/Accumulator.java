package com.ibm.maestro.monitor.leader.compute;

/**
 * Accumulates added values into a final result.
 * 
 * 
 */
public interface Accumulator {
	/**
	 * Result of all adds so far; what an empty accumulator yields depends on the implementation.
	 */
	Object getFinal();

	void add(Object o);
}
