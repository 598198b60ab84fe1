/*
 * Posts an application model to the console's applications resource as JSON, as a zip holding
 * appmodel.json, or as a multipart form carrying that zip, then reads the stored document back
 * from the storage server to check it. setUp keeps the StorageServer returned by webappStandIns;
 * post sends one request with an admin session cookie and returns status and body as strings,
 * which assertStored decodes. A model whose node type is changed from WAR to EAR is expected back
 * as 412 with a message naming EAR.
 */
package com.ibm.maestro.rest;

import static org.junit.Assert.*;

import com.ibm.maestro.ConsoleFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.maestro.storehouse.StorageServer;

import zero.json.Json;

/** C4: an application model uploaded to the console as JSON or zip is validated and stored. */
public class UploadTest extends ConsoleFixture {

	/**
	 * Storage server from setUp; assertStored reads the stored model from it by path.
	 */
	static StorageServer store;
	/**
	 * A valid model with one WAR node; the invalid-model test derives its input from this string
	 * by replacing WAR.
	 */
	static final String MODEL = "{\"model\": {\"name\": \"shop\", \"patterntype\": \"webapp\", \"version\": \"1.0\","
			+ " \"nodes\": [{\"id\": \"web\", \"type\": \"WAR\"}], \"links\": []}}";

	@BeforeClass
	public static void setUp() throws Exception {
		store = webappStandIns();
	}

	static String[] post(String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/resources/applications").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		c.setRequestProperty("Cookie", session("admin", 1));
		c.getOutputStream().write(body);
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on status 400 or higher, so the error
		// stream is read for those.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		// Index 0 holds the status as text and index 1 the body decoded as UTF-8.
		return new String[] { String.valueOf(status), out.toString("UTF-8") };
	}

	@SuppressWarnings("unchecked")
	void assertStored(String[] answer) throws Exception {
		assertEquals(answer[1], "200", answer[0]);
		Map<String, Object> app = (Map<String, Object>) Json.decode(answer[1]);
		assertEquals("shop", app.get("app_name"));
		// The stored path is built from the app_id the answer returned, so the check reads exactly
		// what this upload created.
		String doc = "user/applications/" + app.get("app_id") + "/appmodel.json";
		Map<String, Object> stored = (Map<String, Object>) Json.decode(new String(store.read(doc), StandardCharsets.UTF_8));
		assertEquals("web", ((Map<String, Object>) ((java.util.List<?>) ((Map<String, Object>) stored.get("model")).get("nodes")).get(0)).get("id"));
	}

	@Test
	public void jsonUploadIsValidatedAndStored() throws Exception {
		assertStored(post("application/json", MODEL.getBytes(StandardCharsets.UTF_8)));
	}

	static byte[] zip() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the zip stream writes its central directory; toByteArray must run only after the
		// try block for the archive to be complete.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("appmodel.json"));
			z.write(MODEL.getBytes(StandardCharsets.UTF_8));
		}
		return zip.toByteArray();
	}

	@Test
	public void zipUploadIsValidatedAndStored() throws Exception {
		assertStored(post("application/zip", zip()));
	}

	@Test
	public void formUploadIsStoredAndAnsweredInATextarea() throws Exception {
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// ISO-8859-1 keeps one byte per character in the headers; the boundary b1 must match the
		// one given in the content type.
		form.write(("--b1\r\nContent-Disposition: form-data; name=\"appzip\"; filename=\"shop.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		form.write(zip());
		form.write("\r\n--b1--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		String[] answer = post("multipart/form-data; boundary=b1", form.toByteArray());
		assertTrue(answer[1], answer[1].startsWith("<textarea>") && answer[1].endsWith("</textarea>"));
		// Strips "<textarea>" (10 characters) and "</textarea>" (11 characters) so the remaining
		// JSON can be checked like the other uploads.
		answer[1] = answer[1].substring(10, answer[1].length() - 11);
		assertStored(answer);
	}

	@Test
	public void invalidModelGetsTheValidationMessages() throws Exception {
		String[] answer = post("application/json", MODEL.replace("WAR", "EAR").getBytes(StandardCharsets.UTF_8));
		assertEquals("412", answer[0]);
		assertTrue(answer[1], answer[1].contains("EAR"));
	}
}
