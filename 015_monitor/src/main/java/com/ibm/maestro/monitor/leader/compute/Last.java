package com.ibm.maestro.monitor.leader.compute;

/**
 * An accumulator that records the last element added.
 * 
 */
public class Last implements Accumulator {

	private Object latest = null;

    static final long serialVersionUID = -527660620437059562L;
	
	@Override
	public void add(Object o) {
		// Null values also overwrite, so the result may be null after earlier non-null adds.
		latest = o;
	}

	@Override
	public Object getFinal() {
		return latest;
	}		
}
