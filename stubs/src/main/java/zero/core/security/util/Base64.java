/*
 * Stand-in for the zero web runtime's Base64 helper, handed to java.util.Base64.
 */
package zero.core.security.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static void encode(byte[] data, OutputStream out) throws IOException {
		out.write(encode(data).getBytes(StandardCharsets.US_ASCII));
	}

	public static void decode(String data, OutputStream out) throws IOException {
		out.write(decode(data));
	}
}
