package com.ibm.maestro.monitor.collector.sender;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.bboard.DuplicatePostException;

/**
 * Factory for creating a MetricSender, provided a roster name.
 */
public class SenderFactory {

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT Northwind Systems Inc., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Northwind. " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems Inc.";

	static final long serialVersionUID = -1895715553425981721L;

	/**
	 * Instantiates a new sender factory.
	 */
	public SenderFactory() {
		// left empty intentionally
	}

	/**
	 * Creates a new MetricSender given a roster name.
	 * 
	 * @param roster
	 *            the roster name of the cluster to create a sender instance for
	 * @return the new MetricSender instance
	 * @throws SenderCreationException 
	 *             if an error occurs during creation
	 */
	public static MetricSender getMetricSender(String roster) throws SenderCreationException
	{
		// Each call builds a new MetricSender; nothing is cached or shared per roster.
		MetricSender sender = new MetricSender();
		try
		{
			sender.init(getSubjectNameFromRoster(roster));
		} 
		catch (HAParameterRejectedException e)
		{
			// Both failures are recorded by FFDC with the roster, then wrapped, so callers handle
			// a single checked exception type.
			FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.sender.SenderFactory",
					"31", null, new Object[] { roster });
			throw new SenderCreationException(e);
		} 
		catch (DuplicatePostException e)
		{
			FFDCFilter.processException(e, "com.ibm.maestro.monitor.collector.sender.SenderFactory",
					"33", null, new Object[] { roster });
			throw new SenderCreationException(e);
		}

		return sender;
	}

	/**
	 * The subject is derived from the roster name
	 * 
	 * @param roster
	 *            the roster
	 * @return the subject name from roster
	 */
	private static String getSubjectNameFromRoster(String roster)
	{
		// Example: roster "cell1" gives subject "monitor:cell1". A null roster gives
		// "monitor:null", since string concatenation turns null into text.
		String subject = "monitor:" + roster;

		return subject;
	}

	/**
	 * The roster is derived from the subject name
	 * 
	 * @param subject
	 *            the subject
	 * @return the roster name from subject
	 */
	private static String getRosterNameFromSubject(String subject)
	{
		// Taking the last piece after splitting on ':' gives back the roster only when the roster
		// has no colon: "monitor:a:b" yields "b".
		String[] temp = subject.split(":");
		String roster = temp[temp.length - 1];

		return roster;
	}
}
