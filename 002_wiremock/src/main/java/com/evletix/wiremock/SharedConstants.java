package com.evletix.wiremock;

/**
 * Class holding constants related to MultiPay Token Generation and the Uber principal.
 */
final class SharedConstants {

    /**
     * The token prefix below is followed by an error count, e.g. ERRORUBERPAYMENTKNOWNERROR3.
     */
    private SharedConstants() {
        //Not to be instantiated.
    }

    /**
     * MultiPay Known Token - Prefix
     */
    static final String TOKEN_UBER_PAYMENT_KNOWN_ERROR = "ERRORUBERPAYMENTKNOWNERROR";

}
