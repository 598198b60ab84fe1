package com.ibm.maestro.monitor.leader.compute;

/**
 *
 * An accumulator that records the cumulative average of the elements 
 * being added. 
 * 
 */
public class Average implements Accumulator {

	/**
	 * dataAdded tracks emptiness because CumulativeAverage.average() throws when nothing was
	 * added.
	 */
	private final CumulativeAverage avg = new CumulativeAverage();
    private boolean dataAdded = false;
	
	static final long serialVersionUID = 6598919545027826040L;
	
	@Override
	public void add(Object o) {
	    //Specifies a data type coercion when adding values,
	    // Call the appropriate add(XXX) method based on the
	    // runtime type of the value being added.
	    if(o instanceof Integer)
	    {
	      int ix = (Integer)o;
	      avg.add(ix);
	    }
	    else if(o instanceof Long)
	    {
	      long lx = (Long)o;
	      avg.add(lx);
	    }
	    else if(o instanceof Double)
	    {
	      double dx = (Double)o;
	      avg.add(dx);
	    }
	    else if(o instanceof Float)
	    {
	      float fx = (Float)o;
	      avg.add(fx);
	    }
	    else if(o instanceof Short)
	    {
	      short sx = (Short)o;
	      avg.add(sx);
	    }
	    else if(o instanceof Byte)
	    {
	      byte bx = (Byte)o;
	      avg.add(bx);
	    }
	    else if (o == null) {
	        //Do nothing
	    } 
	    else
	    {
	      // Numbers of other types, such as BigDecimal, are rejected here; null is skipped without
	      // error.
	      throw new IllegalArgumentException("o is of type "+o.getClass().getName()+", must be a numeric type");
	    }
	    
	    //If we have actually added something, change from false -> true
	    if(o != null) {
	        dataAdded = true;
	    }
	}
	
	@Override
	public Object getFinal() {
	    //If nothing has been added, return null
	    if(!dataAdded) {
	        // Null rather than an exception when only nulls or nothing were added.
	        return null;
	    }
	    
	    //Otherwise, return the current average
	    return avg.average();
	}		
}
