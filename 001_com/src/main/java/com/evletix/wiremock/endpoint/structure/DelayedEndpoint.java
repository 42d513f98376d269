package com.evletix.wiremock.endpoint.structure;

/**
 * An interface to be implemented by endpoints that should provide
 * a fixed delay for any requests.
 *
 */
public interface DelayedEndpoint {

    /**
     * Get the fixed delay that this endpoint
     * should wait before returning a response.
     *
     * @return  The delay
     */
    int getDelay();
}
