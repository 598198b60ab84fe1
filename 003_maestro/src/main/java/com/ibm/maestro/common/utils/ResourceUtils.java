package com.ibm.maestro.common.utils;

import com.ibm.json.java.JSONObject;

import javax.ws.rs.core.Response;

public class ResourceUtils {

  static final long serialVersionUID = -7726038800078421541L;

  public ResourceUtils() {
  }

  /**
   * Create a response with a 403 status and a JSON message naming the service
   * 
   * @param caller name of the service shown in the message
   * @return JAX RS Response
   */
  public static Response create403Response(String caller) {
    Response.ResponseBuilder rb = Response.status(403).entity(ResourceUtils.toJSON("Service " + caller + " is forbidden."));
    return rb.build();
  }

  /**
   * Create a response with a 503 status and a JSON message naming the service
   * 
   * @param caller name of the service shown in the message
   * @return JAX RS Response
   */
  public static Response create503Response(String caller) {
    // Retry-After is given in seconds, so clients are told to wait 5 seconds before retrying.
    Response.ResponseBuilder rb = Response.status(503).header("Retry-After", "5").entity(ResourceUtils.toJSON("Service " + caller + " is not available."));
    return rb.build();
  }

  /**
   * Builds {"message": ...} and adds "cause" from the direct cause only. Deeper causes in the
   * chain are left out.
   */
  public static JSONObject toJSON(Throwable e) {
    JSONObject msg = new JSONObject();
    msg.put("message", e.getMessage());
    Throwable rootCause = e.getCause();
    if (rootCause != null) {
      msg.put("cause", e.getCause().getMessage());
    }
    return msg;
  }

  public static JSONObject toJSON(String msg) {

    JSONObject obj = new JSONObject();
    obj.put("message", msg);
    return obj;
  }

}
