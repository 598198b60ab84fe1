/*
 * Stand-in for the zero web runtime's JSON writer that converters write through.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;

import zero.json.converters.Converter;

public class Serializer {

	private final JsonGenerator gen;
	private final Map<Object, String> refMap = new IdentityHashMap<Object, String>();

	Serializer(JsonGenerator gen, boolean pretty) {
		this.gen = gen;
		if (pretty) gen.useDefaultPrettyPrinter();
	}

	public void writeString(String s) throws IOException {
		if (s == null) gen.writeNull(); else gen.writeString(s);
	}

	public void writeObject(Object v) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		if (v == null) {
			gen.writeNull();
		} else if (v instanceof String || v instanceof Character || v instanceof Enum) {
			gen.writeString(v.toString());
		} else if (v instanceof Boolean) {
			gen.writeBoolean((Boolean) v);
		} else if (v instanceof Number) {
			gen.writeNumber(v.toString());
		} else if (v instanceof Map) {
			gen.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				gen.writeFieldName(String.valueOf(e.getKey()));
				writeObject(e.getValue());
			}
			gen.writeEndObject();
		} else if (v instanceof Collection) {
			gen.writeStartArray();
			for (Object o : (Collection<?>) v) writeObject(o);
			gen.writeEndArray();
		} else if (v.getClass().isArray()) {
			gen.writeStartArray();
			for (int i = 0; i < Array.getLength(v); i++) writeObject(Array.get(v, i));
			gen.writeEndArray();
		} else {
			Converter c = Json.converterFor(v);
			if (c != null) c.write(v, refMap, null, this);
			else writeObject(Json.beanProperties(v));
		}
	}

	void flush() throws IOException {
		gen.flush();
	}
}
