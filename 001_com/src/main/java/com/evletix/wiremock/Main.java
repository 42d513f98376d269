package com.evletix.wiremock;

import com.evletix.wiremock.endpoint.LoginEndpoint;
import com.evletix.wiremock.endpoint.MappedEndpoint;

import java.io.FileNotFoundException;

import org.json.JSONException;

public class Main {

    /**
     * @param args
     *            - By default WireMock will bind to port 5225, if there is a
     *            command line parameter specified it will attempt to parse it
     *            and instead use that as the port number.
     * @throws JSONException
     * @throws FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException, JSONException {
        // Default port. A non-numeric first argument only prints an error and keeps 5225; it does
        // not exit.
        int port = 5225;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (Exception e) {
                System.err.println("Invalid port specified");
            }
        }

        WireMockFactory wireMockFactory = new WireMockFactory(port, "data/");

        wireMockFactory.init();

        WireMockJSONMapper wireMockJSONMapper = new WireMockJSONMapper("data/");

        // Base URLs must be loaded before parse(), because credentials and mappings are expanded
        // per base URL while parsing.
        wireMockJSONMapper.parseBaseUrls("data/base_urls.json");
        wireMockJSONMapper.parse();

        // Add all the login services
        for (LoginEndpoint loginEndpoint : wireMockJSONMapper.getLoginList()) {
            wireMockFactory.registerStub(StubMappingBuilder.build(loginEndpoint));
        }

        // Built after the login stubs from the same list the mapper keeps, so both see identical
        // logins.
        PasswordToTokenMatcher tokenMatcher = new PasswordToTokenMatcherImpl(wireMockJSONMapper.getLoginList());

        // Add all the reissue token services
        for (LoginEndpoint loginEndpoint : wireMockJSONMapper.getLoginList()) {
            // Each login gets a GET ReIssueToken stub under its base URL, guarded by the token for
            // its password.
            wireMockFactory.registerStub(StubMappingBuilder.build(tokenMatcher,
                    getReIssueTokenEndpoint(loginEndpoint.getBaseURL(), loginEndpoint.getRequestBody())));
        }

        // Add all the mapped endpoints
        for (MappedEndpoint mappedEndpoint : wireMockJSONMapper.getMappingList()) {
            wireMockFactory.registerStub(StubMappingBuilder.build(tokenMatcher, mappedEndpoint));
        }
    }

    private static MappedEndpoint getReIssueTokenEndpoint(String baseURL, String password) {
        // The password is passed as the link, so this stub requires the token that the matcher
        // maps to that password.
        return new MappedEndpoint(password, baseURL + "/SecurityService/ReIssueToken", "GET", null, null, null, 0);
    }

}
