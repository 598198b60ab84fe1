/*
 * Starts components from their descriptors under OSGI-INF, without an OSGi framework, and keeps
 * the services they provide. start parses the descriptor, creates the class with its no-argument
 * constructor, merges descriptor properties with the given configuration, calls the bind method of
 * each reference with matching registered objects, calls activate if present, and registers the
 * component when the descriptor has a provide element. Objects registered or started earlier are
 * the only ones a later start can bind, so tests must start components in dependency order.
 * ServiceReference, ComponentContext, Bundle and BundleContext are dynamic proxies answering the
 * few methods these components call and returning null from the rest.
 */
package com.ibm.maestro.security.deployer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: starts components the way SCR does from their descriptors in OSGI-INF (bind
 * methods of each reference with the registered objects of that interface, component properties
 * from the descriptor and the given configuration, then activate), and keeps what they provide.
 */
public class Components {

	/**
	 * Registration order matters: get and reference binding scan this list from the front.
	 */
	private final List<Object> services = new ArrayList<Object>();
	/**
	 * Identity maps are used because the proxy references answer null to hashCode and equals,
	 * which a HashMap would call; identity hashing avoids calling them.
	 */
	private final Map<Object, Object> references = new IdentityHashMap<Object, Object>();
	/**
	 * Per object, the properties given to getProperty of its reference and to two-argument bind
	 * methods.
	 */
	private final Map<Object, Dictionary<String, Object>> properties = new IdentityHashMap<Object, Dictionary<String, Object>>();

	/** Registers an object as a service (a stand-in the test made itself). */
	public <T> T register(T service) {
		services.add(service);
		// An empty table rather than none, so getProperty on a reference to this object does not
		// fail on a null lookup.
		properties.put(service, new Hashtable<String, Object>());
		return service;
	}

	/** A registered service of this type. */
	public <T> T get(Class<T> type) {
		// The first match in registration order; null if nothing registered is of that type.
		for (Object s : services)
			if (type.isInstance(s))
				return type.cast(s);
		return null;
	}

	/** Starts the component the descriptor describes, with this configuration. */
	public Object start(String descriptor, Map<String, ?> config) throws Exception {
		InputStream in = Components.class.getResourceAsStream("/OSGI-INF/" + descriptor);
		if (in == null)
			throw new IllegalArgumentException("no descriptor " + descriptor);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		Element impl = (Element) doc.getElementsByTagName("implementation").item(0);
		// getDeclaredConstructor is used without setAccessible, so the constructor must be
		// accessible from here or newInstance throws IllegalAccessException.
		Object component = Class.forName(impl.getAttribute("class")).getDeclaredConstructor().newInstance();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		NodeList ps = doc.getElementsByTagName("property");
		for (int i = 0; i < ps.getLength(); i++)
			props.put(((Element) ps.item(i)).getAttribute("name"), ((Element) ps.item(i)).getAttribute("value"));
		if (config != null)
			props.putAll(config);
		NodeList refs = doc.getElementsByTagName("reference");
		for (int i = 0; i < refs.getLength(); i++) {
			Element ref = (Element) refs.item(i);
			Class<?> type = Class.forName(ref.getAttribute("interface"));
			boolean bound = false;
			// Iterates a copy so a bind method that adds to services cannot disturb the loop.
			for (Object s : new ArrayList<Object>(services)) {
				// A cardinality ending in ..1 (0..1 or 1..1) binds only the first match; ..n binds
				// every matching object.
				if (type.isInstance(s) && !(bound && ref.getAttribute("cardinality").endsWith("..1"))) {
					bind(component, ref.getAttribute("bind"), s);
					bound = true;
				}
			}
			// A cardinality starting with 1 is mandatory, so finding nothing to bind stops the
			// start.
			if (!bound && ref.getAttribute("cardinality").startsWith("1"))
				throw new IllegalStateException(impl.getAttribute("class") + ": no " + type.getName());
		}
		// -1 accepts any parameter count; the first method named activate found from the class
		// upward is used.
		Method activate = find(component.getClass(), "activate", -1);
		if (activate != null) {
			Class<?>[] types = activate.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				args[i] = types[i] == ComponentContext.class ? context(props) : types[i] == BundleContext.class ? bundleContext() : props;
			activate.invoke(component, args);
		}
		// Only components whose descriptor has a provide element become bindable by later starts.
		if (doc.getElementsByTagName("provide").getLength() > 0) {
			services.add(component);
			properties.put(component, props);
		}
		return component;
	}

	private void bind(Object component, String method, Object service) throws Exception {
		for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] types = m.getParameterTypes();
				// Bind methods are taken with one or two parameters; any other overload of that
				// name is skipped.
				if (!m.getName().equals(method) || types.length == 0 || types.length > 2)
					continue;
				m.setAccessible(true);
				// A ServiceReference parameter gets a new proxy reference; any other parameter
				// type gets the object itself.
				Object arg = types[0] == ServiceReference.class ? reference(service) : service;
				// The first declared method whose first parameter accepts the argument wins,
				// searching the class before its superclasses.
				if (types[0].isInstance(arg)) {
					if (types.length == 2)
						m.invoke(component, arg, toMap(properties.get(service)));
					else
						m.invoke(component, arg);
					return;
				}
			}
		throw new NoSuchMethodException(method);
	}

	private ServiceReference reference(Object service) {
		// getProperty reads the service's property table and toString names the service; every
		// other method returns null, so a call to a method with a primitive result such as
		// hashCode throws NullPointerException.
		ServiceReference ref = (ServiceReference) Proxy.newProxyInstance(Components.class.getClassLoader(), new Class[] { ServiceReference.class },
				(proxy, m, args) -> m.getName().equals("getProperty") ? properties.get(service).get(args[0]) : m.getName().equals("toString") ? "ref:" + service : null);
		// Recorded so the context proxy's locateService can map this reference back to its object.
		references.put(ref, service);
		return ref;
	}

	private static Map<String, Object> toMap(Dictionary<String, Object> d) {
		// The cast holds because this class only ever stores Hashtable instances in properties; a
		// null entry gives an empty map.
		return d == null ? new java.util.HashMap<String, Object>() : new java.util.HashMap<String, Object>((Hashtable<String, Object>) d);
	}

	private static Method find(Class<?> c, String name, int params) {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && (params < 0 || m.getParameterTypes().length == params)) {
					m.setAccessible(true);
					return m;
				}
		return null;
	}

	private ComponentContext context(final Dictionary<String, Object> props) {
		return (ComponentContext) Proxy.newProxyInstance(Components.class.getClassLoader(), new Class[] { ComponentContext.class },
				(proxy, m, args) -> m.getName().equals("getProperties") ? props : m.getName().equals("getBundleContext") ? bundleContext()
						: m.getName().equals("locateService") && args.length == 2 ? references.get(args[1]) : null);
	}

	private static BundleContext bundleContext() {
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(Components.class.getClassLoader(), new Class[] { Bundle.class },
				(proxy, m, args) -> m.getName().equals("loadClass") ? Class.forName((String) args[0]) : null);
		return (BundleContext) Proxy.newProxyInstance(Components.class.getClassLoader(), new Class[] { BundleContext.class },
				(proxy, m, args) -> m.getName().equals("getBundle") ? bundle : m.getName().equals("getProperty") ? System.getProperty((String) args[0]) : null);
	}
}
