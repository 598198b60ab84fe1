/*
 * Hands out client sockets made by the SSL socket factory of Certifier's custom SSL context, each
 * with a 60-second read timeout. The shared factory is built once in the static initializer. If
 * the context is null or building it throws, the factory stays null and any error is kept, so each
 * createSocket call fails with an IOException carrying that error as its cause. getDefault returns
 * a fresh wrapper, but all instances share the same static factory.
 */
package com.ibm.purescale.security.ssl;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class PSSocketFactory
	extends SocketFactory
{
	/**
	 * Set at most once, by the static block; null means initialisation failed, and getFactory then
	 * rejects every request.
	 */
	private static SocketFactory cbSocketFactory = null;
	/**
	 * Holds the exception from initialisation, but stays null when the context was merely null, so
	 * the later IOException may have no cause.
	 */
	private static Exception cbInitError = null;
    //Constants
    private static final int SO_TIMEOUT = 60000;

    private static final String CLASS_NAME =
		PSSocketFactory.class.getName(); 
	private static final Logger fsLog =
		Logger.getLogger(CLASS_NAME,
						 "com.ibm.purescale.security.i18n.securitymessages");
	static final long serialVersionUID = -47185142781833556L;
    
	static { 	
    	try {
    		//Use custom keystore and trust manager for SSL sockets
    		if (fsLog.isLoggable(Level.FINEST)) {
                fsLog.log(Level.FINEST,
                          "Constructing socket factory");
            }
            
	 		//
	 		// Create a custom SSL context 		
	 		//
	    	SSLContext sslContext = Certifier.getCustomSSLContext();
	    	if (sslContext != null) {
	    		cbSocketFactory = sslContext.getSocketFactory();
	    		if (fsLog.isLoggable(Level.FINEST)) {
	    			fsLog.log(Level.FINEST, "Socket factory initialized");
	    		}
	    	} else {
	    		// Logged as a message key resolved through the logger's resource bundle; no
	    		// exception is stored, so cbInitError remains null.
	    		fsLog.log(Level.SEVERE, "CANNOT_INIT_SOCKET_FACTORY");
	    	}	
	    } catch (Exception e) {
	    	cbInitError = e;
	    	FFDCFilter.processException(e, 
	    								"com.ibm.purescale.security.ssl.PSSocketFactory",
	    								"79",
	    								null,
	    								new Object[] {});
            e.printStackTrace();   
	    }
	} 
	 
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public PSSocketFactory() 
 	{
 	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static SocketFactory getDefault()
	{
		// A new instance on each call rather than a singleton, yet every instance uses the same
		// static factory.
		return new PSSocketFactory();
	}

	private static SocketFactory getFactory() throws IOException
	{
		// Checked on every socket request, so a failed initialisation surfaces at first use rather
		// than when the class loads.
		if (cbSocketFactory == null) {
			throw new IOException("CANNOT_INIT_SOCKET_FACTORY", cbInitError);
		}
		return cbSocketFactory;
	}
	
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Socket createSocket(
	    final String host, 
	    final int port)
	    throws IOException, UnknownHostException
	{
	    Socket sock = getFactory().createSocket(host, port);
		// Applies the 60000 ms read timeout to the newly created socket; a blocking read that
		// waits longer throws SocketTimeoutException.
		sock.setSoTimeout(SO_TIMEOUT);
		return sock;
	}
	
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Socket createSocket(
        final InetAddress address, 
        final int port)
	    throws IOException
	{
		Socket sock = getFactory().createSocket(address, port);
		sock.setSoTimeout(SO_TIMEOUT);
		return sock;
 	}
	
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Socket createSocket(
        final String host, 
		final int port, 
		final InetAddress localHost, 
		final int localPort)
		throws IOException, UnknownHostException
	{
		Socket sock = getFactory().createSocket(host, port, localHost, localPort);
		sock.setSoTimeout(SO_TIMEOUT);
		return sock;      
	}
	
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Socket createSocket(
        final InetAddress address, 
		final int port,
		final InetAddress localAddress, 
		final int localPort) 
		throws IOException
	{
		Socket sock = getFactory().createSocket(address, port, localAddress, localPort);
		sock.setSoTimeout(SO_TIMEOUT);
		return sock;      
	}
}
