/*
 * Checks each response transformer through HTTP on the shared server. Stub paths here carry no
 * base-URL prefix. Each test sends one request and checks JSON or headers that the transformer
 * builds from the request body, the token, the territory header or today's date. json parses a
 * reply, authenticateToken logs in and returns the token header or null, and sme posts one
 * transaction-details request.
 */
package com.evletix.wiremock;

import static com.evletix.wiremock.RunningServer.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: each transformer that WireMockFactory registers, through its shipped stub under
 * data/files/mappings/, and the rules it rests on.
 */
public class TransformersTest {

    /**
     * Reuses the server if MainTest already started it in this JVM.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        RunningServer.start();
    }

    /**
     * The reply body must be a JSON object; otherwise getAsJsonObject throws.
     */
    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * The password is placed into the JSON unescaped, so it must not contain a quote. Returns null
     * when the reply has no token header.
     */
    private static String authenticateToken(String password) throws Exception {
        return send("POST", "/SecurityService/AuthenticateDI", "{\"digitalId\":{\"password\":\"" + password + "\"}}")
                .headers().firstValue("x-sbg-token").orElse(null);
    }

    @Test
    public void prepaidHistoryDatesStepBackTwoDays() throws Exception {
        JsonArray history = json(send("GET", "/PrepaidService/History", null)).getAsJsonArray("history");
        // Uses the test's own clock. Entry i must be dated today minus 2·i days, so 0, 2 and 4
        // days back.
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 3; i++) {
            assertEquals(today.minusDays(2L * i).toString(),
                    history.get(i).getAsJsonObject().get("transactionDate").getAsString());
        }
    }

    @Test
    public void transactionsAllowedFollowTokenAndTerritory() throws Exception {
        String path = "/TransactionService/AvailableTransactions";
        // With this token, payment, transfer and transferTo must come back NotAllowed while the
        // other kinds stay Default.
        JsonObject payTransferTo = json(send("GET", path, null, "x-sbg-token", "PayTransferTo", "x-sbg-territory", "SBSA"));
        assertEquals("NotAllowed", payTransferTo.get("payment").getAsString());
        assertEquals("NotAllowed", payTransferTo.get("transfer").getAsString());
        assertEquals("NotAllowed", payTransferTo.get("transferTo").getAsString());
        assertEquals("Default", payTransferTo.get("transferFrom").getAsString());
        assertEquals("Default", payTransferTo.get("prepaid").getAsString());

        JsonObject prepaid = json(send("GET", path, null, "x-sbg-token", "Prepaid", "x-sbg-territory", "SBSA"));
        assertEquals("NotAllowed", prepaid.get("prepaid").getAsString());

        // Under territory SBOG, prepaid must be NotVisible even though the token names lotto,
        // which becomes NotAllowed.
        JsonObject offshore = json(send("GET", path, null, "x-sbg-token", "Lotto", "x-sbg-territory", "SBOG"));
        assertEquals("NotVisible", offshore.get("prepaid").getAsString());
        assertEquals("NotAllowed", offshore.get("lotto").getAsString());
    }

    @Test
    public void authenticateAddsTheAvailableTransactionsToken() throws Exception {
        // A password of this form must bring back the matching token header. An ordinary password
        // gets none on this path.
        assertEquals("GETAVAILABLETRANSACTIONSKNOWN42", authenticateToken("GATDisable142"));
        assertNull(authenticateToken("Customer1"));
    }

    @Test
    public void uberAuthenticateClampsTheKnownErrorCount() throws Exception {
        // The trailing count is clamped to 1..10: 3 stays 3, 0 becomes 1 and 25 becomes 10. With
        // no number the count is 2.
        assertEquals("ERRORUBERPAYMENTKNOWNERROR3", authenticateToken("MultiPayKnown3"));
        assertEquals("ERRORUBERPAYMENTKNOWNERROR1", authenticateToken("MultiPayKnown0"));
        assertEquals("ERRORUBERPAYMENTKNOWNERROR10", authenticateToken("MultiPayKnown25"));
        assertEquals("ERRORUBERPAYMENTKNOWNERROR2", authenticateToken("MultiPayKnown"));
    }

    @Test
    public void uberPaymentFailsTheFirstTransactions() throws Exception {
        // The token's count of 1 makes the first transaction fail. T1 must be ERROR and T2
        // SUCCESS, each with its number and type echoed in request order.
        JsonArray results = json(send("POST", "/PaymentService/UberPayment",
                "{\"transactions\":[{\"transactionNumber\":\"T1\",\"transactionType\":\"PAYMENT\"},"
                        + "{\"transactionNumber\":\"T2\",\"transactionType\":\"PREPAID\"}]}",
                "x-sbg-token", "ERRORUBERPAYMENTKNOWNERROR1")).getAsJsonArray("transactionResults");
        assertEquals(2, results.size());
        String[][] expected = {{"T1", "PAYMENT", "ERROR"}, {"T2", "PREPAID", "SUCCESS"}};
        for (int i = 0; i < 2; i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            assertEquals(expected[i][0], result.get("transactionNumber").getAsString());
            assertEquals(expected[i][1], result.get("transactionType").getAsString());
            assertEquals(expected[i][2], result.getAsJsonObject("vasResponse").getAsJsonObject("transactionResult")
                    .getAsJsonObject("responseCode").get("responseType").getAsString());
        }
    }

    @Test
    public void paymentTransactionIdComesFromTheRequest() throws Exception {
        String path = "/PaymentService/PaymentTransaction";
        // The transactionId from the request is echoed. With none sent, an all-zero UUID comes
        // back.
        assertEquals("abc-123", json(send("POST", path, "{\"transactionId\": \"abc-123\"}")).get("transactionId").getAsString());
        assertEquals("00000000-0000-0000-0000-000000000000",
                json(send("POST", path, "{}")).get("transactionId").getAsString());
    }

    @Test
    public void smeTransactionDetailsFollowTheReferenceId() throws Exception {
        // Each row gives a referenceId, the expected amount, and the expected eapLimitExceeded and
        // balanceExceeded flags.
        String[][] amounts = {
                {"8a7f10a3-1477-413f-8065-07f5284b6d2a", "10000", "true", "false"},
                {"48c1ce12-c137-436f-ac82-3f9a4f73216c", "50000", "false", "true"},
                {"bad3983a-08f4-47b2-a934-6936548e90be", "40000", "true", "true"},
                {"f6f52b76-3b17-4cbf-ae38-51be1d3a4841", "100", "false", "false"}};
        for (String[] amount : amounts) {
            JsonObject details = sme(amount[0]);
            assertEquals("EFT", details.get("transactionType").getAsString());
            assertEquals(amount[1], details.get("amount").getAsString());
            assertEquals(amount[2], details.get("eapLimitExceeded").getAsString());
            assertEquals(amount[3], details.get("balanceExceeded").getAsString());
        }
        // capturerActive also follows the referenceId: false for one id, true for another.
        assertFalse(sme("f6f52b76-3b17-4cbf-ae38-51be1d3a4841").get("capturerActive").getAsBoolean());
        assertTrue(sme("8a7f10a3-1477-413f-8065-07f5284b6d2a").get("capturerActive").getAsBoolean());

        // An unlisted referenceId gets the default account number.
        assertEquals("123-456-789", sme("other").getAsJsonObject("beneficiaryBankDetails").get("accountNumber").getAsString());
        // This id nulls the account number and the bank name. The next id nulls the whole bank
        // object.
        JsonObject noDetails = sme("945e718c-359c-4a8d-9155-7888e9ead840").getAsJsonObject("beneficiaryBankDetails");
        assertTrue(noDetails.get("accountNumber").isJsonNull());
        assertTrue(noDetails.getAsJsonObject("bank").get("name").isJsonNull());
        assertTrue(sme("7c73804a-01a1-463d-8cc1-91eed5e7fc4f").getAsJsonObject("beneficiaryBankDetails").get("bank").isJsonNull());
    }

    /**
     * Sends a fixed EFT type. The referenceId goes into the JSON unescaped.
     */
    private static JsonObject sme(String referenceId) throws Exception {
        return json(send("POST", "/SmeService/TransactionDetails",
                "{\"transactionType\": \"EFT\", \"referenceId\": \"" + referenceId + "\"}"));
    }
}
