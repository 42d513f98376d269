/*
 * Declares a read-only view of an incoming HTTP request: URL, method, headers, query parameters,
 * body as bytes or text, and a browser proxy flag.
 */
package com.github.tomakehurst.wiremock.http;

import java.util.Set;

public interface Request {
    
    String getUrl();

    String getAbsoluteUrl();

    RequestMethod getMethod();

    String getHeader(String key);

    HttpHeader header(String key);

    ContentTypeHeader contentTypeHeader();

    HttpHeaders getHeaders();

    boolean containsHeader(String key);

    Set<String> getAllHeaderKeys();

    QueryParameter queryParameter(String key);

    byte[] getBody();

    String getBodyAsString();

    boolean isBrowserProxyRequest();
}
