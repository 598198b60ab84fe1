/*
 * Stand-in for the zero web runtime's view engine: renders the Groovy template named by
 * /request/view ("views/<name>", ".gt" added when the name has no extension; looked up in the
 * application directory, then on the class path) to /request/writer. Templates see zget (the
 * global context) and the variables of each binding class listed in /config/views/bindings.
 */
package zero.core.views;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import groovy.text.SimpleTemplateEngine;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.utils.VDirectory;

public class ViewEngine {

	public static void render() {
		String view = (String) GlobalContext.zget("/request/view");
		if (view == null) return;
		GlobalContext.zput("/request/viewRendered", Boolean.TRUE);
		String name = "views/" + (view.contains(".") ? view : view + ".gt");
		try (InputStream in = open(name)) {
			if (in == null) throw new IOException("No view " + name);
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("zget", new MethodClosure(GlobalContext.class, "zget"));
			List<?> bindings = (List<?>) GlobalContext.zget("/config/views/bindings", null);
			if (bindings != null) {
				for (Object b : bindings) {
					((InvokeBindings) Class.forName(b.toString()).getDeclaredConstructor().newInstance()).addVariables(vars);
				}
			}
			if (GlobalContext.zget("/request/headers/out/Content-Type") == null) {
				GlobalContext.zput("/request/headers/out/Content-Type", "text/html; charset=UTF-8");
			}
			Writer writer = (Writer) GlobalContext.zget("/request/writer");
			new SimpleTemplateEngine().createTemplate(new InputStreamReader(in, StandardCharsets.UTF_8)).make(vars).writeTo(writer);
			writer.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static InputStream open(String name) throws IOException {
		File f = new File(VDirectory.getAppDir(), name);
		if (f.isFile()) return new FileInputStream(f);
		return ViewEngine.class.getClassLoader().getResourceAsStream(name);
	}
}
