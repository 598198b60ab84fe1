/*
 * Stand-in for the topology transform engine, the object handed to each transformer as it runs.
 * It does the engine's part and no more: for an application (its url, components and links) it
 * asks the transformer registered for each component type for the component's fragment, with
 * the component's id as the service name (a component with no transformer here is represented
 * by the VM templates of the given topology whose roles carry its component-id), has the
 * transformer registered for each link type join the fragments at the link's ends (the
 * fragments serve as link ends only), then runs every processor over the topology in order.
 * Each plug-in gets the scope and config parms listed for it. The plug-ins file looks like:
 * {"components": {"<type>": {"class": .., "scope": ..}}, "links": {"<type>": {..}},
 *  "processors": [{"class": .., "scope": .., "parms": {..}}]}
 *
 * java com.ibm.maestro.model.transform.Transformer <plugins.json> <topology.json> [<application.json>]
 * prints the resulting topology.
 */
package com.ibm.maestro.model.transform;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.websphere.context.GlobalContext;

import org.osgi.service.component.ComponentContext;

public class Transformer {

	private final JSONObject plugins;

	public Transformer(JSONObject plugins) {
		this.plugins = plugins;
	}

	public JSONObject transform(JSONObject topology, JSONObject application) throws Exception {
		if (application != null) {
			String url = (String) application.get("url");
			Map<Object, JSONObject> fragments = new HashMap<Object, JSONObject>();
			for (Object o : list(application, "components")) {
				JSONObject component = (JSONObject) o;
				Object id = component.get("id");
				TopologyProvider provider = provider("components", component.get("type"));
				fragments.put(id, provider != null ? provider.transformComponent(String.valueOf(id), url, component, this)
						: templatesOf(topology, id));
			}
			for (Object o : list(application, "links")) {
				JSONObject link = (JSONObject) o;
				TopologyProvider provider = provider("links", link.get("type"));
				if (provider != null) {
					provider.transformLink(fragments.get(link.get("source")), fragments.get(link.get("target")), url, link, this);
				}
			}
		}
		for (Object o : list(plugins, "processors")) {
			JSONObject entry = (JSONObject) o;
			TopologyProcessor processor = (TopologyProcessor) create(entry);
			processor.setPlugin((String) entry.get("scope"), (JSONObject) entry.get("parms"));
			topology = processor.processTopology(topology);
		}
		return topology;
	}

	private TopologyProvider provider(String kind, Object type) throws Exception {
		JSONObject registered = (JSONObject) plugins.get(kind);
		JSONObject entry = registered == null ? null : (JSONObject) registered.get(type);
		if (entry == null) {
			return null;
		}
		TopologyProvider provider = (TopologyProvider) create(entry);
		provider.setPluginScope((String) entry.get("scope"));
		return provider;
	}

	private static Object create(JSONObject entry) throws Exception {
		return Class.forName((String) entry.get("class")).getDeclaredConstructor().newInstance();
	}

	private static JSONArray list(JSONObject o, String key) {
		JSONArray a = (JSONArray) o.get(key);
		return a == null ? new JSONArray() : a;
	}

	private static JSONObject templatesOf(JSONObject topology, Object componentId) {
		JSONArray templates = new JSONArray();
		for (Object t : list(topology, "vm-templates")) {
			for (Object r : list((JSONObject) t, "roles")) {
				if (componentId.equals(((JSONObject) r).get("component-id"))) {
					templates.add(t);
					break;
				}
			}
		}
		JSONObject fragment = new JSONObject();
		fragment.put("vm-templates", templates);
		return fragment;
	}

	/**
	 * Plug-ins' messages come through the platform's common service, which the server starts
	 * before the engine runs; outside a server it is started here the way the component runtime
	 * does (its global context set, then activated).
	 */
	public static void startCommonService() throws Exception {
		if (CommonServiceImpl.instance() == null) {
			CommonServiceImpl service = new CommonServiceImpl();
			Method set = CommonServiceImpl.class.getDeclaredMethod("setGlobalContext", GlobalContext.class);
			set.setAccessible(true);
			set.invoke(service, new GlobalContext());
			Method activate = CommonServiceImpl.class.getDeclaredMethod("activate", ComponentContext.class);
			activate.setAccessible(true);
			activate.invoke(service, (Object) null);
		}
	}

	public static JSONObject read(String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return JSONObject.parse(in);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Transformer <plugins.json> <topology.json> [<application.json>]");
			System.exit(2);
		}
		JSONObject application = args.length > 2 ? read(args[2]) : null;
		startCommonService();
		try {
			System.out.println(new Transformer(read(args[0])).transform(read(args[1]), application).serialize(true));
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
