/*
 * Checked exception that wraps the exception raised while a sender is being set up; it adds no
 * state of its own and keeps the wrapped exception as its cause.
 */
package com.ibm.maestro.monitor.collector.sender;

public class SenderCreationException extends Exception {

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT Northwind Systems Inc., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Northwind. " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems Inc.";

	final private static long serialVersionUID = 1L;

	public SenderCreationException(Exception e) {
		super(e);
	}
}
