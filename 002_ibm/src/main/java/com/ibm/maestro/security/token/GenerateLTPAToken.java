/*
 * Generates LTPA keys from a password and saves them as a properties file. main obtains the key
 * manager instance by reflection, calls generateLTPAKeys with the password bytes, and stores the
 * returned Properties at the given path; any failure is logged and exits with -1.
 */
package com.ibm.maestro.security.token;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenerateLTPAToken
{
	private static final String CLASS_NAME = GenerateLTPAToken.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	static final long serialVersionUID = 6928332311008069549L;
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void main(String[] args)	{			
		String METHOD="main";
		
		// Exactly two arguments are expected, the key password and the output path.
		if (args.length != 2)
		{
			logger.logp(Level.INFO, CLASS_NAME, METHOD, "GENERATELTPATOKEN_USAGE", new Object[] {CLASS_NAME});
			System.exit(-1);
		}
		
		try
		{
	        Class<?> clazz = Class.forName("com.ibm.ws.security.internal.token.ltpa.LTPAKeyInfoManager");
	        Method m = clazz.getDeclaredMethod("getInstance");
	        // Access is enabled so getInstance can be called even if it is not public; the null
	        // target works because it is invoked statically.
	        m.setAccessible(true);
	        Method m2 = clazz.getMethod("generateLTPAKeys", byte[].class);
	        // getBytes uses the platform default charset, so the key bytes depend on it.
	        Properties p = (Properties) m2.invoke(m.invoke(null), args[0].getBytes());
	        try (FileOutputStream out = new FileOutputStream(args[1]))
	        {
	        	p.store(out, "IBM Alpine key file");
	        }
		}
		catch (Throwable e)
		{	
			// the arguments hold the key password and are not dumped
			FFDCFilter.processException(e, "com.ibm.maestro.security.token.GenerateLTPAToken", "48", null,new Object[] {
					});
			logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "GENERATELTPATOKEN_FAILED", new Object[] {e.getLocalizedMessage()});
			// The stack trace is logged only when FINE is enabled.
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Failed to generate LTPA token " + e.getLocalizedMessage(), e);
			System.exit(-1);
		}
	}
}
