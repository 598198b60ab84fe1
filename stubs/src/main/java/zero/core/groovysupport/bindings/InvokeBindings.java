/*
 * Stand-in for the zero web runtime's script bindings: invokeMethod calls a function of a Groovy
 * script (looked up in the application directory, then on the class path; compiled once), and
 * addVariables hands it to templates as "invokeMethod".
 */
package zero.core.groovysupport.bindings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.MethodClosure;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;
import zero.core.utils.VDirectory;

public class InvokeBindings {

	private static final Map<String, Class<? extends Script>> SCRIPTS = new HashMap<String, Class<? extends Script>>();
	private static final GroovyShell SHELL = new GroovyShell(InvokeBindings.class.getClassLoader());

	public void addVariables(Map<String, Object> variables) {
		variables.put("invokeMethod", new MethodClosure(InvokeBindings.class, "invokeMethod"));
	}

	public static Object invokeMethod(String scriptPath, String method, Object[] args) throws FileNotFoundException, NoSuchMethodException {
		Script script = InvokerHelper.createScript(scriptClass(scriptPath), new Binding());
		try {
			return script.invokeMethod(method, args);
		} catch (MissingMethodException e) {
			if (e.getType() != null && Script.class.isAssignableFrom(e.getType()) && method.equals(e.getMethod())) {
				throw new NoSuchMethodException(scriptPath + ": " + method);
			}
			throw e;
		}
	}

	private static synchronized Class<? extends Script> scriptClass(String path) throws FileNotFoundException {
		Class<? extends Script> c = SCRIPTS.get(path);
		if (c == null) {
			String text;
			try {
				File f = new File(VDirectory.getAppDir(), path);
				if (f.isFile()) {
					text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				} else {
					InputStream in = InvokeBindings.class.getClassLoader().getResourceAsStream(path);
					if (in == null) throw new FileNotFoundException(path);
					try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
						StringBuilder sb = new StringBuilder();
						char[] buf = new char[4096];
						for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
						text = sb.toString();
					}
				}
			} catch (FileNotFoundException e) {
				throw e;
			} catch (java.io.IOException e) {
				throw new FileNotFoundException(path + ": " + e.getMessage());
			}
			c = SHELL.getClassLoader().parseClass(text, path.replaceAll("[^A-Za-z0-9]", "_"));
			SCRIPTS.put(path, c);
		}
		return c;
	}
}
