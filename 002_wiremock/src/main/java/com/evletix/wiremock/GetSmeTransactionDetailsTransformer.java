/*
 * Serves a stub transaction-details response by reading the stub's body file as UTF-8 text and
 * filling its placeholders from the request body. Each placeholder has its own helper, which
 * searches the raw request text with a regex for a transactionType value or for a referenceId
 * equal to one of the fixed ids, so the request is never parsed as JSON. The id arrays are turned
 * into alternation patterns once, when the class loads, and the helpers reuse them.
 */
package com.evletix.wiremock;

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetSmeTransactionDetailsTransformer extends ResponseTransformer {

    /**
     * Reference ids that mark the EAP limit as exceeded. One id is also in ID_EXCEEDS_BALANCE, so
     * a request carrying it sets both flags and gets the combined amount.
     */
    private static final String[] ID_EXCEEDS_EAP = {
            "8a7f10a3-1477-413f-8065-07f5284b6d2a",
            "bad3983a-08f4-47b2-a934-6936548e90be"
    };

    private static final String[] ID_EXCEEDS_BALANCE = {
            "48c1ce12-c137-436f-ac82-3f9a4f73216c",
            "bad3983a-08f4-47b2-a934-6936548e90be"
    };

    /**
     * Reference ids for which the capturer is reported inactive. This is the one flag whose match
     * yields false.
     */
    private static final String[] ID_CAPTURER_INACTIVE = {
            "f6f52b76-3b17-4cbf-ae38-51be1d3a4841",
            "fd628dd9-6839-4e00-8e09-7d6fbdf1028d"
    };

    /**
     * Reference id answered with bank and branch objects whose fields are all null.
     */
    private static final String ID_COMPANY_NO_BANK_DETAILS = "945e718c-359c-4a8d-9155-7888e9ead840";

    /**
     * Reference id answered with accountNumber, bank and branch themselves null.
     */
    private static final String ID_COMPANY_NULL_BANK_DETAILS = "7c73804a-01a1-463d-8cc1-91eed5e7fc4f";

    /**
     * Each REGEX_ constant is built during static initialisation, so the arrays it reads must be
     * non-empty and declared above it.
     */
    private static final String REGEX_EXCEEDS_EAP = buildRegexString(ID_EXCEEDS_EAP);

    private static final String REGEX_EXCEEDS_BALANCE = buildRegexString(ID_EXCEEDS_BALANCE);

    private static final String REGEX_CAPTURER_INACTIVE = buildRegexString(ID_CAPTURER_INACTIVE);

    /**
     * Joins ids with '|' in a non-capturing group, e.g. {"a","b"} gives "(?:a|b)". The input must be
     * non-empty: with no ids lastChar is -1 and charAt throws. The ids hold only hex digits and
     * hyphens, so they need no quoting inside a pattern.
     */
    private static String buildRegexString (String[] input) {
        StringBuilder builder = new StringBuilder();

        for (String id : input) {
            builder.append(id).append('|');
        }

        int lastChar = builder.length() - 1;
        if (builder.charAt(lastChar) == '|') {
            builder.deleteCharAt(lastChar);
        }

        return "(?:" + builder.toString() + ")";
    }

    @Override
    public ResponseDefinition transform(Request request, ResponseDefinition responseDefinition, FileSource fileSource) {
        // Reads the stub's body file as UTF-8, so the transformer expects a stub that names a body
        // file.
        String responseBody = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);

        // Only {TransactionType} is replaced without its quotes, so it stays a JSON string. Every
        // other placeholder is matched together with its surrounding quotes, so "{Amount}" becomes
        // a bare number such as 100, the flags become bare true or false, and the beneficiary
        // placeholder becomes an object. withBodyFile(null) drops the file reference so that the
        // inline body is what gets served.
        return ResponseDefinitionBuilder
                .like(responseDefinition)
                .but()
                .withBody(responseBody
                        .replace("{TransactionType}", transformTransactionType(request))
                        .replace("\"{Amount}\"", transformAmount(request))
                        .replace("\"{EapLimitExceeded}\"", transformEapLimitExceeded(request))
                        .replace("\"{BalanceExceeded}\"", transformBalanceExceeded(request))
                        .replace("\"{CapturerActive}\"", transformCapturerActive(request))
                        .replace("\"{AfricaBeneficiaryDetails}\"", transformBankDetails(request))
                )
                .withBodyFile(null)
                .build();
    }

    private String transformTransactionType(Request request) {

        // Takes the first transactionType whose value is made of word characters or hyphens. With
        // no match, the placeholder becomes an empty string.
        Pattern pattern = Pattern.compile("\"transactionType\"\\s*:\\s*\"([\\w-]+)\"");
        Matcher requestMatcher = pattern.matcher(request.getBodyAsString());

        return requestMatcher.find() ? requestMatcher.group(1) : "";
    }

    private String transformAmount (Request request) {
        Pattern pattern;
        Matcher requestMatcher;

        // find() scans the whole raw body, so any referenceId anywhere in it, nested or not,
        // counts if it equals a listed id, with any whitespace around the colon.
        pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_EAP + "\"");
        requestMatcher = pattern.matcher(request.getBodyAsString());
        boolean exceedsEap = requestMatcher.find();

        pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_BALANCE + "\"");
        requestMatcher = pattern.matcher(request.getBodyAsString());
        boolean exceedsBalance = requestMatcher.find();

        // Both flags are tested first. The id shared by both lists gives 40000, an EAP-only id
        // gives 10000, a balance-only id gives 50000, and any other request gives 100.
        if (exceedsBalance && exceedsEap) {
            return "40000";
        } else if (exceedsEap) {
            return "10000";
        } else if (exceedsBalance) {
            return "50000";
        }

        return "100";
    }

    private String transformEapLimitExceeded(Request request) {
        // Uses the same referenceId match as transformAmount. The result goes in unquoted as a
        // JSON boolean.
        Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_EAP + "\"");
        Matcher requestMatcher = pattern.matcher(request.getBodyAsString());

        if (requestMatcher.find()) {
            return "true";
        }

        return "false";
    }

    private String transformBalanceExceeded(Request request) {
        Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_BALANCE + "\"");
        Matcher requestMatcher = pattern.matcher(request.getBodyAsString());

        if (requestMatcher.find()) {
            return "true";
        }

        return "false";
    }

    private String transformCapturerActive(Request request) {
        // The sense is inverted: a listed id reports the capturer inactive (false), and any other
        // request reports it active (true).
        Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_CAPTURER_INACTIVE + "\"");
        Matcher requestMatcher = pattern.matcher(request.getBodyAsString());

        if (requestMatcher.find()) {
            return "false";
        }

        return "true";
    }

    private String transformBankDetails(Request request) {
        Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + ID_COMPANY_NO_BANK_DETAILS + "\"");
        Matcher requestsMatcher = pattern.matcher(request.getBodyAsString());
        boolean emptyBankDetails = requestsMatcher.find();

        pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + ID_COMPANY_NULL_BANK_DETAILS + "\"");
        requestsMatcher = pattern.matcher(request.getBodyAsString());
        boolean nullBankDetails = requestsMatcher.find();

        // Tested before emptyBankDetails, so a body carrying both ids gets the all-null form.
        if (nullBankDetails) {
            return "{\n" +
                    "                    \"accountNumber\": null,\n" +
                    "                    \"bank\": null,\n" +
                    "                    \"branch\": null\n" +
                    "                }";
        } else if (emptyBankDetails) {
            return "{\n" +
                    "                    \"accountNumber\": null,\n" +
                    "                    \"bank\": {\n" +
                    "                        \"bankUniqueId\": null,\n" +
                    "                        \"code\": null,\n" +
                    "                        \"name\": null,\n" +
                    "                        \"networkType\": null\n" +
                    "                    },\n" +
                    "                    \"branch\": {\n" +
                    "                        \"branchUniqueId\": null,\n" +
                    "                        \"code\": null,\n" +
                    "                        \"name\": null\n" +
                    "                    }\n" +
                    "                }";
        }

        // Default for every other request: a filled sample account number, bank name and branch
        // code, with the other fields null.
        return "{\n" +
                "                    \"accountNumber\": \"123-456-789\",\n" +
                "                    \"bank\": {\n" +
                "                        \"bankUniqueId\": null,\n" +
                "                        \"code\": null,\n" +
                "                        \"name\": \"STANDARD BANK\",\n" +
                "                        \"networkType\": null\n" +
                "                    },\n" +
                "                    \"branch\": {\n" +
                "                        \"branchUniqueId\": null,\n" +
                "                        \"code\": \"SINGL IBT SBSA (051001)\",\n" +
                "                        \"name\": null\n" +
                "                    }\n" +
                "                }";
    }

    /**
     * The name that stubs use to select this transformer. Because applyGlobally returns false, it
     * runs only on stubs that list this name.
     */
    @Override
    public String name() {
        return "get-sme-transaction-details-transformer";
    }

    @Override
    public boolean applyGlobally() {
        return false;
    }
}
