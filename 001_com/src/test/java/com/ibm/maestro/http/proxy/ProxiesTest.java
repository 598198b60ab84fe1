package com.ibm.maestro.http.proxy;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.util.wrapper.CacheManager;

import zero.core.context.GlobalContext;

/** C2: the console's proxies as its handler table joins them, driven through the HTTP front. */
public class ProxiesTest extends ConsoleFixture {

	static File optim;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// with the Optim download path set, the other URLs still reach their handlers
		optim = Files.createTempDirectory("optim").toFile();
		Files.write(new File(optim, "report.txt").toPath(), "optim report".getBytes());
		GlobalContext.zput("/config/optim/download/path", optim.getPath() + "/");
		GlobalContext.zput("/config/youtube/thumbnailURL", "http://" + HOST + ":9444");
		deploymentD1();
	}

	@Test
	public void storehouseProxyForwardsWithTheRoleChecksOfTheCode() throws Exception {
		Reply r = reply("GET /storehouse/user/apps/a.json?meta", 200, "{\"x\": 1}");
		r.headers.put("Pragma", "no-cache");
		Answer a = call("GET", "/storehouse/user/apps/a.json?meta", session("reader", 9), "If-None-Match", "\"e1\"");
		assertEquals(200, a.status);
		assertEquals("{\"x\": 1}", a.body);
		assertNull(a.header("Pragma"));
		assertEquals("\"e1\"", got("/storehouse/user/apps/a.json").headers.get("If-none-match").get(0));

		// without the reader role only files and plugins under /admin are open, and no step up
		reply("GET /storehouse/admin/files/icon/a.png", 200, "png");
		assertEquals(200, call("GET", "/storehouse/admin/files/icon/a.png", session("nobody")).status);
		assertEquals(403, call("GET", "/storehouse/user/apps/a.json", session("nobody")).status);
		assertEquals(403, call("GET", "/storehouse/admin/files/icon/..%5C..%5Cuser", session("nobody")).status);
		// writing needs the writer role; the reader role is not enough
		assertEquals(403, call("PUT", "/storehouse/user/apps/a.json", session("reader", 9)).status);
		reply("DELETE /storehouse/user/apps/a.json", 200, "");
		assertEquals(200, call("DELETE", "/storehouse/user/apps/a.json", session("writer", 4)).status);
		assertEquals(403, call("GET", "/shadmin/status", session("writer", 4)).status);
	}

	@Test
	public void pdkRedirectsToTheNewestFileThenForwardsIt() throws Exception {
		reply("GET /storehouse/admin/files/pdk/", 200, "[\"pdk-1.0.0.9.zip\", \"pdk-1.0.0.10.zip\", \"pdk-1.0.0.2.zip\"]");
		Answer a = call("GET", "/pdk", null);
		assertEquals(302, a.status);
		assertEquals("https://127.0.0.1:" + port + "/pdk/pdk-1.0.0.10.zip", a.header("Location"));
		reply("GET /storehouse/admin/files/pdk/pdk-1.0.0.10.zip", 200, "zip");
		a = call("GET", "/pdk/pdk-1.0.0.10.zip", null);
		assertEquals(200, a.status);
		assertEquals("zip", a.body);
		assertEquals("application/zip", a.header("Content-Type"));

		// the icon redirect keeps its own newest file
		reply("GET /storehouse/admin/files/icon/", 200, "[\"icon-2.0.zip\"]");
		assertEquals("https://127.0.0.1:" + port + "/icon/icon-2.0.zip", call("GET", "/icon", null).header("Location"));
		assertEquals("zip", call("GET", "/pdk/pdk-1.0.0.10.zip", null).body);
	}

	@Test
	public void pdkListingThatIsNotAListIsAnError() throws Exception {
		reply("GET /storehouse/admin/files/pdk/", 200, "{\"files\": []}");
		assertEquals(500, call("GET", "/pdk", null).status);
	}

	@Test
	public void serverLogsAndAdminTasksReachTheStorehouse() throws Exception {
		reply("GET /internal/serverlogs/storehouse.log", 200, "log");
		assertEquals("log", call("GET", "/serverlogs/storehouse/storehouse.log", null).body);
		reply("POST /shadmin/tasks", 201, "{\"id\": \"1\"}");
		assertEquals(201, call("POST", "/shadmin/tasks", session("admin", 9), "Content-Type", "application/json").status);
	}

	@Test
	public void optimFilesAreServedFromTheDownloadPath() throws Exception {
		assertEquals("optim report", call("GET", "/dashboard/optim/report.txt", null).body);
	}

	@Test
	public void agentProxiesForwardToTheDeploymentsVMs() throws Exception {
		reply("GET /sts/ts/d-1/agentToken?constructheader=true", 200, "{\"RequestSecurityTokenResponse\": {\"header\": \"AGENT-HDR\"}}");
		reply("GET /monitor/deployments/d-1/metrics", 200, "{}");
		assertEquals(200, call("GET", "/monitor/deployments/d-1/metrics", null).status);

		reply("GET /log/files/%2Fr1%2Fconsole.log?action=download", 200, "text");
		Answer a = call("GET", "/logs/deployments/d-1/vms/n1/r1/console.log?action=download", null);
		assertEquals("text", a.body);
		assertEquals("attachment; filename=\"_r1_console.log\"", a.header("Content-Disposition"));

		reply("GET /operations/op%201/files/out.txt", 200, "out");
		a = call("GET", "/operationfiles/deployments/d-1/instances/n1/operations/op%201/files/out.txt", null);
		assertEquals("out", a.body);
		assertEquals("attachment; filename=\"out.txt\"", a.header("Content-Disposition"));
	}

	@Test
	public void pluginFilesCarryETags() throws Exception {
		reply("GET /services/plugins/", 200, "[{\"name\": \"p1\", \"artifacts\": \"http://" + HOST + ":9444/storehouse/admin/plugins/p1/\"}]");
		reply("GET /storehouse/admin/plugins/p1/appmodel/img/a.png", 200, "image");
		String path = "/resources/appmodel/metadata/apptypes/p1/appmodel/img/a.png";
		Answer a = call("GET", path, null);
		assertEquals(200, a.status);
		assertEquals("image", a.body);
		assertEquals("image/png", a.header("Content-Type"));
		String etag = a.header("ETag");
		assertEquals(304, call("GET", path, null, "If-None-Match", etag).status);
		assertEquals(412, call("GET", path, null, "If-Match", "other").status);
		// only images and help pages are served
		assertEquals(500, call("GET", "/resources/appmodel/metadata/apptypes/p1/appmodel/x.json", null).status);
	}

	@Test
	public void youTubeThumbnailIsFetchedOnceThenServedFromTheCache() throws Exception {
		CacheManager.cleanCache("/thumbnails/abc.jpg");
		reply("GET /vi/abc/default.jpg", 200, "jpeg");
		Answer a = call("GET", "/youtube/thumbnail/abc/default.jpg", null);
		assertEquals("jpeg", a.body);
		assertEquals("image/jpeg", a.header("Content-Type"));
		reply("GET /vi/abc/default.jpg", 500, "");
		assertEquals("jpeg", call("GET", "/youtube/thumbnail/abc/default.jpg", null).body);
		assertEquals(404, call("GET", "/youtube/thumbnail/none/default.jpg", null).status);
	}
}
