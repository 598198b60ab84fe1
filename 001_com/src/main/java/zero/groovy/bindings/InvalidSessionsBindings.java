/*
 * Exposes three session-invalidation functions to Groovy scripts as closures, each forwarding its
 * one argument to the same-named function in InvalidSessionUtils.groovy through the inherited
 * invokeMethod. The closures are built once, bound to a static singleton, and merged into any
 * variable map passed to addVariables.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class InvalidSessionsBindings extends InvokeBindings
{
	private static final InvalidSessionsBindings SINGLETON = new InvalidSessionsBindings();
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	static {
		// SINGLETON is declared above this block, so it already exists when the closures capture
		// it; script calls run on it, not on the instance that added them.
		METHOD_CLOSURES.put("invalidateSession", new MethodClosure(SINGLETON,"invalidateSession"));		
		METHOD_CLOSURES.put("invalidateSessionByUUID", new MethodClosure(SINGLETON,"invalidateSessionByUUID"));		
		METHOD_CLOSURES.put("invalidateSessionForGroup", new MethodClosure(SINGLETON,"invalidateSessionForGroup"));		
	}

	public InvalidSessionsBindings()
	{

	}

	@Override
	public void addVariables(Map<String, Object> variables)
	{
		super.addVariables(variables);
		// Added after the parent's variables, so any entry with the same key is overwritten by
		// these closures.
		variables.putAll(METHOD_CLOSURES);
	}

	public Object invalidateSession(Object id) throws FileNotFoundException, NoSuchMethodException
	{
		// Whatever the script function returns is passed straight back to the caller.
		return this.invokeMethod("groovy/rainmaker/rest/InvalidSessionUtils.groovy", "invalidateSession", new Object[]{ id }); 
	}

	public Object invalidateSessionByUUID(Object uuid) throws FileNotFoundException, NoSuchMethodException
	{
		return this.invokeMethod("groovy/rainmaker/rest/InvalidSessionUtils.groovy", "invalidateSessionByUUID", new Object[]{ uuid }); 
	}
	
	public Object invalidateSessionForGroup(Object uuid) throws FileNotFoundException, NoSuchMethodException
	{
		return this.invokeMethod("groovy/rainmaker/rest/InvalidSessionUtils.groovy", "invalidateSessionForGroup", new Object[]{ uuid }); 
	}

	
}
