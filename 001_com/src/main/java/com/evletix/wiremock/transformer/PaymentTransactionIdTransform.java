/*
 * Copies the transaction id from the request into the stub response. transform finds the first
 * "transactionId" entry in the request body and in the response file. When both exist, it swaps
 * the response's entry text for the request's; otherwise the stub response is returned unchanged.
 */
package com.evletix.wiremock.transformer;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentTransactionIdTransform extends ResponseTransformer {

    @Override
    public ResponseDefinition transform(Request request, ResponseDefinition responseDefinition, FileSource fileSource) {
        //Use the request's transaction id in place of the one from the response file
        Pattern pattern = Pattern.compile("\"transactionId\"\\s*:\\s*\"([\\w-]+)\"");

        Matcher requestMatcher = pattern.matcher(request.getBodyAsString());
        // group() returns the whole match, meaning key, colon, spacing and quoted id, so the swap
        // replaces the entire entry text.
        String reqUuid = requestMatcher.find() ? requestMatcher.group() : "";

        String responseBody = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);
        Matcher responseMatcher = pattern.matcher(responseBody);
        String responseUuid = responseMatcher.find() ? responseMatcher.group() : "";

        // replace changes every occurrence of the response's entry text, and withBodyFile(null)
        // makes the rewritten body win over the file.
        if (!responseUuid.isEmpty() && !reqUuid.isEmpty()) {
            //UUID found, replace it in the response body
            return ResponseDefinitionBuilder.like(responseDefinition)
                    .but()
                    .withBody(responseBody.replace(responseUuid, reqUuid))
                    .withBodyFile(null)
                    .build();
        }

        //No UUID found, return default
        return responseDefinition;
    }

    @Override
    public boolean applyGlobally() {
        // Applied only to stubs that name this transformer.
        return false;
    }

    @Override
    public String name() {
        return "payment-transaction-id-transform";
    }
}
