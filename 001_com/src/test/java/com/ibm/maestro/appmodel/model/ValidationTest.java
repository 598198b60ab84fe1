/*
 * Validates small models against pattern type webapp 1.0, whose one plug-in provides the
 * components WAR and DB and a link type Uses from WAR to DB. Each test compares the exact
 * messages, in order, for a missing or unavailable pattern type, for duplicate, untyped,
 * unknown-type or unreferenced-namespace nodes, for links to absent nodes or in the wrong
 * direction, and for repeated policy types.
 */
package com.ibm.maestro.appmodel.model;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.storehouse.StorageServer;

import zero.json.Json;

/** C4: the validation rules, with the plug-in metadata of the pattern type from the stand-ins. */
public class ValidationTest extends ConsoleFixture {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		StorageServer store = standIns();
		put(store, "admin/patterntypes/webapp/1.0/plugins.json", "{\"web\": \"1.0\"}");
		put(store, "admin/plugins/web/1.0/appmodel/metadata.json", "[{\"id\": \"WAR\", \"type\": \"component\", \"label\": \"Web\"},"
				+ " {\"id\": \"DB\", \"type\": \"component\", \"label\": \"DB\"},"
				+ " {\"id\": \"Uses\", \"type\": \"link\", \"label\": \"Uses\", \"source\": [\"WAR\"], \"target\": [\"DB\"]}]");
	}

	@SuppressWarnings("unchecked")
	static List<String> errors(String pattern, String nodes, String links, String more) throws Exception {
		session("admin", 1);
		Map<String, Object> json = (Map<String, Object>) Json.decode("{\"model\": {" + pattern + " \"nodes\": [" + nodes
				+ "], \"links\": [" + links + "]" + more + "}}");
		List<String> errors = new ArrayList<String>();
		boolean valid = ModelHelper.instance.validate(Level.SEVERE, json, errors);
		assertEquals(errors.toString(), errors.isEmpty(), valid);
		return errors;
	}

	static final String WEBAPP = "\"patterntype\": \"webapp\", \"version\": \"1.0\",";

	@Test
	public void patternTypeMustBeNamedAndAvailable() throws Exception {
		assertEquals(Arrays.asList("The application model names no pattern type."), errors("", "", "", ""));
		// Version 9.9 is not in the store, and the message joins name and version with no
		// separator, "webapp9.9".
		assertEquals(Arrays.asList("The pattern type webapp9.9 of the application model is not available."),
				errors("\"patterntype\": \"webapp\", \"version\": \"9.9\",", "", "", ""));
		assertEquals(Arrays.asList(), errors(WEBAPP, "", "", ""));
	}

	@Test
	public void nodesNeedUniqueValidIdsAndKnownTypes() throws Exception {
		// All four faults come from one pass, in node order, and the two nodes named web give one
		// duplicate message.
		assertEquals(Arrays.asList("The id web of the component is used more than once.",
				"The element db has no type.",
				"The element mq has the type MQ, which no plug-in of the pattern type provides.",
				"The id x:web2 of the component names a namespace the model does not reference."),
				errors(WEBAPP, "{\"id\": \"web\", \"type\": \"WAR\"}, {\"id\": \"web\", \"type\": \"WAR\"}, {\"id\": \"db\"},"
						+ " {\"id\": \"mq\", \"type\": \"MQ\"}, {\"id\": \"x:web2\", \"type\": \"WAR\"}", "", ""));
	}

	@Test
	public void linksJoinKnownNodesOfTheirTypesAndPoliciesAreSingle() throws Exception {
		String nodes = "{\"id\": \"web\", \"type\": \"WAR\"}, {\"id\": \"db\", \"type\": \"DB\"}";
		assertEquals(Arrays.asList(), errors(WEBAPP, nodes, "{\"id\": \"l\", \"type\": \"Uses\", \"source\": \"web\", \"target\": \"db\"}", ""));
		// Link m runs from DB to WAR, the reverse of what Uses allows, so its message is about db
		// and web. The missing target db2 of link l is reported first.
		assertEquals(Arrays.asList("The link l has the target db2, which is not a component of the model.",
				"No link of the type link can join db and web."),
				errors(WEBAPP, nodes, "{\"id\": \"l\", \"type\": \"Uses\", \"source\": \"web\", \"target\": \"db2\"},"
						+ " {\"id\": \"m\", \"type\": \"Uses\", \"source\": \"db\", \"target\": \"web\"}", ""));
		// Listing the two WAR nodes p1 and p2 as applicationPolicies gives one message naming the
		// type WAR.
		assertEquals(Arrays.asList("The application has more than one policy of type WAR."),
				errors(WEBAPP, "{\"id\": \"p1\", \"type\": \"WAR\"}, {\"id\": \"p2\", \"type\": \"WAR\"}", "",
						", \"applicationPolicies\": [\"p1\", \"p2\"]"));
	}
}
