/*
 * Entity provider for the JAX-RS runtime (Apache Wink, server and client) that reads and writes
 * the JSON4J stand-in's JSONObject and JSONArray. Listed in META-INF/wink-application, which Wink
 * loads on both sides.
 */
package com.ibm.json.java.jaxrs;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes({ MediaType.APPLICATION_JSON, "text/json", MediaType.WILDCARD })
@Produces({ MediaType.APPLICATION_JSON, "text/json", MediaType.WILDCARD })
public class JSON4JProvider implements MessageBodyReader<JSONArtifact>, MessageBodyWriter<JSONArtifact> {

	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	public JSONArtifact readFrom(Class<JSONArtifact> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
		if (OrderedJSONObject.class.isAssignableFrom(type))
			return OrderedJSONObject.parse(entityStream);
		if (JSONObject.class.isAssignableFrom(type))
			return JSONObject.parse(entityStream);
		if (JSONArray.class.isAssignableFrom(type))
			return JSONArray.parse(entityStream);
		return JSON.parse(entityStream);
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONArtifact.class.isAssignableFrom(type);
	}

	public long getSize(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	public void writeTo(JSONArtifact t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		t.serialize(entityStream);
	}
}
