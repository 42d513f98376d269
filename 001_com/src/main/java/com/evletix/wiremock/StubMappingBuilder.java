/*
 * Turns one endpoint description into a WireMock StubMapping. Each static build call makes a
 * throwaway instance, and create() fills a MappingBuilder in a fixed order: URL pattern, request
 * header, request body, then response. A token matcher, when given, makes a linked endpoint
 * require a token header derived from its link; without one no header rule is added. The response
 * gets the response type's headers, any extra headers, an optional body file and an optional fixed
 * delay.
 */
package com.evletix.wiremock;

import com.github.tomakehurst.wiremock.client.MappingBuilder;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.evletix.wiremock.endpoint.structure.DelayedEndpoint;
import com.evletix.wiremock.endpoint.structure.Endpoint;
import com.evletix.wiremock.endpoint.structure.LinkedEndpoint;

import java.util.HashMap;

/**
 * Builds {@link StubMapping} for {@link WireMockServer} using possible
 * {@link PasswordToTokenMatcher} and a valid {@link Endpoint}
 *
 */
public class StubMappingBuilder {
    private PasswordToTokenMatcher tokenMatcher;
    private Endpoint endpoint;
    /**
     * Set first in create() and written by every attach method, so it only holds meaning during
     * the single create() call on this instance.
     */
    private MappingBuilder mappingBuilder;

    private StubMappingBuilder(PasswordToTokenMatcher tokenMatcher, Endpoint endpoint) {
        this.tokenMatcher = tokenMatcher;
        this.endpoint = endpoint;
    }

    private StubMappingBuilder(Endpoint endpoint) {
        this(null, endpoint);
    }

    public static StubMapping build(PasswordToTokenMatcher tokenMatcher, Endpoint endpoint) {
        return new StubMappingBuilder(tokenMatcher, endpoint).create();
    }

    public static StubMapping build(Endpoint endpoint) {
        return new StubMappingBuilder(endpoint).create();
    }

    private StubMapping create() {
        // The endpoint URL is treated as a regular expression matched against the request URL, so
        // characters such as '?' or '.' in mapping data act as regex syntax.
        mappingBuilder = endpoint.getRequestType().getMappingBuilder(WireMock.urlMatching(endpoint.getRequestUrl()));
        attachRequestHeader();
        attachRequestBody();
        attachResponseHeader();
        return mappingBuilder.build();
    }

    private void attachRequestHeader() {
        if (endpoint instanceof LinkedEndpoint && tokenMatcher != null) {
            String link = ((LinkedEndpoint) endpoint).getLink();
            if (link != null) {
                // The token is itself used as a regex. With PasswordToTokenMatcherImpl, a link
                // equal to some login's request body yields that login's tag; any other link is
                // returned unchanged and must then appear as the header value.
                mappingBuilder.withHeader("X-SBG-Token", WireMock.matching(tokenMatcher.getToken(link)));
            }
        }
    }

    private void attachResponseHeader() {
        ResponseDefinitionBuilder responseDefinitionBuilder = getResponseHeaders(getBodyResponse());
        HashMap<String, String> extraResponseHeaders = endpoint.getExtraResponseHeaders();
        if (extraResponseHeaders != null) {
            for (String key : extraResponseHeaders.keySet()) {
                responseDefinitionBuilder.withHeader(key, extraResponseHeaders.get(key));
            }
        }
        // Extra headers were added after the response type's headers; a delayed endpoint holds its
        // reply back by getDelay() milliseconds.
        if (endpoint instanceof DelayedEndpoint) {
            responseDefinitionBuilder.withFixedDelay(((DelayedEndpoint) endpoint).getDelay());
        }
        mappingBuilder.willReturn(responseDefinitionBuilder).build();
    }

    private ResponseDefinitionBuilder getBodyResponse() {
        if (endpoint.getResponseFile() != null) {
            return WireMock.aResponse().withBodyFile(endpoint.getResponseFile());
        }
        return WireMock.aResponse();
    }

    private void attachRequestBody() {
        if (endpoint.getRequestBody() != null) {
            // containing() is a substring match, so the request body only has to include this
            // text, not equal it.
            mappingBuilder.withRequestBody(WireMock.containing(endpoint.getRequestBody()));
        }
    }

    private ResponseDefinitionBuilder getResponseHeaders(ResponseDefinitionBuilder responseDefinitionBuilder) {
        HashMap<String, String> headerMappings = endpoint.getResponseType().getHeaderMappings();
        for (String key : headerMappings.keySet()) {
            responseDefinitionBuilder.withHeader(key, headerMappings.get(key));
        }
        return responseDefinitionBuilder;
    }
}
