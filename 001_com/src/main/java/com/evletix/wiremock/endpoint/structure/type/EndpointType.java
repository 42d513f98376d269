package com.evletix.wiremock.endpoint.structure.type;

import com.github.tomakehurst.wiremock.client.MappingBuilder;
import com.github.tomakehurst.wiremock.client.UrlMatchingStrategy;
import com.github.tomakehurst.wiremock.client.WireMock;

/**
 * Each constant builds a WireMock stub for its own HTTP method. MappedEndpoint resolves constants
 * by exact name, so renaming one changes which configuration strings are accepted.
 */
public enum EndpointType {

    POST {
        @Override
        public MappingBuilder getMappingBuilder(UrlMatchingStrategy urlMatchingStrategy) {
            return WireMock.post(urlMatchingStrategy);
        }
    },
    GET {
        @Override
        public MappingBuilder getMappingBuilder(UrlMatchingStrategy urlMatchingStrategy) {
            return WireMock.get(urlMatchingStrategy);
        }
    },
    PUT {
        @Override
        public MappingBuilder getMappingBuilder(UrlMatchingStrategy urlMatchingStrategy) {
            return WireMock.put(urlMatchingStrategy);
        }
    };

    /**
     * Get the WireMock {@link com.github.tomakehurst.wiremock.client.MappingBuilder}
     * that will return {@code this} type of request.
     *
     * @param urlMatchingStrategy The {@link com.github.tomakehurst.wiremock.client.UrlMatchingStrategy}
     *                            according to which the {@link com.github.tomakehurst.wiremock.client.MappingBuilder}
     *                            configures which requests match the stub
     * @return a {@link com.github.tomakehurst.wiremock.client.MappingBuilder}
     */
    public abstract MappingBuilder getMappingBuilder(UrlMatchingStrategy urlMatchingStrategy);
}
