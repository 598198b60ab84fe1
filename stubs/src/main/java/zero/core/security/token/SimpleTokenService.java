/*
 * Stand-in for the zero web runtime's token service: a signed-in user carries a cookie (name
 * from /config/security/token/simple#cookieName) holding the user name, the expiry time and an
 * HMAC of both under a key made at start. onValidateToken sets /request/subject/remoteUser from
 * a valid cookie; onAttachToken issues the cookie for the current remote user; onInvalidateToken
 * clears it.
 */
package zero.core.security.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.util.Base64;

public class SimpleTokenService {

	private static final byte[] KEY = new byte[32];

	static {
		new SecureRandom().nextBytes(KEY);
	}

	private static String cookieName() {
		return (String) GlobalContext.zget("/config/security/token/simple#cookieName", "zsimpletoken");
	}

	public void onAttachToken() {
		String user = (String) GlobalContext.zget("/request/subject/remoteUser");
		if (user == null) return;
		long timeout = ((Number) GlobalContext.zget("/config/userZone/idleTimeout", 7200L)).longValue();
		String data = Base64.encode(user.getBytes(StandardCharsets.UTF_8)) + ":" + (System.currentTimeMillis() + timeout * 1000);
		Cookie cookie = new Cookie(cookieName(), data + ":" + sign(data));
		cookie.setPath("/");
		GlobalContext.zpost("/request/cookies/out", cookie);
	}

	@SuppressWarnings("unchecked")
	public void onValidateToken() {
		List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + cookieName());
		if (cookies == null || cookies.isEmpty()) return;
		String[] parts = cookies.get(0).getValue().split(":");
		if (parts.length != 3) return;
		String data = parts[0] + ":" + parts[1];
		if (!MessageDigest.isEqual(sign(data).getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII))) return;
		if (Long.parseLong(parts[1]) < System.currentTimeMillis()) return;
		GlobalContext.zput("/request/subject/remoteUser", new String(Base64.decode(parts[0]), StandardCharsets.UTF_8));
	}

	public void onInvalidateToken() {
		Cookie cookie = new Cookie(cookieName(), "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		GlobalContext.zpost("/request/cookies/out", cookie);
		GlobalContext.zput("/request/subject/remoteUser", null);
	}

	private static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
			return Base64.encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))).replace('=', '_');
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
