/*
 * Stand-in for the zero web runtime's JSON codec. Reading is handed to Jackson (objects become
 * LinkedHashMap, arrays ArrayList, integers Long, decimals Double). Writing walks maps,
 * collections, arrays, strings, numbers, booleans and null; a type named under
 * /config/json/converters (type name -> Converter class name) is written by its converter, and
 * any other object as a map of its bean properties.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zero.core.context.GlobalContext;
import zero.json.converters.Converter;

public class Json {

	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	public static Object decode(String text) throws IOException {
		return MAPPER.readValue(text, Object.class);
	}

	public static Object decode(InputStream in) throws IOException {
		return MAPPER.readValue(in, Object.class);
	}

	public static Object decode(Reader in) throws IOException {
		return MAPPER.readValue(in, Object.class);
	}

	public static String encode(Object value) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		return encode(value, false);
	}

	public static String encode(Object value, boolean pretty) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		StringWriter w = new StringWriter();
		encode(value, w, pretty);
		return w.toString();
	}

	public static void encode(Object value, OutputStream out) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		encode(value, out, false);
	}

	public static void encode(Object value, OutputStream out, boolean pretty) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		Writer w = new java.io.OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8);
		encode(value, w, pretty);
		w.flush();
	}

	public static void encode(Object value, Writer out) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		encode(value, out, false);
	}

	public static void encode(Object value, Writer out, boolean pretty) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException {
		Serializer s = new Serializer(MAPPER.getFactory().createGenerator(out), pretty);
		s.writeObject(value);
		s.flush();
	}

	/** The converter configured for the type of value (or one of its supertypes), or null. */
	static Converter converterFor(Object value) {
		Map<?, ?> converters = (Map<?, ?>) GlobalContext.zget("/config/json/converters", null);
		if (converters == null) return null;
		for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
			Object name = converters.get(c.getName());
			if (name != null) {
				try {
					return (Converter) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	static Map<String, Object> beanProperties(Object bean) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
			if (pd.getReadMethod() != null) map.put(pd.getName(), pd.getReadMethod().invoke(bean));
		}
		return map;
	}
}
