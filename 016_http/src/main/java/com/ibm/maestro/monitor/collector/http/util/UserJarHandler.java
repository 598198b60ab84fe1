/*
 * Loads user-supplied jar files into a dedicated class loader and then calls a method by name on a
 * class found through it. loadJar builds that loader and eagerly loads every class in the jars,
 * reporting failures to FFDCFilter and moving on. callMehod resolves classes through the loader
 * that loadJar stored, so loadJar must run first.
 */
package com.ibm.maestro.monitor.collector.http.util;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class UserJarHandler {

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UserJarHandler() {
	}

	private URLClassLoader loader = null;

	static final long serialVersionUID = 2453312484993858235L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void loadJar(String[] jars) throws MalformedURLException {
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < urls.length; i++) {
			// Each path is made a URL by prefixing "file:", so relative paths resolve against the
			// working directory.
			urls[i] = new URL("file:" + jars[i]);
		}
		// Each call replaces the earlier loader; the parent is this class's own loader.
		this.loader = URLClassLoader.newInstance(urls, UserJarHandler.class
				.getClassLoader());

		// Eagerly load every class contained in the given jars
		for (int i = 0; i < urls.length; i++) {
			JarFile jar = null;
			try {
				jar = new JarFile(jars[i]);
			} catch (IOException e) {
				FFDCFilter.processException(e,
						"com.ibm.maestro.monitor.collector.http.util.UserJarHandler",
						"54", this, new Object[] { jars });
				// A jar that cannot be opened is skipped, though its URL stays in the loader.
				continue;
			}
			try {
				for (Enumeration<JarEntry> entries = jar.entries(); entries
						.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.getName().endsWith(".class")) {
						// Strip the ".class" suffix and turn the path into a class name
						String name = entry.getName();
						// Six is the length of ".class", so "com/x/Foo.class" becomes "com.x.Foo"
						// after the slash replacement.
						name = name.substring(0, name.length() - 6);
						name = name.replaceAll("/", ".");
						try {
							this.loader.loadClass(name);
						} catch (ClassNotFoundException e) {
							FFDCFilter.processException(e,
									"com.ibm.maestro.monitor.collector.http.util.UserJarHandler",
									"67", this, new Object[] { jars });
						}
					}
				}
			} finally {
				try {
					// The jar is non-null here because a failed open skips this block.
					jar.close();
				} catch (IOException e) {
					// A failure to close does not affect the classes already loaded.
				}
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Object callMehod(String className, String methodName, String arg)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			InstantiationException {

		Class<?> clz = Class.forName(className, true, this.loader);
		Method method = clz.getMethod(methodName, new Class[] { String.class });
		// Each call creates a new instance through the public no-argument constructor and invokes
		// a public method taking one String.
		return method.invoke(clz.newInstance(), arg);
	}
}
