/*
 * Stand-in for the zero web runtime's password obfuscation helper: "{xor}" followed by the
 * Base64 of the text's bytes each XOR-ed with '_'. decode reverses it; text without the prefix
 * is returned as it is.
 */
package zero.core.security.util;

import java.nio.charset.StandardCharsets;

public class XOREncoder {

	private static final String PREFIX = "{xor}";

	public static String encode(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) b[i] ^= '_';
		return PREFIX + Base64.encode(b);
	}

	public static String decode(String text) {
		if (text == null || !text.startsWith(PREFIX)) return text;
		byte[] b = Base64.decode(text.substring(PREFIX.length()));
		for (int i = 0; i < b.length; i++) b[i] ^= '_';
		return new String(b, StandardCharsets.UTF_8);
	}
}
