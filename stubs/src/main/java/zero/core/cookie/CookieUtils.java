/*
 * Stand-in for the zero web runtime's cookie helper: writes a cookie as a Cookie request header
 * value (name=value) or, when not for a request, as a Set-Cookie value with its attributes.
 */
package zero.core.cookie;

public class CookieUtils {

	public static String toString(Cookie cookie, boolean requestHeader) {
		StringBuilder sb = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
		if (!requestHeader) {
			if (cookie.getPath() != null) sb.append("; Path=").append(cookie.getPath());
			if (cookie.getMaxAge() >= 0) sb.append("; Max-Age=").append(cookie.getMaxAge());
			if (cookie.getSecure()) sb.append("; Secure");
			sb.append("; HttpOnly");
		}
		return sb.toString();
	}
}
