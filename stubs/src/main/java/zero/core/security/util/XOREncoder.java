/*
 * Stand-in for the zero web runtime's password encoder. This build keeps the passwords in its
 * settings and documents in plain text, so decode hands the value back as it is.
 */
package zero.core.security.util;

public class XOREncoder {

	public static String decode(String value) {
		return value;
	}
}
