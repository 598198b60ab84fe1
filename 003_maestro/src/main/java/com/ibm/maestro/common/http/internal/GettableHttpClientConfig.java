/*
 * Wraps a Wink Apache HttpClient config and keeps the HttpClient it was built from, so that
 * RestClientx.close can reach that client's connection manager.
 */
package com.ibm.maestro.common.http.internal;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import org.apache.http.client.HttpClient;
import org.apache.wink.client.ApacheHttpClientConfig;

public class GettableHttpClientConfig extends ApacheHttpClientConfig
 {
  private HttpClient _client;
  static final long serialVersionUID = -4821608319836228116L;

  @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
  public GettableHttpClientConfig(HttpClient client) {
    super(client);
    this._client = client;
  }

  @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
  public HttpClient getHttpClient() {
    return this._client;
  }
}
