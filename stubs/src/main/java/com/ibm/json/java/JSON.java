/*
 * Stand-in for the JSON4J library (com.ibm.json.java), written from the callers in this
 * repository. Parsing and writing are handed to Jackson: integers come back as Long, other
 * numbers as Double, objects as JSONObject (OrderedJSONObject when order is asked for) and
 * arrays as JSONArray.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class JSON {

	private static final JsonFactory FACTORY = new JsonFactory();

	public static JSONArtifact parse(String str) throws IOException {
		return parse(new StringReader(str), false);
	}

	public static JSONArtifact parse(String str, boolean order) throws IOException {
		return parse(new StringReader(str), order);
	}

	public static JSONArtifact parse(InputStream is) throws IOException {
		return parse(is, false);
	}

	public static JSONArtifact parse(InputStream is, boolean order) throws IOException {
		return parse(new java.io.InputStreamReader(is, StandardCharsets.UTF_8), order);
	}

	public static JSONArtifact parse(Reader reader) throws IOException {
		return parse(reader, false);
	}

	public static JSONArtifact parse(Reader reader, boolean order) throws IOException {
		Object value = read(reader, order);
		if (value instanceof JSONArtifact) {
			return (JSONArtifact) value;
		}
		throw new IOException("JSON text is not an object or an array");
	}

	/** Reads one JSON value of any kind from the reader. */
	static Object read(Reader reader, boolean order) throws IOException {
		try (JsonParser parser = FACTORY.createParser(reader)) {
			JsonToken token = parser.nextToken();
			if (token == null) {
				throw new IOException("Empty JSON text");
			}
			return value(parser, token, order);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			throw new IOException(e.getOriginalMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object value(JsonParser parser, JsonToken token, boolean order) throws IOException {
		switch (token) {
		case START_OBJECT:
			JSONObject obj = order ? new OrderedJSONObject() : new JSONObject();
			while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				obj.put(name, value(parser, parser.nextToken(), order));
			}
			return obj;
		case START_ARRAY:
			JSONArray arr = new JSONArray();
			while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
				arr.add(value(parser, token, order));
			}
			return arr;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			return parser.getLongValue();
		case VALUE_NUMBER_FLOAT:
			return parser.getDoubleValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		default:
			throw new IOException("Unexpected JSON token " + token);
		}
	}

	static String write(Object value, boolean verbose) throws IOException {
		StringWriter writer = new StringWriter();
		write(value, writer, verbose);
		return writer.toString();
	}

	static void write(Object value, OutputStream os, boolean verbose) throws IOException {
		Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		write(value, writer, verbose);
		writer.flush();
	}

	static void write(Object value, Writer writer, boolean verbose) throws IOException {
		JsonGenerator gen = FACTORY.createGenerator(writer);
		gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		if (verbose) {
			gen.useDefaultPrettyPrinter();
		}
		writeValue(gen, value);
		gen.flush();
	}

	private static void writeValue(JsonGenerator gen, Object value) throws IOException {
		if (value == null) {
			gen.writeNull();
		} else if (value instanceof Map) {
			gen.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				gen.writeFieldName(String.valueOf(e.getKey()));
				writeValue(gen, e.getValue());
			}
			gen.writeEndObject();
		} else if (value instanceof Collection) {
			gen.writeStartArray();
			for (Object o : (Collection<?>) value) {
				writeValue(gen, o);
			}
			gen.writeEndArray();
		} else if (value instanceof Object[]) {
			gen.writeStartArray();
			for (Object o : (Object[]) value) {
				writeValue(gen, o);
			}
			gen.writeEndArray();
		} else if (value instanceof Boolean) {
			gen.writeBoolean((Boolean) value);
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
				|| value instanceof java.util.concurrent.atomic.AtomicLong || value instanceof java.util.concurrent.atomic.AtomicInteger) {
			gen.writeNumber(((Number) value).longValue());
		} else if (value instanceof BigInteger) {
			gen.writeNumber((BigInteger) value);
		} else if (value instanceof BigDecimal) {
			gen.writeNumber((BigDecimal) value);
		} else if (value instanceof Number) {
			gen.writeNumber(((Number) value).doubleValue());
		} else {
			// Any other type is written as its toString() text in this stub; the JSON4J JSONObject
			// and JSONArray never hold such values, because their put and add throw
			// IllegalArgumentException for a value that is not a JSON type.
			gen.writeString(value.toString());
		}
	}
}
