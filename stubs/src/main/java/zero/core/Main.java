/*
 * Stand-in for the zero web runtime's server: loads the application's settings and handler table
 * (the class path resource config/zero.config, then each file named on the command line, later
 * ones overriding), and serves HTTP with Jetty on /config/http/host and /config/http/port.
 * Each request fills the request zone (a multipart/form-data body's fields and files too), runs the event engine's dispatch and writes the status,
 * headers, cookies and body back; the headers go out (after the sendingHeaders event) when the
 * body is first written. A POST or GET to /config/security/loginPath signs in through the user
 * service class named by /config/security/userservice/class. The stop event is fired at exit.
 *
 * Settings file lines: "<uri> = <JSON value>" sets a value, "<uri> += <JSON array>" appends to
 * a list; a value may go on over the following lines; lines starting with "#" are comments.
 */
package zero.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.events.EventEngine;
import zero.core.security.GroupImpl;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;

public class Main {

	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	public static void main(String[] args) throws Exception {
		loadConfig(Main.class.getClassLoader().getResourceAsStream("config/zero.config"));
		for (String a : args) loadConfig(new FileInputStream(a));
		final Server server = start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				EventEngine.fire("stop", null);
			}
		});
		server.join();
	}

	/** Starts the HTTP front on the configured address (port 0: any free port). */
	public static Server start() throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost((String) GlobalContext.zget("/config/http/host", "127.0.0.1"));
		connector.setPort(((Number) GlobalContext.zget("/config/http/port", 8080L)).intValue());
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
				base.setHandled(true);
				try {
					serve(req, resp);
				} catch (IOException e) {
					throw e;
				} catch (Throwable t) {
					java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.WARNING, req.getRequestURI(), t);
					resp.sendError(500);
				}
			}
		});
		server.start();
		return server;
	}

	/** Applies a settings file to the config zone. */
	@SuppressWarnings("unchecked")
	public static void loadConfig(InputStream in) throws IOException {
		if (in == null) return;
		StringBuilder text = new StringBuilder();
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			char[] buf = new char[4096];
			for (int n; (n = r.read(buf)) > 0;) text.append(buf, 0, n);
		}
		List<String> statements = new ArrayList<String>();
		for (String line : text.toString().split("\r?\n")) {
			if (line.trim().startsWith("#") || line.trim().isEmpty()) continue;
			// Only a line that begins with "/" starts a setting here; any other line is glued onto
			// the previous setting. Unlike the zero runtime's own config files, this stub has no
			// @include directives and no ${...} substitution, so such a line becomes part of the
			// value before it.
			if (line.startsWith("/")) statements.add(line);
			else if (!statements.isEmpty()) statements.set(statements.size() - 1, statements.get(statements.size() - 1) + "\n" + line);
		}
		for (String s : statements) {
			boolean append = s.matches("(?s)[^=\\s]+\\s*\\+=.*");
			int eq = s.indexOf(append ? "+=" : "=");
			String uri = s.substring(0, eq).trim();
			Object value = MAPPER.readValue(s.substring(eq + (append ? 2 : 1)).trim(), Object.class);
			if (append) {
				List<Object> list = new ArrayList<Object>((List<Object>) GlobalContext.zget(uri, Collections.emptyList()));
				list.addAll((List<Object>) value);
				value = list;
			}
			GlobalContext.zput(uri, value);
		}
	}

	private static String sessionCookie() {
		return (String) GlobalContext.zget("/config/userZone/cookieName", "zsessionid");
	}

	static void serve(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		Map<String, Object> cookies = new HashMap<String, Object>();
		String sessionId = null;
		if (req.getCookies() != null) {
			for (javax.servlet.http.Cookie c : req.getCookies()) {
				@SuppressWarnings("unchecked")
				List<Cookie> list = (List<Cookie>) cookies.get(c.getName());
				if (list == null) cookies.put(c.getName(), list = new ArrayList<Cookie>());
				list.add(new Cookie(c.getName(), c.getValue()));
				if (c.getName().equals(sessionCookie())) sessionId = c.getValue();
			}
		}
		GlobalContext.beginRequest(sessionId);
		final String inSession = GlobalContext.getSessionId();
		GlobalContext.zput("/request/method", req.getMethod());
		GlobalContext.zput("/request/uri", req.getRequestURI());
		GlobalContext.zput("/request/path", req.getPathInfo());
		GlobalContext.zput("/request/queryString", req.getQueryString());
		GlobalContext.zput("/request/remoteAddress", req.getRemoteAddr());
		GlobalContext.zput("/request/remotePort", req.getRemotePort());
		GlobalContext.zput("/request/serverName", req.getServerName());
		GlobalContext.zput("/request/serverPort", req.getServerPort());
		// the runtime's default status, which a handler that writes its answer without one keeps
		GlobalContext.zput("/request/status", 200);
		List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
		for (Object o : Collections.list(req.getLocales())) {
			Map<String, String> locale = new HashMap<String, String>();
			locale.put("language", ((java.util.Locale) o).getLanguage());
			if (!((java.util.Locale) o).getCountry().isEmpty()) locale.put("country", ((java.util.Locale) o).getCountry());
			locales.add(locale);
		}
		GlobalContext.zput("/request/locales", locales);
		GlobalContext.zput("/request/cookies/in", cookies);
		for (String name : Collections.list((java.util.Enumeration<String>) req.getHeaderNames())) {
			GlobalContext.zput("/request/headers/in/" + name, req.getHeader(name));
		}
		for (Object name : req.getParameterMap().keySet()) {
			GlobalContext.zput("/request/params/" + name, req.getParameter((String) name));
		}
		// the body is read before the handlers run, so the stream's available() tells its size
		byte[] body = req.getInputStream().readAllBytes();
		GlobalContext.zput("/request/input", new java.io.ByteArrayInputStream(body));
		String type = req.getContentType();
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
		OutputStream out = new OutputStream() {
			private OutputStream target;

			private OutputStream target() throws IOException {
				if (target == null) target = commit(resp, inSession);
				return target;
			}

			@Override
			public void write(int b) throws IOException {
				target().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				target().write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				if (target != null) target.flush();
			}

			@Override
			public void close() throws IOException {
				target().close();
			}
		};
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		GlobalContext.zput("/request/outputStream", out);
		GlobalContext.zput("/request/writer", writer);
		String loginPath = (String) GlobalContext.zget("/config/security/loginPath", "/login");
		if (loginPath.equals(GlobalContext.zget("/request/path"))) login(writer);
		else EventEngine.dispatchRequest();
		writer.close();
	}

	/**
	 * Form fields of a multipart body go to /request/params; each uploaded file is written to a
	 * temporary file and listed under /request/files/<field> as {"path", "filename"}.
	 */
	@SuppressWarnings("unchecked")
	private static void multipart(byte[] body, String boundary) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		Map<String, Object> files = new HashMap<String, Object>();
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0 || !part.endsWith("\r\n")) continue;
			String headers = part.substring(0, end);
			String content = part.substring(end + 4, part.length() - 2);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			if (!file.find()) {
				GlobalContext.zput("/request/params/" + name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				continue;
			}
			File f = File.createTempFile("upload", null);
			f.deleteOnExit();
			java.nio.file.Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
			Map<String, String> entry = new HashMap<String, String>();
			entry.put("path", f.getPath());
			entry.put("filename", file.group(1));
			Map<String, String>[] old = (Map<String, String>[]) files.get(name.group(1));
			Map<String, String>[] list = new Map[old == null ? 1 : old.length + 1];
			if (old != null) System.arraycopy(old, 0, list, 0, old.length);
			list[list.length - 1] = entry;
			files.put(name.group(1), list);
		}
		GlobalContext.zput("/request/files", files);
	}

	/** Signs the request's user in with the configured user service. */
	private static void login(PrintWriter writer) {
		Map<String, Object> event = new HashMap<String, Object>(GlobalContext.requestEntries("params/"));
		Map<String, Object> old = GlobalContext.swapEvent(event);
		try {
			UserService service = (UserService) Class.forName((String) GlobalContext.zget("/config/security/userservice/class"))
					.getDeclaredConstructor().newInstance();
			Set<Principal> principals = service.login((String) event.get("username"), (String) event.get("password"));
			String user = null;
			for (Principal p : principals) {
				if (!(p instanceof GroupImpl)) user = p.getName();
			}
			GlobalContext.zput("/request/subject/remoteUser", user);
			GlobalContext.zput("/user/session#username", user);
			GlobalContext.swapEvent(old);
			EventEngine.fire("attachToken", null);
			GlobalContext.zput("/request/status", 200);
			GlobalContext.zput("/request/headers/out/Content-Type", "text/plain; charset=UTF-8");
			writer.print(user);
		} catch (UserServiceException e) {
			GlobalContext.zput("/request/status", 401);
			GlobalContext.zput("/request/headers/out/Content-Type", "text/plain; charset=UTF-8");
			writer.print(e.getMessage());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			GlobalContext.swapEvent(old);
		}
	}

	/** Fires sendingHeaders and writes status, headers and cookies; answers the body stream. */
	private static OutputStream commit(HttpServletResponse resp, String inSession) throws IOException {
		EventEngine.fire("sendingHeaders", null);
		Object status = GlobalContext.zget("/request/status", 200);
		resp.setStatus(((Number) status).intValue());
		for (Map.Entry<String, Object> h : GlobalContext.requestEntries("headers/out/").entrySet()) {
			if (h.getValue() instanceof List) {
				for (Object v : (List<?>) h.getValue()) resp.addHeader(h.getKey(), String.valueOf(v));
			} else {
				resp.setHeader(h.getKey(), String.valueOf(h.getValue()));
			}
		}
		List<?> outCookies = (List<?>) GlobalContext.zget("/request/cookies/out", Collections.emptyList());
		for (Object c : outCookies) resp.addHeader("Set-Cookie", CookieUtils.toString((Cookie) c, false));
		String session = GlobalContext.getSessionId();
		if (session != null && !session.equals(inSession)) {
			Cookie c = new Cookie(sessionCookie(), session);
			c.setPath("/");
			resp.addHeader("Set-Cookie", CookieUtils.toString(c, false));
		}
		String accept = (String) GlobalContext.zget("/request/headers/in/Accept-Encoding", "");
		if (GlobalContext.zget("/request/headers/out/Content-Encoding") == null && accept.contains("gzip")
				&& Boolean.TRUE.equals(GlobalContext.zget("/config/compressResponse"))) {
			resp.setHeader("Content-Encoding", "gzip");
			resp.setHeader("Content-Length", null);
			return new GZIPOutputStream(resp.getOutputStream());
		}
		return resp.getOutputStream();
	}
}
