/*
 * Fills placeholders in a stub's JSON response file with values chosen from the request body.
 * transform reads the body file, then replaces each placeholder with the result of one helper.
 * Each helper searches the raw request text with a regular expression, mostly for a "referenceId"
 * equal to one of the fixed ids. The id lists are joined into alternation patterns once, at class
 * load. The transformer runs only on stubs that name it, since applyGlobally returns false.
 */
package com.evletix.wiremock.transformer;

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
   * A referenceId in this list marks the EAP limit as exceeded; one id also appears in the balance
   * list, so that id sets both flags.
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
   * A referenceId in this list turns {CapturerActive} into false.
   */
  private static final String[] ID_CAPTURER_INACTIVE = {
          "f6f52b76-3b17-4cbf-ae38-51be1d3a4841",
          "fd628dd9-6839-4e00-8e09-7d6fbdf1028d"
  };

  /**
   * These are matched as single literal ids, not through buildRegexString; each one selects one of
   * the bank-detail shapes in transformBankDetails.
   */
  private static final String ID_COMPANY_NO_BANK_DETAILS = "945e718c-359c-4a8d-9155-7888e9ead840";
  private static final String ID_COMPANY_NULL_BANK_DETAILS = "7c73804a-01a1-463d-8cc1-91eed5e7fc4f";

  /**
   * Joins the ids with '|' and wraps them in a non-capturing group. For example, {"a","b"} builds
   * "a|b|", which is trimmed to "a|b" and returned as "(?:a|b)". The input must hold at least one
   * id, because for an empty array lastChar is -1 and charAt throws.
   */
  private static String buildRegexString(String[] input) {
    StringBuilder builder = new StringBuilder();
    for (String id : input) {
      builder.append(id).append('|');
    }

    int lastChar = builder.length() - 1;
    if (builder.charAt(lastChar) == '|'){
      builder.deleteCharAt(lastChar);
    }

    //Group the alternatives so the surrounding pattern applies to each of them
    return "(?:" + builder.toString() + ")";
  }

  /**
   * Static fields initialise in textual order, so these must stay below the id arrays; placed
   * above them, buildRegexString would receive null.
   */
  private static final String REGEX_EXCEEDS_EAP = buildRegexString(ID_EXCEEDS_EAP);
  private static final String REGEX_EXCEEDS_BALANCE = buildRegexString(ID_EXCEEDS_BALANCE);
  private static final String REGEX_CAPTURER_INACTIVE = buildRegexString(ID_CAPTURER_INACTIVE);

  @Override
  public ResponseDefinition transform(Request request, ResponseDefinition responseDefinition, FileSource fileSource) {

    // The file is read as bytes and decoded as UTF-8.
    String responseBody = new String(fileSource.getBinaryFileNamed(responseDefinition.getBodyFileName()).readContents(), StandardCharsets.UTF_8);

    // {TransactionType} is replaced without quotes, so the captured text lands inside the
    // template's string. The other placeholders are replaced together with their quotes, so each
    // quoted token becomes a raw JSON number, boolean or object. withBodyFile(null) drops the file
    // reference so that the built body is served instead.
    return ResponseDefinitionBuilder.like(responseDefinition)
            .but()
            .withBody(
                    responseBody.replace("{TransactionType}", transformTransactionType(request))
                            .replace("\"{Amount}\"", transformAmount(request))
                            .replace("\"{EapLimitExceeded}\"", transformEapLimitExceeded(request))
                            .replace("\"{BalanceExceeded}\"", transformBalanceExceeded(request))
                            .replace("\"{CapturerActive}\"", transformCapturerActive(request))
                            .replace("\"{AfricaBeneficiaryDetails}\"", transformBankDetails(request))
            )
            .withBodyFile(null)
            .build();  }

  private String transformTransactionType(Request request) {
    // Captures letters, digits, underscores and hyphens after "transactionType", with any spacing
    // around the colon; when nothing matches, the result is an empty string.
    Pattern pattern = Pattern.compile("\"transactionType\"\\s*:\\s*\"([\\w-]+)\"");

    Matcher requestMatcher = pattern.matcher(request.getBodyAsString());

    return requestMatcher.find() ? requestMatcher.group(1) : "";
  }

  private String transformAmount(Request request) {

    // find scans the whole request text, so the referenceId may sit at any nesting depth.
    Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_EAP + "\"");

    Matcher requestMatcher = pattern.matcher(request.getBodyAsString());
    boolean exceedsEap = requestMatcher.find();

    pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_EXCEEDS_BALANCE + "\"");
    requestMatcher = pattern.matcher(request.getBodyAsString());
    boolean exceedsBalance = requestMatcher.find();

    // This branch is checked first because an id found in both lists sets both flags; the shared
    // id therefore gives 40000 rather than 10000.
    if (exceedsBalance && exceedsEap) {
      return "40000";
    } else if(exceedsEap) {
      return "10000";
    } else if(exceedsBalance) {
      return "50000";
    }

    // A referenceId outside both lists, or no referenceId at all, gives 100.
    return "100";
  }

  private String transformEapLimitExceeded(Request request) {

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

    Pattern pattern = Pattern.compile("\"referenceId\"\\s*:\\s*\"" + REGEX_CAPTURER_INACTIVE + "\"");

    Matcher requestMatcher = pattern.matcher(request.getBodyAsString());
    // Inverted on purpose: a match means inactive, so the result is "false".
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

    // The null shape is checked first, so a body holding both ids gets the all-null object.
    if (nullBankDetails) {
      return "{\n" +
              "                    \"accountNumber\": null,\n" +
              "                    \"bank\": null,\n" +
              "                    \"branch\": null\n" +
              "                }";
    } else if (emptyBankDetails) {
      // Bank and branch objects are present, but every field inside them is null.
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

    // Default for any other request: a filled sample account.
    return "{\n" +
            "                    \"accountNumber\": \"123-456-789\",\n" +
            "                    \"bank\": {\n" +
            "                        \"bankUniqueId\": null,\n" +
            "                        \"code\": null,\n" +
            "                        \"name\": \"EXAMPLE BANK\",\n" +
            "                        \"networkType\": null\n" +
            "                    },\n" +
            "                    \"branch\": {\n" +
            "                        \"branchUniqueId\": null,\n" +
            "                        \"code\": \"SINGL IBT EXBK (051001)\",\n" +
            "                        \"name\": null\n" +
            "                    }\n" +
            "                }";
  }

  @Override
  public String name() {
    // Stubs select this transformer by this name.
    return "get-sme-transaction-details-transformer";
  }

  @Override
  public boolean applyGlobally() {
    return false;
  }
}
