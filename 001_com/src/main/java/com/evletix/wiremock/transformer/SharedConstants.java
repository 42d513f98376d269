package com.evletix.wiremock.transformer;

/**
 * Shared constants for the response transformers
 */
final class SharedConstants {

    /**
     * Token for the Uber payment authenticate endpoint to trigger known exceptions.
     * The constant must be combined with a number between 1 and 10 (inclusive) to
     * indicate the number of times the error should be triggered.
     */
    static final String TOKEN_UBER_PAYMENT_KNOWN_ERROR = "ERRORUBERPAYMENTKNOWNERROR";

    /**
     * Token for the Get Available Transactions endpoint to trigger known exceptions.
     */
    static final String TOKEN_AVAILABLE_TRANSACTIONS_KNOWN_ERROR = "GETAVAILABLETRANSACTIONSKNOWN";

    /**
     * Holds only static tokens used within this package. The private constructor keeps it from
     * being instantiated.
     */
    private SharedConstants() {
        //Prevent instantiation
    }
}
