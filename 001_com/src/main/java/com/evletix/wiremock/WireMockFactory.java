/*
 * Starts one WireMock server on a given port with a file root and a set of response transformer
 * extensions, then accepts stub mappings for it. init() must run before registerStub, because the
 * server field stays null until then. A request listener prints the URL, and the token header when
 * present, of every request answered with 404, which is what a request matching no stub receives.
 */
package com.evletix.wiremock;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.core.WireMockConfiguration;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;
import com.evletix.wiremock.transformer.AuthenticateTransactionsAllowedTransformer;
import com.evletix.wiremock.transformer.GetSmeTransactionDetailsTransformer;
import com.evletix.wiremock.transformer.PaymentTransactionIdTransform;
import com.evletix.wiremock.transformer.PrepaidHistoryTransformer;
import com.evletix.wiremock.transformer.TransactionsAllowedTransformer;
import com.evletix.wiremock.transformer.UberPaymentAuthenticateTransform;
import com.evletix.wiremock.transformer.UberPaymentIdTransform;

/**
 * Simple factory to create and store a reference to a {@link WireMockServer}
 * to which stub mappings can be registered.
 *
 */
public class WireMockFactory {
    public static final String X_SBG_TOKEN = "X-SBG-TOKEN";
    private final int port;
    private final String fileDir;
    private WireMockServer wireMockServer;

    public WireMockFactory(int port, String fileDir) {
        this.port = port;
        this.fileDir = fileDir;
    }

    /**
     * Initializes the {@link WireMockServer}
     */
    public void init() {
        // With the "data/" directory passed in by Main the root becomes "data//files"; body file
        // names given to stubs are resolved under this root.
        WireMockConfiguration options = WireMockConfiguration.wireMockConfig().port(port)
                .usingFilesUnderDirectory(fileDir + "/files")
                .extensions(GetSmeTransactionDetailsTransformer.class, PaymentTransactionIdTransform.class,
                        PrepaidHistoryTransformer.class, TransactionsAllowedTransformer.class,
                        AuthenticateTransactionsAllowedTransformer.class, UberPaymentAuthenticateTransform.class,
                        UberPaymentIdTransform.class);
        wireMockServer = new WireMockServer(options);
        wireMockServer.addMockServiceRequestListener((request, response) -> {
            if (response.getStatus() == 404) {
                logUnboundRequest(request);
            }
        });
        wireMockServer.start();
        // Points WireMock's static client methods at this port on the local host.
        WireMock.configureFor(port);
        System.out.println("[WireMock Additions] Running on port " + port);
    }

    /**
     * Logs out the URL of the {@link Request} and the token contained in it,
     * if there is one
     *
     * @param request
     */
    private void logUnboundRequest(final Request request) {
        System.out.println("Unbound com.evletix.wiremock.endpoint: " + request.getUrl());
        if (request.containsHeader(X_SBG_TOKEN)) {
            System.out.println("Token: " + request.getHeader(X_SBG_TOKEN));
        }
        System.out.println();
    }

    /**
     * Each stub is added to the already running server; calling this before init() throws
     * NullPointerException.
     */
    public void registerStub(StubMapping stubMapping) {
        wireMockServer.addStubMapping(stubMapping);
    }

}
