/*
 * Drives the whole program over HTTP on the shipped data and checks what it prints. The checks
 * cover port choice, base-URL expansion, login tokens, token re-issue, matching on credential,
 * method and body, and typed responses and logging for requests that match nothing. Every test in
 * the class uses one server, started once by RunningServer. Requests therefore see the same data,
 * and the captured output builds up across tests and across test classes.
 */
package com.evletix.wiremock;

import static com.evletix.wiremock.RunningServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 6, through the program as Main joins it on the shipped data/.
 */
public class MainTest {

    /**
     * Expected generated token for password Customer1: the fixed prefix followed by the password.
     * The login test asserts this form.
     */
    private static final String CUSTOMER1_TOKEN = "com.evletix.wiremock.endpoint.LoginEndpoint.Customer1";
    /**
     * Token that the data gives Customer2 as a custom token, in place of a generated one.
     */
    private static final String CUSTOMER2_TOKEN = "CUSTOMER2-TOKEN";

    /**
     * Runs once for the class. RunningServer.start returns early when a server is already up, so
     * other test classes share this server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
    }

    @Test
    public void startsOnTheGivenPort() throws Exception {
        // The startup line is printed to System.out, which RunningServer copies into its buffer,
        // and must name the port that was picked.
        assertTrue(RunningServer.output().contains("[WireMock Additions] Running on port " + RunningServer.port()));
        assertEquals(200, send("POST", "/StatusService/ping", null).statusCode());
    }

    @Test
    public void nonNumericPortKeepsTheDefault() throws Exception {
        // Main reports a bad port on System.err, so stderr is swapped for a buffer here. The
        // finally block restores it even if main throws.
        PrintStream console = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            Main.main(new String[]{"port"});
        } finally {
            System.setErr(console);
        }
        assertTrue(errors.toString().contains("Invalid port specified"));
        // After the non-numeric argument, the default 5225 must be announced in the shared output.
        assertTrue(RunningServer.output().contains("[WireMock Additions] Running on port 5225"));
    }

    @Test
    public void baseUrlIsNormalisedIntoKeyedMappings() throws Exception {
        // base_urls.json holds "mobile/"; the mapping URL is "${base}/AccountService/Accounts".
        assertEquals(200, send("GET", "/mobile/AccountService/Accounts", null, "X-SBG-Token", CUSTOMER1_TOKEN).statusCode());
        // This URL must fail, which shows that the trailing slash of "mobile/" is dropped rather
        // than joined to the mapping's leading slash: "/mobile" + "/AccountService/Accounts".
        assertEquals(404, send("GET", "/mobile//AccountService/Accounts", null, "X-SBG-Token", CUSTOMER1_TOKEN).statusCode());
    }

    @Test
    public void loginAnswersWithTheGeneratedOrCustomToken() throws Exception {
        // The password in the login body selects the credential. The token and the response type
        // come back as response headers.
        HttpResponse<String> generated = send("POST", "/mobile/SecurityService/AuthenticateDI",
                "{\"digitalId\":{\"password\":\"Customer1\"}}");
        assertEquals(200, generated.statusCode());
        // HttpHeaders lookups ignore case, so the lower-case names match however the server spells
        // them.
        assertEquals(CUSTOMER1_TOKEN, generated.headers().firstValue("x-sbg-token").get());
        assertEquals("SUCCESS", generated.headers().firstValue("x-sbg-response-type").get());
        assertTrue(generated.body().contains("Test Customer"));

        HttpResponse<String> custom = send("POST", "/mobile/SecurityService/AuthenticateDI",
                "{\"digitalId\":{\"password\":\"Customer2\"}}");
        // Customer2 has a custom token, so the header carries it rather than the prefix plus
        // password.
        assertEquals(CUSTOMER2_TOKEN, custom.headers().firstValue("x-sbg-token").get());
    }

    @Test
    public void reIssueTokenNeedsTheLoginToken() throws Exception {
        String path = "/mobile/SecurityService/ReIssueToken";
        // Re-issue accepts any token a login hands out, generated or custom. An unknown token and
        // a missing header both get 404.
        assertEquals(200, send("GET", path, null, "X-SBG-Token", CUSTOMER1_TOKEN).statusCode());
        assertEquals(200, send("GET", path, null, "X-SBG-Token", CUSTOMER2_TOKEN).statusCode());
        assertEquals(404, send("GET", path, null, "X-SBG-Token", "unknown").statusCode());
        assertEquals(404, send("GET", path, null).statusCode());
    }

    @Test
    public void mappedEndpointsMatchCredMethodBodyAndAnswerByType() throws Exception {
        String accounts = "/mobile/AccountService/Accounts";
        HttpResponse<String> account = send("GET", accounts, null, "X-SBG-Token", CUSTOMER1_TOKEN);
        assertTrue(account.body().contains("000111222"));
        assertEquals("0000", account.headers().firstValue("x-sbg-response-code").get());
        // Same URL and method as above, but Customer2's token is not in this mapping's
        // credentials, so nothing matches. On the next line POST fails on the request type.
        assertEquals(404, send("GET", accounts, null, "X-SBG-Token", CUSTOMER2_TOKEN).statusCode());
        assertEquals(404, send("POST", accounts, null, "X-SBG-Token", CUSTOMER1_TOKEN).statusCode());

        String payment = "/mobile/PaymentService/Payment";
        // Elapsed nanoseconds divided by 1_000_000 give whole milliseconds. The step-up reply must
        // take at least 300 ms.
        long start = System.nanoTime();
        HttpResponse<String> stepUp = send("PUT", payment, "{\"amount\": 10}", "X-SBG-Token", CUSTOMER2_TOKEN);
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300);
        assertEquals("STEPUP", stepUp.headers().firstValue("x-sbg-response-type").get());
        // An empty JSON body gets 404, so this mapping matches on body content as well as method
        // and token.
        assertEquals(404, send("PUT", payment, "{}", "X-SBG-Token", CUSTOMER2_TOKEN).statusCode());

        // Any path under StatusService that no mapping binds gets the ERROR type with code 9999 in
        // the headers.
        HttpResponse<String> error = send("POST", "/StatusService/anything", null);
        assertEquals("ERROR", error.headers().firstValue("x-sbg-response-type").get());
        assertEquals("9999", error.headers().firstValue("x-sbg-response-code").get());
    }

    @Test
    public void unboundRequestIsLoggedWithItsToken() throws Exception {
        // The token header is sent in upper case here, and its value must still show up in the
        // log.
        assertEquals(404, send("GET", "/nowhere", null, "X-SBG-TOKEN", "lost-token").statusCode());
        String expected = "Unbound com.evletix.wiremock.endpoint: /nowhere" + System.lineSeparator() + "Token: lost-token";
        // The log line may appear only after the response returns. The output is polled up to 50
        // times, 20 ms apart (about one second), before the final assertion.
        for (int i = 0; i < 50 && !RunningServer.output().contains(expected); i++) {
            Thread.sleep(20);
        }
        assertTrue(RunningServer.output().contains(expected));
    }
}
