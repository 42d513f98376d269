/*
 * Copies the request's transactionId into the stub's body file so the response echoes the caller's
 * id. The same pattern is applied to both sides, and the whole matched "transactionId": "..." text
 * is swapped, not just the id, so the request's spacing around the colon carries over. If either
 * side has no match, the stub's response is returned untouched.
 */
package com.evletix.wiremock;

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

            Pattern pattern = Pattern.compile("\"transactionId\"\\s*:\\s*\"([\\w-]+)\"");
            Matcher requestMatcher = pattern.matcher(request.getBodyAsString());
            // group() is the full match. With no match, the empty string turns off the swap below.
            String reqUuid = requestMatcher.find() ? requestMatcher.group() : "";

            String responseBody = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);
            Matcher responseMatcher = pattern.matcher(responseBody);
            String responseUuid = responseMatcher.find() ? responseMatcher.group() : "";

            // replace swaps every occurrence of the response's matched text, not only the first.
            if (!responseUuid.isEmpty() && !reqUuid.isEmpty()) {
                return ResponseDefinitionBuilder
                        .like(responseDefinition)
                        .but()
                        .withBody(responseBody.replace(responseUuid, reqUuid))
                        .withBodyFile(null)
                        .build();
            }

        //Return default response
        return  responseDefinition;
    }

    @Override
    public boolean applyGlobally() {
        return false;
    }

    @Override
    public String name() {
        return "payment-transaction-id-transform";
    }
}
