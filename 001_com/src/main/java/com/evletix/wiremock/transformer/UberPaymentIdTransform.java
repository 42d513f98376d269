/*
 * Builds a WireMock stub reply from the transactions in the request. It reads each transaction's
 * number and type from the request body, then copies the first entry of the stub body file's
 * transactionResults array once per transaction and writes that type and number into each copy. A
 * count taken from the x-sbg-token header marks that many leading copies as errors in both their
 * payment and VAS response codes. The assembled JSON is returned as an inline body that replaces
 * the body file, and the transformer runs only for stubs that name it, since applyGlobally returns
 * false.
 */
package com.evletix.wiremock.transformer;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UberPaymentIdTransform extends ResponseTransformer {

    private final static String PAYMENT_RESPONSE_OBJECT = "paymentResponse";
    private final static String VAS_RESPONSE_OBJECT = "vasResponse";
    private final static String RESPONSE_CODE_OBJECT = "responseCode";

    private final static String TRANSACTIONS_OBJECT = "transactions";
    private final static String TRANSACTION_NUMBER_PROPERTY = "transactionNumber";

    private final static String TRANSACTION_RESULT_OBJECT = "transactionResult";

    private final static String TRANSACTION_RESULTS_OBJECT = "transactionResults";

    private final static String TRANSACTION_TYPE = "transactionType";

    private final static String HEADER_TOKEN = "x-sbg-token";

    private final static String RESPONSE_TYPE_PROPERTY="responseType";
    private final static String ERROR_MESSAGE_PROPERTY="message";

    private JsonParser parser = new JsonParser();

    /**
     * Holds the number and type read from one request transaction, kept in request order.
     */
    private class TransactionInfo {
        String id;
        String type;

        TransactionInfo(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    @Override
    public ResponseDefinition transform(Request request,
                                        ResponseDefinition responseDefinition,
                                        FileSource fileSource) {

        // The request body must be a JSON object holding a transactions array; malformed JSON or a
        // missing array surfaces as an exception.
        JsonElement rootElement = parser.parse(request.getBodyAsString());
        List<TransactionInfo> transactionInfoList = getTransactionIdsFromRequest(rootElement);

        // The header carries the known-error token followed by a count, so the token plus "2"
        // yields 2 failed results.
        int numFail = getNumFailures(request.getHeader(HEADER_TOKEN));

        // The stub must name a body file, which is read as UTF-8 text.
        String originalResponse = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);
        JsonArray resultsArray = parser.parse(originalResponse).getAsJsonObject().get(TRANSACTION_RESULTS_OBJECT).getAsJsonArray();

        // Only the first result in the file serves as the template; an empty array throws here.
        JsonElement templateResult = resultsArray.get(0);

        JsonObject newResponse = new JsonObject();
        JsonArray newResults = new JsonArray();
        newResponse.add(TRANSACTION_RESULTS_OBJECT, newResults);
        for (TransactionInfo transactionInfo : transactionInfoList) {
            // Reparsing the template's JSON text gives each transaction its own copy, so edits to
            // one result do not leak into the others.
            JsonElement newResult = parser.parse(templateResult.toString());
            setJsonField(newResult.getAsJsonObject(),
                    TRANSACTION_TYPE,
                    new JsonPrimitive(transactionInfo.type));

            // numFail counts down, so with 2 failures and 3 transactions the first two results
            // become errors and the third keeps the template's codes.
            if (numFail > 0) {
                // The template must contain paymentResponse.transactionResult.responseCode and the
                // same path under vasResponse, or the chained lookups fail.
                setJsonField(getResponseCodeObject(newResult, PAYMENT_RESPONSE_OBJECT),
                        RESPONSE_TYPE_PROPERTY,
                        new JsonPrimitive("ERROR"));
                setJsonField(getResponseCodeObject(newResult, PAYMENT_RESPONSE_OBJECT),
                        ERROR_MESSAGE_PROPERTY,
                        new JsonPrimitive("An error occurred during payment"));

                setJsonField(getResponseCodeObject(newResult, VAS_RESPONSE_OBJECT),
                        RESPONSE_TYPE_PROPERTY,
                        new JsonPrimitive("ERROR"));
                setJsonField(getResponseCodeObject(newResult, VAS_RESPONSE_OBJECT),
                        ERROR_MESSAGE_PROPERTY,
                        new JsonPrimitive("An error occurred during purchase"));
                numFail--;
            }

            // The echoed transaction number is set on every result, whether it is a failure or
            // not.
            setJsonField(newResult.getAsJsonObject(),
                    TRANSACTION_NUMBER_PROPERTY,
                    new JsonPrimitive(transactionInfo.id));
            newResults.add(newResult);
        }


        // Status and headers are kept from the stub, while clearing the body file makes the inline
        // JSON the body that is served.
        return ResponseDefinitionBuilder
                .like(responseDefinition)
                .but().withBody(newResponse.toString())
                .withBodyFile(null)
                .build();
    }

    private int getNumFailures(String header) {
        if (header != null && header.contains(SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR)) {
            // Every occurrence of the token is stripped and the rest is parsed, so any non-numeric
            // leftover throws NumberFormatException.
            return Integer.parseInt(header.replace(SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR, ""));
        } else {
            return 0;
        }
    }

    /**
     * Get transaction Ids from request and store it within a list.
     * @param rootElement Json Element
     * @return list of transactions
     */
    private List<TransactionInfo> getTransactionIdsFromRequest(JsonElement rootElement) {
        List<TransactionInfo> transactionIds = new ArrayList<>();
        // Each entry needs primitive transactionNumber and transactionType members, which are read
        // as strings even when numeric.
        rootElement.getAsJsonObject().getAsJsonArray(TRANSACTIONS_OBJECT).forEach(transaction -> {
            JsonObject obj = transaction.getAsJsonObject();
            String transactionNumber = obj.getAsJsonPrimitive(TRANSACTION_NUMBER_PROPERTY).getAsString();
            String transactionType = obj.getAsJsonPrimitive(TRANSACTION_TYPE).getAsString();
            TransactionInfo info = new TransactionInfo(transactionNumber, transactionType);
            transactionIds.add(info);
        });
        return transactionIds;
    }

    /**
     * Remove then add the field as new value.
     * @param o JsonObject
     * @param propertyName property name
     * @param propertyValue property value
     */
    private void setJsonField(JsonObject o, String propertyName, JsonPrimitive propertyValue) {
        // Removing first leaves exactly one member under the name, holding the new value.
        o.remove(propertyName);
        o.add(propertyName,propertyValue);
    }

    private JsonObject getResponseCodeObject(JsonElement newResult, String responseObjectName) {
        // Walks responseObjectName, then transactionResult, then responseCode, and returns that
        // object so callers edit it in place.
        return newResult.getAsJsonObject()
                .getAsJsonObject(responseObjectName)
                .getAsJsonObject(TRANSACTION_RESULT_OBJECT)
                .getAsJsonObject(RESPONSE_CODE_OBJECT);
    }

    @Override
    public String name() {
        // Stub mappings refer to the transformer by this name.
        return "uber-payment-transform";
    }

    @Override
    public boolean applyGlobally() {
        return false;
    }
}
