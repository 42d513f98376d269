/*
 * Makes a stub response signal a repeated known error when the request's password starts with a
 * fixed prefix. transform parses the body as JSON and reads digitalId.password. For a prefixed
 * password, it adds an x-sbg-token header built from a shared token constant and an error count.
 * Any other password returns the stub response unchanged.
 */
package com.evletix.wiremock.transformer;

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
    public ResponseDefinition transform(Request request, ResponseDefinition responseDefinition, FileSource fileSource) {

        //Pull out the password for the user
        JsonParser parser = new JsonParser();
        // The body has to be a JSON object holding a digitalId object with a string password
        // field.
        JsonObject root = parser.parse(request.getBodyAsString()).getAsJsonObject();

        String passwordString = root.get(DIGITAL_ID_OBJECT).getAsJsonObject()
                .getAsJsonPrimitive(PASSWORD_FIELD).getAsString();

        if (passwordString.startsWith(KNOWN_ERROR_PASSWORD_ROOT)) {
            //Passwords like "MultiPayKnown3" mean the response will "known error" this number of times
            String end = passwordString.replace(
                    KNOWN_ERROR_PASSWORD_ROOT, "");

            int numErrors;
            // Examples of the clamping: "MultiPayKnown3" gives 3, "MultiPayKnown25" gives 10 and
            // "MultiPayKnown0" gives 1.
            try {
                //Force into accepted range
                numErrors = Math.min(Math.max(Integer.parseInt(end), MIN_ERROR_COUNT), MAX_ERROR_COUNT);
            } catch (NumberFormatException ignored) {
                // A suffix that is not an integer, including the empty one left by plain
                // "MultiPayKnown", falls back to 2.
                numErrors = 2;
            }

            // Keeps the stub's definition and adds the token header; for example, a count of 3
            // gives "ERRORUBERPAYMENTKNOWNERROR3".
            return ResponseDefinitionBuilder.like(responseDefinition)
                    .but()
                    .withHeader(HEADER_X_SBG_TOKEN, String.format("%s%d",
                            SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR, numErrors))
                    .build();
        }

        return responseDefinition;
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
