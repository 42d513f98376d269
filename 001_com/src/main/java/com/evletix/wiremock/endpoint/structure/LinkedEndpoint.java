package com.evletix.wiremock.endpoint.structure;

/**
 * An interface to be implemented by endpoints that will also need to update
 * a different endpoint.
 *
 */
public interface LinkedEndpoint {

    /**
     * Return the tag which will identify the endpoint to be linked.
     * This should match the tag returned by the linked Endpoint's
     * {@link com.evletix.wiremock.endpoint.structure.TaggedEndpoint#getTag()}
     * method.
     *
     * @return The tag.
     */
    String getLink();

}
