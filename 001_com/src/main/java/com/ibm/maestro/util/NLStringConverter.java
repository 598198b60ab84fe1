package com.ibm.maestro.util;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;
import zero.json.converters.Converter;

/**
 * One-way JSON converter that writes an object as its toString text, which for an NLString is the
 * message localized for the current request.
 */
public class NLStringConverter implements Converter {

  @Override
  public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer)
      throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
      InvocationTargetException, IOException {
    serializer.writeString(obj.toString());
  }

  @Override
  public Object toObject(Object arg0) {
    // Deserialization is not supported, so this converter only works for output.
    throw new UnsupportedOperationException();
  }

}
