/*
 * Stand-in for the zero web runtime's JSON converter contract: writes one object through the
 * serializer, and turns decoded JSON back into an object.
 */
package zero.json.converters;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;

public interface Converter {

	void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer)
			throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException;

	Object toObject(Object json);
}
