/*
 * Serializes X.509 certificate chains into Base64 text, and checks whether a remote TLS endpoint
 * presents a certificate that fails validation against the JVM's default trust material. Both
 * static methods catch their exceptions and log them, returning a fallback value instead of
 * throwing. The check parses the URL, resolves the host, picks a port, then opens a socket and
 * runs a handshake.
 */
package com.ibm.purescale.security.utils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import zero.core.security.util.Base64;

public class SSLUtils {

	private static final String CLASSNAME = SSLUtils.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASSNAME);

	/**
	 * Writes the whole array with Java serialization, then Base64-encodes the bytes; if any step
	 * throws, the initial empty string is returned.
	 */
	public static String encodeX509CertChain(X509Certificate[] chain) {
		String ret = "";
		try {
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bstream);
			out.writeObject(chain);
			// Closing the object stream flushes its buffered data into bstream, so this must
			// happen before toByteArray is read.
			out.close();
			ret = Base64.encode(bstream.toByteArray());
			bstream.close();
		} catch (Exception e) {
			_logger.logp(Level.WARNING, CLASSNAME, "encodeX509CertChain", "An exception occurred when encoding X509 certificate chain", e);
		}
		return ret;
	}

	

	/**
	 * Returns true only when the handshake throws SSLHandshakeException; a malformed URL, an
	 * unresolvable host, a refused connection or any other exception yields false.
	 */
	public static boolean isUsingUntrustedCertificate(String url)  {
        _logger.log(Level.FINEST, "Host URL: " + url);
	 
        URL urlObj = null;
        try {
            // LDAPS URLs are rewritten as HTTPS so java.net.URL can parse them
            String workingURL = url;
            if (url.toUpperCase().startsWith("LDAPS://")) {
                workingURL = "https" + url.substring(5);
            }
            urlObj = new URL(workingURL);  
        } catch (MalformedURLException e2) {
            _logger.logp(Level.FINEST, CLASSNAME, "isUsingUntrustedCertificate", "MalformedURLException", e2);
            return false;
		}
        InetAddress hostAddress;
        try {
            hostAddress = InetAddress.getByName(urlObj.getHost());
        } catch (UnknownHostException uhe) {
            _logger.logp(Level.FINEST, CLASSNAME, "isUsingUntrustedCertificate", "UnknownHostException", uhe);
            return false;
        }
        int port;

        int suppliedPort = urlObj.getPort();
        // getPort gives -1 when the URL has no explicit port.
        if (suppliedPort > -1) {
            _logger.log(Level.FINEST, "Using port specified in the URL: " + suppliedPort);
            port = suppliedPort;
        } else {
            port = 636; // set the port to the default LDAPS port as there is no other port specified in the URL
            _logger.log(Level.FINEST, "No port specified in the URL, using default LDAPS port: " + port);
        }

        _logger.log(Level.FINEST, "Remote host: " + hostAddress);
        _logger.log(Level.FINEST, "Remote port: " + port);

        
        // If anything can be set here to avoid using the default SSL Keystore, do it here.
        javax.net.ssl.TrustManagerFactory tmf;
        SSLSocket con = null;
        try {
            tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the JVM's default trust store.
            tmf.init((KeyStore) null);
            javax.net.ssl.TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Only the first trust manager is used, and null key managers mean no client
            // certificate is offered.
            sslContext.init(null, new javax.net.ssl.TrustManager[] {trustManagers[0]}, null);
            SocketFactory sf = sslContext.getSocketFactory();
            con = (SSLSocket) sf.createSocket(hostAddress, port);

            // Certificate validation happens during the handshake, not when the socket is created.
            con.startHandshake();
            // if we get this far, then SSL handshke was ok, so we don't have an untrusted certificate

        } catch (SSLHandshakeException sh) {
            _logger.log(Level.FINEST, "Remote host: " + hostAddress + " and port: " + port + " is using a self-signed or untrusted certificate");
            return true;
        } catch (Exception e2) {
            _logger.log(Level.FINEST, "Exception=" + e2);
        } finally {
            // Runs on every path, including the early return true, so the socket is always closed
            // once created.
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ce) {
                    _logger.log(Level.FINEST, "Exception=" + ce);
                }
            }
        }

        return false;
    }
}
