package com.evletix.wiremock.endpoint.structure;

/**
 * An interface to be implemented by endpoints that have a requirement
 * to be uniquely identified.
 *
 */
public interface TaggedEndpoint {

    /**
     * Return the tag which will identify the endpoint.
     *
     * @return The tag.
     */
    String getTag();

}
