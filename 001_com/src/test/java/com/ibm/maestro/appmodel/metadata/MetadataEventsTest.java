/*
 * Checks, over the store that webappStandIns fills, that firing loadPlugins resolves pattern type
 * webapp 1.0 to its plug-in set and that loading component metadata fills four caches in the
 * global context keyed by that set. A later request is answered from those caches, and rewriting a
 * plug-in's metadata document shows up in the next request. It ends by building categories from
 * the pattern type document.
 */
package com.ibm.maestro.appmodel.metadata;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.appmodel.metadata.impl.CategoryHelper;
import com.ibm.maestro.storehouse.StorageServer;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/** C4: the metadata load events, as the handler table joins them, fill and refresh their caches. */
public class MetadataEventsTest extends ConsoleFixture {

	/**
	 * Kept so the test can rewrite a plug-in document after the caches are filled.
	 */
	static StorageServer store;

	@BeforeClass
	public static void setUp() throws Exception {
		store = webappStandIns();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loadEventsFillTheCachesAndAChangedPluginRefreshesThem() throws Exception {
		session("admin", 1);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("patterntype", "webapp");
		data.put("version", "1.0");
		// plugins.json {"web": "1.0"} yields the one entry "web/1.0", name and version joined by
		// "/".
		Set<String> plugins = (Set<String>) EventEngine.fire("loadPlugins", data).get("plugins");
		assertEquals(Collections.singleton("web/1.0"), plugins);

		Map<String, Map<String, Object>> components = MetadataHelper.instance.getComponentMetadata(plugins);
		assertEquals("Web", components.get("WAR").get("label"));
		// Each cache is keyed by the plug-in set itself, so these lookups use the same set the
		// event returned.
		for (String cache : new String[] { "appModel/metadata", "metadata/tweakable", "metadata/operation", "metadata/monitoringui" }) {
			assertTrue(cache, ((Map<Set<String>, Object>) GlobalContext.zget("/tmp/maestro/" + cache)).containsKey(plugins));
		}

		session("admin", 1); // the plug-in list is read once a request
		// assertSame proves the cached map object comes back rather than a fresh read.
		assertSame(components, MetadataHelper.instance.getComponentMetadata(plugins));

		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web 2\"}]");
		session("admin", 1);
		// The label changes to "Web 2", so the earlier cache entry was not reused after the
		// document changed.
		assertEquals("Web 2", MetadataHelper.instance.getComponentMetadata(plugins).get("WAR").get("label"));

		// the categories get the names of the pattern type the kernel services answer
		put(store, "admin/patterntypes/webapp/1.0/patterntype.json", "{\"categories\": [{\"id\": \"\", \"label\": \"Components\"}]}");
		// The category with id "" takes its name from the label "Components" and lists WAR, the
		// one component of the plug-in.
		List<Map<String, Object>> categories = CategoryHelper.listCategories(plugins, "webapp", "1.0");
		assertEquals("Components", categories.get(0).get("name"));
		assertEquals("WAR", ((List<Map<String, Object>>) categories.get(0).get("items")).get(0).get("type"));
	}
}
