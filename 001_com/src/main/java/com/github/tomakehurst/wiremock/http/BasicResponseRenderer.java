/*
 * Builds a response from a definition's status, headers and body and adds an
 * Access-Control-Allow-Origin "*" header. A definition without headers starts from an empty set,
 * so the header is still added.
 */
package com.github.tomakehurst.wiremock.http;

import com.google.common.base.Optional;

public class BasicResponseRenderer implements ResponseRenderer {

    @Override
    public Response render(ResponseDefinition responseDefinition) {
        HttpHeader corsHeader = new HttpHeader("Access-Control-Allow-Origin", "*");
        HttpHeaders httpHeaders = Optional.fromNullable(responseDefinition.getHeaders()).or(new HttpHeaders()).plus(corsHeader);
        return Response.response()
                .status(responseDefinition.getStatus())
                .headers(httpHeaders)
                .body(responseDefinition.getBody())
                .build();
    }
}
