package com.ibm.maestro.monitor.leader.compute;

/**
 * An accumulator that records the first element added.
 * 
 */
public class First implements Accumulator {

	private Object first = null;

    static final long serialVersionUID = 7460240992886945431L;
	
	@Override
	public void add(Object o) {
		// A null added first is replaced by the next value, so the result is the first non-null
		// element.
		if (first == null)
			first = o;
	}

	@Override
	public Object getFinal() {
		return first;
	}		
}
