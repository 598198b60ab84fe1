/*
 * Exercises StoreHouseHelper against an in-process StorageServer rooted in a temporary folder,
 * with no HTTP server started. The helper is activated with a context whose locateService yields
 * the storage under the name StorageServer, then bound to an empty reference. The single test
 * walks one document through its life: an ACL on a missing document, upload, listing, an ACL
 * naming one user, per-caller access checks and two deletions. The as helper sets the caller's
 * identity for each check.
 */
package com.ibm.purescale.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.authz.internal.AuthorizerImpl;
import com.ibm.maestro.storehouse.StorageServer;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/** StoreHouseHelper over the in-process storehouse (the StorageServer service). */
public class StoreHouseHelperTest {

	/**
	 * No server is started for this URL; the helper's calls below still succeed through the
	 * in-process storage service.
	 */
	private static final String SH = "https://127.0.0.1:9444/storehouse/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StoreHouseHelper helper;

	@Before
	public void activate() throws Exception {
		StorageServer storage = new StorageServer(tmp.getRoot());
		storage.setAuthorizer(new AuthorizerImpl());
		ComponentContext ctx = KernelServices.context(null, "StorageServer", storage);
		ServiceReference ref = KernelServices.reference();
		helper = new StoreHouseHelper();
		// activate runs before setStorageServer here, the reverse of the order KernelServices uses
		// for this helper.
		helper.activate(ctx);
		helper.setStorageServer(ref);
	}

	/** The branches StorehouseSecurityTest does not take: listing, missing documents, a caller named in the ACL. */
	@Test
	public void listingMissingDocumentsAndNamedCallers() throws Exception {
		String uri = SH + "user/deployments/d1/collection.json";
		// Setting an ACL before the document exists gives 404.
		assertEquals(404, helper.setACL(uri, new JSONObject()).getStatus());
		helper.uploadDataToStoreHouse(uri, new JSONObject(), true);
		// Listing the parent folder returns child folder names with a trailing slash, here d1/
		// alone.
		JSONArray listed = (JSONArray) ((JSONObject) helper.listDataFromStoreHouse(SH + "user/deployments/").getResult()).get("result");
		assertEquals(Collections.singletonList("d1/"), listed);

		JSONObject rights = new JSONObject();
		rights.put("alice", "R");
		JSONObject acl = new JSONObject();
		acl.put("AccessRights", rights);
		// The ACL maps a user name to a rights string; alice gets R.
		assertEquals(200, helper.setACL(uri, acl).getStatus());
		// alice holds only R, so the read set, which contains R, passes and the write set, which
		// lacks it, fails.
		char[] read = { 'R', 'W', 'F' };
		char[] write = { 'W', 'f', 'F' };
		assertTrue(as("alice", () -> helper.hasAccess("/user/deployments/d1/collection.json", read)));
		assertFalse(as("alice", () -> helper.hasAccess("/user/deployments/d1/collection.json", write)));
		// bob is not named in the ACL and gets no access.
		assertFalse(as("bob", () -> helper.hasAccess("/user/deployments/d1/collection.json", read)));

		assertEquals(200, helper.deleteDataFromStoreHouse(uri).getStatus());
		// A second delete of the now-missing document gives 500, not 404.
		assertEquals(500, helper.deleteDataFromStoreHouse(uri).getStatus());
	}

	/** Runs the check on a thread of its own with the caller's subject, as a request would. */
	private static boolean as(String name, java.util.function.BooleanSupplier check) throws InterruptedException {
		// getName is the only abstract method of Principal, so a lambda supplies the name.
		Principal p = () -> name;
		boolean[] result = new boolean[1];
		// The one-element array lets the lambda hand back its result, since lambdas capture only
		// effectively final variables; join orders that write before the read below.
		Thread request = new Thread(() -> {
			SecurityContextHelper.setCurrentSubject(new Subject(false, Collections.singleton(p),
					Collections.emptySet(), Collections.emptySet()));
			result[0] = check.getAsBoolean();
		});
		request.start();
		request.join();
		return result[0];
	}
}
