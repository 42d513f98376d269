/*
 * Lists the response types an endpoint can answer with and, for each one, the fixed set of HTTP
 * headers its stub response carries. Each constant builds a new map on every call, so a caller may
 * change the returned map without affecting later calls. All three sets hold the same twelve
 * header names. They differ in x-sbg-response-type, and ERROR also differs in x-sbg-response-code.
 */
package com.evletix.wiremock.endpoint.structure.type;

import java.util.HashMap;

public enum ResponseType {

    /**
     * Every value here is a fixed string, so each stub answer carries the same Date and
     * Last-Modified values whenever it is served.
     */
    SUCCESS {
        @Override
        public HashMap<String, String> getHeaderMappings() {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("X-Powered-By", "Servlet/3.0");
            hashMap.put("Date", "Mon, 30 Mar 2015 09:14:22 GMT");
            hashMap.put("x-sbg-response-type", "SUCCESS");
            hashMap.put("X-Global-Transaction-ID", "52455169");
            hashMap.put("Last-Modified", "Mon, 30 Mar 2015 09:14:23 GMT");
            hashMap.put("x-sbg-messageTraceId", "36d9fe97-0411-44f8-8efa-f0dd32dbe625");
            hashMap.put("x-sbg-response-code", "0000");
            hashMap.put("X-Backside-Transport", "OK OK,OK OK");
            hashMap.put("Cache-Control", "private, no-transform, must-revalidate");
            hashMap.put("Content-Type", "application/json");
            hashMap.put("Connection", "keep-alive");
            hashMap.put("Transfer-Encoding", "chunked");
            return hashMap;
        }
    },
    /**
     * Same headers as SUCCESS, including the response code, except that x-sbg-response-type names
     * STEPUP.
     */
    STEPUP {
        @Override
        public HashMap<String, String> getHeaderMappings() {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("X-Powered-By", "Servlet/3.0");
            hashMap.put("Date", "Mon, 30 Mar 2015 09:14:22 GMT");
            hashMap.put("x-sbg-response-type", "STEPUP");
            hashMap.put("X-Global-Transaction-ID", "52455169");
            hashMap.put("Last-Modified", "Mon, 30 Mar 2015 09:14:23 GMT");
            hashMap.put("x-sbg-messageTraceId", "36d9fe97-0411-44f8-8efa-f0dd32dbe625");
            hashMap.put("x-sbg-response-code", "0000");
            hashMap.put("X-Backside-Transport", "OK OK,OK OK");
            hashMap.put("Cache-Control", "private, no-transform, must-revalidate");
            hashMap.put("Content-Type", "application/json");
            hashMap.put("Connection", "keep-alive");
            hashMap.put("Transfer-Encoding", "chunked");
            return hashMap;
        }
    },
    /**
     * Differs from SUCCESS in both x-sbg-response-type and x-sbg-response-code.
     */
    ERROR {
        @Override
        public HashMap<String, String> getHeaderMappings() {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("X-Powered-By", "Servlet/3.0");
            hashMap.put("Date", "Mon, 30 Mar 2015 09:14:22 GMT");
            hashMap.put("x-sbg-response-type", "ERROR");
            hashMap.put("X-Global-Transaction-ID", "52455169");
            hashMap.put("Last-Modified", "Mon, 30 Mar 2015 09:14:23 GMT");
            hashMap.put("x-sbg-messageTraceId", "36d9fe97-0411-44f8-8efa-f0dd32dbe625");
            hashMap.put("x-sbg-response-code", "9999");
            hashMap.put("X-Backside-Transport", "OK OK,OK OK");
            hashMap.put("Cache-Control", "private, no-transform, must-revalidate");
            hashMap.put("Content-Type", "application/json");
            hashMap.put("Connection", "keep-alive");
            hashMap.put("Transfer-Encoding", "chunked");
            return hashMap;
        }
    };

    /**
     * Each call returns a fresh HashMap whose x-sbg-response-type value is the constant's own
     * name.
     */
    public abstract HashMap<String, String> getHeaderMappings();
}
