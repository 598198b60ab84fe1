/*
 * Tests getCassandraIndexFromStoreHouse against a real LocalDatabaseAccess rooted in a temporary
 * folder. Each test writes user records as admin/users/<uuid>/userdata.json files. It then builds
 * a helper wired to that access the way the component runtime would, and checks the Feedback
 * status and result. The membership test uses 501 users to cross a 500-entry page and expects one
 * sorted array. The lookup test expects 200 for a known userid and 404 with an empty result for an
 * unknown one.
 */
package com.ibm.purescale.security.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.admin.LocalDatabaseAccess;
import com.ibm.purescale.security.Feedback;
import com.ibm.purescale.security.KernelServices;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/** CassandraHelper reading the storehouse's user indexes through the LocalDatabaseAccess service. */
public class CassandraHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the helper in component order: activate the LocalDatabaseAccess with a config whose
	 * "dir" entry points at the folder, then give the helper a reference and activate it with a
	 * context that resolves the "LocalDatabaseAccess" name to that instance.
	 */
	private CassandraHelper helper(File dir) throws Exception {
		final LocalDatabaseAccess access = new LocalDatabaseAccess();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("dir", dir.getPath());
		// setAccessible lets invoke reach activate even when it is not public; without it invoke
		// would throw IllegalAccessException.
		java.lang.reflect.Method activate = LocalDatabaseAccess.class.getDeclaredMethod("activate", Map.class);
		activate.setAccessible(true);
		activate.invoke(access, config);
		ServiceReference ref = KernelServices.reference();
		ComponentContext ctx = KernelServices.context(null, "LocalDatabaseAccess", access);
		CassandraHelper helper = new CassandraHelper();
		helper.setLocalDatabaseAccess(ref);
		helper.activate(ctx);
		return helper;
	}

	/**
	 * Writes one record where the store reads it: the directory name and the JSON "uuid" both
	 * carry the uuid, and "userid" carries the sign-in name. mkdirs creates the admin/users
	 * folders on first use.
	 */
	private void user(File dir, String uuid, String userid) throws Exception {
		File d = new File(dir, "admin/users/" + uuid);
		d.mkdirs();
		JSONObject u = new JSONObject();
		u.put("uuid", uuid);
		u.put("userid", userid);
		Files.write(new File(d, "userdata.json").toPath(), u.serialize().getBytes("UTF-8"));
	}

	@Test
	public void membershipIsReadPastThe500EntryPageSorted() throws Exception {
		File dir = tmp.getRoot();
		// That is one more user than a 500-entry page. Four-digit padding makes string order equal
		// numeric order, so u-0000 through u-0500 map to user0000 through user0500.
		for (int i = 0; i < 501; i++)
			user(dir, String.format("u-%04d", i), String.format("user%04d", i));
		Feedback fb = helper(dir).getCassandraIndexFromStoreHouse("ISecurityMembership",
				"groupusermembers/Everyone", null, -1, true);
		assertEquals(200, fb.getStatus());
		// Each element of "sorted" maps one userid to its uuid, so finding user0500 at index 500
		// shows the second page was read and appended in order.
		JSONArray sorted = (JSONArray) ((JSONObject) fb.getResult()).get("sorted");
		assertEquals(501, sorted.size());
		assertEquals("u-0000", ((JSONObject) sorted.get(0)).get("user0000"));
		assertEquals("u-0500", ((JSONObject) sorted.get(500)).get("user0500"));
	}

	@Test
	public void userLookupAndMissingRow() throws Exception {
		File dir = tmp.getRoot();
		user(dir, "u-1", "alice");
		CassandraHelper helper = helper(dir);
		Feedback fb = helper.getCassandraIndexFromStoreHouse("IUserGroupRole", "user/alice", null, -1, false);
		assertEquals(200, fb.getStatus());
		assertTrue(((JSONObject) fb.getResult()).containsKey("u-1"));
		fb = helper.getCassandraIndexFromStoreHouse("IUserGroupRole", "user/bob", null, -1, false);
		assertEquals(404, fb.getStatus());
		assertTrue(((JSONObject) fb.getResult()).isEmpty());
	}
}
