package com.evletix.wiremock.endpoint.structure;

import com.evletix.wiremock.endpoint.structure.type.EndpointType;
import com.evletix.wiremock.endpoint.structure.type.ResponseType;

import java.util.HashMap;

/**
 * An Endpoint instance will be responsible for creating a stub request and
 * returning a response.
 */
public interface Endpoint {

    /**
     * Get the type of the request
     *
     * @return  The EndpointType of the request
     */
    EndpointType getRequestType();

    /**
     * Get the url for the request.
     *
     * @return The endpoint request url
     */
    String getRequestUrl();

    /**
     * Get the body of the request.
     *
     * This will be matched against the request body.
     *
     * @return The body of the request
     */
    String getRequestBody();

    /**
     * The response type that should be used.
     *
     * This will dictate the headers used for the response.
     *
     * @return The ResponseType that should be used for this endpoint
     */
    ResponseType getResponseType();

    /**
     * The filename for the response.
     *
     * @return  The filename
     */
    String getResponseFile();

    /**
     * Get the extra response-headers, other than the default-headers
     * defined by the {@link #getResponseType()}
     *
     * @return  A map of headers, or null for no extra headers
     */
    HashMap<String, String> getExtraResponseHeaders();

}
