/*
 * Stand-in for the zero web runtime's active content filter: validate answers a description of
 * the first active content found in the input (script elements, embedded objects and frames,
 * event handler attributes, script URLs), or null when there is none. The JSON processor checks
 * every string (names and values) of a JSON text, and the whole text when it is not JSON.
 */
package zero.acf;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.json.Json;

public class ACFProcessor {

	private static final Pattern ACTIVE = Pattern.compile(
			"<\\s*/?\\s*(script|iframe|frame|object|embed|applet|meta|link|base|form|svg)\\b"
			+ "|\\bon[a-z]+\\s*="
			+ "|(java|vb)script\\s*:"
			+ "|expression\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	private final boolean json;

	ACFProcessor(boolean json) {
		this.json = json;
	}

	public String validate(String input) throws ACFException {
		if (input == null) return null;
		if (json) {
			Object value;
			try {
				value = Json.decode(input);
			} catch (IOException e) {
				return check(input);
			}
			return walk(value);
		}
		return check(input);
	}

	private static String walk(Object v) {
		String found = null;
		if (v instanceof String) {
			found = check((String) v);
		} else if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				found = check(String.valueOf(e.getKey()));
				if (found == null) found = walk(e.getValue());
				if (found != null) break;
			}
		} else if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) {
				if ((found = walk(o)) != null) break;
			}
		}
		return found;
	}

	private static String check(String s) {
		Matcher m = ACTIVE.matcher(s);
		return m.find() ? m.group() : null;
	}
}
