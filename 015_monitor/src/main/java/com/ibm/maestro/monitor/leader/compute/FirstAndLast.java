package com.ibm.maestro.monitor.leader.compute;

import java.util.ArrayList;
import java.util.List;

/**
 * An accumulator that returns a list with exactly two elements,
 * the first element added followed by the last element added.
 * 
 */
public class FirstAndLast implements Accumulator {

	private Object first    = null;
	private Object last     = null;
	private boolean added   = false;
	
	static final long serialVersionUID = -3485881297535258058L;
	
	@Override
	public void add(Object o) {
		if (!added){
			first = o;
			added = true;
		} else {
			last = o;
		}
	}

	@Override
	public Object getFinal() {
		// last is only set from the second add on, so a single add gives [first, null] and no adds
		// give [null, null].
		List<Object> result = new ArrayList<Object>();
		result.add(first);
		result.add(last);
		return result;
	}		
}
