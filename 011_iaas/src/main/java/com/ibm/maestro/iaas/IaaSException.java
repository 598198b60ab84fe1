package com.ibm.maestro.iaas;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * Carries optional localization data (message key, bundle name and arguments) next to the plain
 * message. The plain message stays the fallback when no key is given.
 */
public class IaaSException extends Exception 
{
	private static final long serialVersionUID = -2219864416739303628L;
	/**
	 * Stays null when one of the first four constructors is used, which marks the exception as not
	 * localized.
	 */
	private String messageKey;
	private String resourceBundle;
	/**
	 * Holds the varargs array as passed, not a copy. With no extra arguments it is an empty array;
	 * with an explicit null it is null. getArgs returns this same array.
	 */
	private Object[] args;
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException() 
	{
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException(String message) 
	{
		super(message);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException(String message, Throwable rootCause) 
	{
		super(message, rootCause);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException(Throwable rootCause) 
	{
		super(rootCause);
	}
	
	/**
	 * Constructor for an exception that doesn't wrap a root cause.
	 * @param message the default message to present to users.
	 * @param messageKey a key to use instead of the message to localize the message.
	 * @param bundle the resource bundle to use to localize the message.
	 * @param messageArgs the arguments to substitute into the message.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException(String message, String messageKey, String bundle, Object... messageArgs) 
	{
		super(message);
		this.messageKey = messageKey;
		this.resourceBundle = bundle;
		this.args = messageArgs;
	}
	
	/**
	 * Constructor for an exception wrapping a root cause.
	 * @param message the default message to present to users.
	 * @param rootCause the root cause of the exception
	 * @param messageKey a key to use instead of the message to localize the message.
	 * @param bundle the resource bundle to use to localize the message.
	 * @param messageArgs the arguments to substitute into the message.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public IaaSException(String message, Throwable rootCause, String messageKey, String bundle, Object... messageArgs) 
	{
		super(message, rootCause);
		this.messageKey = messageKey;
		this.resourceBundle = bundle;
		this.args = messageArgs;
	}
	
	/**
	 * The key for the nlsized bundle for this exception, if any.  
	 * @return the key for the messsage to be used to localize the message.  if null it means this exception isn't localized.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getMessageKey() 
	{
		return this.messageKey;
	}
	
	/**
	 * The resource bundle to be used to localize the message.
	 * @return the resource bundle name
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getResourceBundle() 
	{
		return this.resourceBundle;
	}
	
	/**
	 * The message arguments for this exception, if any.
	 * @return an array of arguments.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object[] getArgs() 
	{
		return this.args;
	}
}
