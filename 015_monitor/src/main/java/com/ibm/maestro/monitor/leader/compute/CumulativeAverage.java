package com.ibm.maestro.monitor.leader.compute;

/**
 * Utility for calculating the running average of a series of numbers without
 * accumulating the sum.
 * 
 */
public class CumulativeAverage
{

	private int    count = 0;
	private double average;
	
	public int count() {
		return count;
	}
	
	public double average() {
		if (count < 1)
			throw new IllegalStateException("No values added, cannot compute average");
		return average;
	}
	
	public void add(int x) {
		add((double) x);
	}
	
	public void add(long x) {
		add((double) x);
	}
	
	public void add(float x) {
		add((double) x);
	}
	
	public void add(short x) {
		add((double) x);
	}
	
	public void add(byte x) {
		add((double) x);
	}
	
	public void add(double x) {
		++count;
		// Updates the mean without keeping a sum, e.g. adding 2 then 4 gives 2, then (2*1 + 4)/2 =
		// 3.
		average = (average*(count - 1) + x)/count;
	}
}
