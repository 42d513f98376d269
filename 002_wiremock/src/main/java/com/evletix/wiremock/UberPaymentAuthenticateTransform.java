/*
 * Turns an authenticate request into an error-generation token when its digitalId password starts
 * with MultiPayKnown. The text after that prefix sets how many failures to request. The response
 * then gains an x-sbg-token header made of TOKEN_UBER_PAYMENT_KNOWN_ERROR followed by that count,
 * and UberPaymentIdTransform reads this value from its request header to decide how many results
 * fail. Any other password leaves the stub response unchanged.
 */
package com.evletix.wiremock;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UberPaymentAuthenticateTransform extends ResponseTransformer {

    private static final String DIGITAL_ID_OBJECT = "digitalId";

    private static final String HEADER_X_SBG_TOKEN = "x-sbg-token";

    private static final int MAX_ERROR_COUNT = 10;

    private static final int MIN_ERROR_COUNT = 1;

    private static final String PASSWORD_FIELD = "password";

    private static final String KNOWN_ERROR_PASSWORD_ROOT = "MultiPayKnown";

    @Override
    public ResponseDefinition transform(Request request, ResponseDefinition responseDefinition,
                                        FileSource fileSource) {

        JsonParser parser = new JsonParser();

        // The body must be a JSON object holding digitalId.password as a string; otherwise an
        // exception is thrown here or in the chain below.
        JsonObject root = parser.parse(request.getBodyAsString()).getAsJsonObject();

        String passwordString = root.get(DIGITAL_ID_OBJECT)
                .getAsJsonObject()
                .getAsJsonPrimitive(PASSWORD_FIELD)
                .getAsString();

        //Determine if intended for use with error generation
        if (passwordString.startsWith(KNOWN_ERROR_PASSWORD_ROOT)) {

            String end = passwordString.replace(KNOWN_ERROR_PASSWORD_ROOT, "");

            int numErrors;
            try {
                // The count is clamped to 1..10. MultiPayKnown3 gives 3, MultiPayKnown0 gives 1,
                // MultiPayKnown25 gives 10, and a non-numeric tail such as MultiPayKnownAbc falls
                // back to 2.
                numErrors = Math.min(Math.max(Integer.parseInt(end), MIN_ERROR_COUNT), MAX_ERROR_COUNT);
            } catch (NumberFormatException ignored) {
                numErrors = 2;
            }

            return ResponseDefinitionBuilder
                    .like(responseDefinition)
                    .but()
                    .withHeader(HEADER_X_SBG_TOKEN, String.format("%s%d",SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR,numErrors))
                    .build();
        }

        //Return default response
        return  responseDefinition;
    }

    @Override
    public String name() {
        return "uber-payment-authenticate-transform";
    }

    @Override
    public boolean applyGlobally() {
        return false;
    }
}
