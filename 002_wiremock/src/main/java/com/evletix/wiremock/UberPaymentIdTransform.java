/*
 * Builds a payment response with one result per transaction in the request. The request's
 * transactions array is read into TransactionInfo pairs, and the first entry of the stub file's
 * transactionResults serves as a template. Each pair gets its own copy of the template with
 * transactionType and transactionNumber overwritten. A failure count taken from the x-sbg-token
 * header turns the response codes of that many leading copies into errors, and the returned body
 * holds only the new transactionResults array.
 */
package com.evletix.wiremock;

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

    private static final String PAYMENT_RESPONSE_OBJECT = "paymentResponse";
    private static final String VAS_RESPONSE_OBJECT = "vasResponse";
    private static final String RESPONSE_CODE_OBJECT = "responseCode";
    private static final String TRANSACTIONS_OBJECT = "transactions";
    private static final String TRANSACTION_NUMBER_PROPERTY = "transactionNumber";
    private static final String TRANSACTION_RESULT_OBJECT = "transactionResult";
    private static final String TRANSACTION_RESULTS_OBJECT = "transactionResults";
    private static final String TRANSACTION_TYPE = "transactionType";
    private static final String HEADER_TOKEN = "x-sbg-token";
    private static final String RESPONSE_TYPE_PROPERTY = "responseType";
    private static final String ERROR_MESSAGE_PROPERTY = "message";

    /**
     * One parser is kept per transformer instance and reused for the request, the body file and
     * every template copy.
     */
    private JsonParser parser = new JsonParser();

    /**
     * This transform generates a response to create a payment against a transaction ID in the request.
     * If a multipay known error token is present in the header, i.e. of the form ERRORUBERPAYMENTKNOWNERROR2,
     * that many of the leading transaction results will display an error code.
     * Otherwise, it will display a success response. The token is issued by the UberPaymentAuthenticateTransform class.
     */
    @Override
    public ResponseDefinition transform(Request request,
                                        ResponseDefinition responseDefinition,
                                        FileSource fileSource) {
        JsonElement rootElement = parser.parse(request.getBodyAsString());

        List<TransactionInfo> transactionInfoList = getTransactionIdsFromRequest(rootElement);
        //If header reads ERRORUBERPAYMENTKNOWNERROR2, numFail will be 2. 0 otherwise.
        int numFail = getNumFailures(request.getHeader(HEADER_TOKEN));

        String originalResponse = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);

        // The body file must be a JSON object whose transactionResults array has at least one
        // entry, or get(0) fails.
        JsonArray resultsArray = parser.parse(originalResponse).getAsJsonObject().get(TRANSACTION_RESULTS_OBJECT).getAsJsonArray();
        //Take a transaction result as a template to apply each transaction ID to.
        JsonElement templateResult = resultsArray.get(0);

        // The response object is built from scratch, so no other top-level fields of the body file
        // are copied into it.
        JsonObject newResponse = new JsonObject();
        JsonArray newResults = new JsonArray();
        newResponse.add(TRANSACTION_RESULTS_OBJECT, newResults);
        for (TransactionInfo transactionInfo : transactionInfoList) {
            // Reparsing the template's text gives an independent deep copy, so edits to one result
            // leave the template and the other results unchanged.
            JsonElement newResult = parser.parse(templateResult.toString());
            setJsonField(newResult.getAsJsonObject(), TRANSACTION_TYPE, new JsonPrimitive(transactionInfo.type));

            // numFail counts down once per result. With three transactions and a header ending in
            // 2, the first two results carry ERROR in both paymentResponse and vasResponse, and
            // the third keeps the template's codes. A count larger than the number of transactions
            // makes every result an error.
            if (numFail > 0) {
                setJsonField(getResponseCodeObject(newResult, PAYMENT_RESPONSE_OBJECT), RESPONSE_TYPE_PROPERTY, new JsonPrimitive("ERROR"));
                setJsonField(getResponseCodeObject(newResult, PAYMENT_RESPONSE_OBJECT), ERROR_MESSAGE_PROPERTY, new JsonPrimitive("An error occurred during payment"));
                setJsonField(getResponseCodeObject(newResult, VAS_RESPONSE_OBJECT), RESPONSE_TYPE_PROPERTY, new JsonPrimitive("ERROR"));
                setJsonField(getResponseCodeObject(newResult, VAS_RESPONSE_OBJECT), ERROR_MESSAGE_PROPERTY, new JsonPrimitive("An error occurred during purchase"));
                numFail--;
            }

            // Results are added in request order, so result n answers transaction n.
            setJsonField(newResult.getAsJsonObject(), TRANSACTION_NUMBER_PROPERTY, new JsonPrimitive(transactionInfo.id));
            newResults.add(newResult);
        }

        return ResponseDefinitionBuilder
                .like(responseDefinition)
                .but()
                .withBody(newResponse.toString())
                .withBodyFile(null)
                .build();
    }

    private int getNumFailures(String header) {
        // Everything left after removing the prefix must parse as an int; for example,
        // ERRORUBERPAYMENTKNOWNERROR4 gives 4. A missing header, or one without the prefix, means
        // no failures.
        if (header != null && header.contains(SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR)) {
            return Integer.parseInt(header.replace(SharedConstants.TOKEN_UBER_PAYMENT_KNOWN_ERROR, ""));
        } else {
            return 0;
        }
    }

    private List<TransactionInfo> getTransactionIdsFromRequest(JsonElement rootElement) {
        List<TransactionInfo> transactionIds = new ArrayList<>();
        // Each transaction needs transactionNumber and transactionType as JSON primitives. Numbers
        // are read back in their string form, and an empty array gives an empty result list.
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
     * Removes, then adds, so the property is replaced if it exists and created if it does not.
     */
    private void setJsonField(JsonObject o, String propertyName, JsonPrimitive propertyValue) {
        o.remove(propertyName);
        o.add(propertyName, propertyValue);
    }

    /**
     * Follows <name>.transactionResult.responseCode, which the template must contain whenever
     * failures are applied.
     */
    private JsonObject getResponseCodeObject(JsonElement newResult, String responseObjectName) {
        return newResult.getAsJsonObject()
                .getAsJsonObject(responseObjectName)
                .getAsJsonObject(TRANSACTION_RESULT_OBJECT)
                .getAsJsonObject(RESPONSE_CODE_OBJECT);
    }

    @Override
    public String name() {
        return "uber-payment-transform";
    }

    @Override
    public boolean applyGlobally() {
        return false;
    }

    /**
     * Number and type of one request transaction, kept in request order.
     */
    private class TransactionInfo {
        String id;
        String type;

        TransactionInfo(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }
}
