/*
 * Exercises WireMockJSONMapper directly on JSON files written into a temporary folder, with no
 * server running. Each test writes a base-URL file and files under mappings/, then calls
 * parseBaseUrls and then parse. It reads back the login and mapping lists, and one test builds the
 * token matcher from the logins. Together the tests pin down base-URL normalisation, expansion per
 * base URL, credentials spread over nested folders, and the errors for a missing folder or unknown
 * types.
 */
package com.evletix.wiremock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that WireMockJSONMapper and the token matcher apply to a user's own data/.
 */
public class MappingRulesTest {

    /**
     * Single base URL, for tests where expansion over several base URLs does not matter.
     */
    private static final String ONE_BASE_URL = "{'key': 'base', 'baseUrls': '/a'}";

    /**
     * A fresh folder for each test, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates any parent folders and writes UTF-8. Every single quote becomes a double quote so
     * tests can write JSON without escapes, which means no value can contain an apostrophe.
     */
    private File write(String path, String json) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads the base URLs and then parses the mappings folder under the same root, in the order
     * every test here uses.
     */
    private WireMockJSONMapper parse(String baseUrls) throws Exception {
        WireMockJSONMapper mapper = new WireMockJSONMapper(folder.getRoot().getPath());
        mapper.parseBaseUrls(write("base_urls.json", baseUrls));
        mapper.parse();
        return mapper;
    }

    @Test
    public void baseUrlsAreAStringOrAnArrayAndNormalised() throws Exception {
        WireMockJSONMapper mapper = new WireMockJSONMapper(folder.getRoot().getPath());
        mapper.parseBaseUrls(write("one.json", "{'key': 'base', 'baseUrls': 'mobile/'}"));
        // A leading slash is added and the trailing one dropped: "mobile/" becomes "/mobile".
        assertEquals(Arrays.asList("/mobile"), mapper.getBaseUrls());
        mapper.parseBaseUrls(write("many.json", "{'key': 'base', 'baseUrls': ['api/v1/', '/x', '/']}"));
        // The second call replaces the list rather than adding to it. "/" loses its only slash and
        // becomes "".
        assertEquals(Arrays.asList("/api/v1", "/x", ""), mapper.getBaseUrls());
    }

    @Test
    public void credentialsAndKeyedMappingsExpandPerBaseUrl() throws Exception {
        // One credential with a response file. A keyed mapping with two credentials, a plain
        // mapping whose cred is a single string, and an entry with no endpointURL.
        write("mappings/a.json", "{'credentials': [{'password': 'p1', 'responseFile': 'r.json'}],"
                + " 'mappings': [{'endpointURL': '${base}/x', 'cred': ['p1', 'p2']},"
                + " {'endpointURL': '/plain', 'cred': 'p1'}, {'requestType': 'GET'}]}");
        // A file in a subfolder is read too. Its credential p2 has the custom token T2.
        write("mappings/sub/b.json", "{'credentials': [{'password': 'p2', 'customToken': 'T2'}]}");
        WireMockJSONMapper mapper = parse("{'key': 'base', 'baseUrls': ['/a', '/b']}");

        // Sorted so the assertion does not depend on file or list order.
        List<String> logins = mapper.getLoginList().stream()
                .map(login -> login.getRequestUrl() + " " + login.getTag()).sorted().collect(Collectors.toList());
        // Each credential gives one login per base URL: 2 credentials × 2 base URLs = 4. p1 has no
        // custom token, so its tag is the prefix plus its password.
        assertEquals(Arrays.asList(
                "/a/SecurityService/AuthenticateDI T2",
                "/a/SecurityService/AuthenticateDI com.evletix.wiremock.endpoint.LoginEndpoint.p1",
                "/b/SecurityService/AuthenticateDI T2",
                "/b/SecurityService/AuthenticateDI com.evletix.wiremock.endpoint.LoginEndpoint.p1"), logins);

        List<String> mappings = mapper.getMappingList().stream()
                .map(mapping -> mapping.getRequestUrl() + " " + mapping.getLink()).sorted().collect(Collectors.toList());
        // The keyed mapping gives 2 base URLs × 2 credentials = 4 entries. "/plain" is not
        // expanded and its string cred counts as one. The entry with no endpointURL yields
        // nothing.
        assertEquals(Arrays.asList("/a/x p1", "/a/x p2", "/b/x p1", "/b/x p2", "/plain p1"), mappings);
    }

    @Test
    public void missingMappingsFolderIsReported() throws Exception {
        // Only base_urls.json exists, with no mappings folder, so parse must throw
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> parse(ONE_BASE_URL));
    }

    @Test
    public void unknownRequestOrResponseTypeIsRejected() throws Exception {
        // The same file is overwritten between the two checks. DELETE is not an accepted request
        // type, and OK is not an accepted response type.
        write("mappings/a.json", "{'mappings': [{'endpointURL': '/x', 'requestType': 'DELETE'}]}");
        assertThrows(IllegalArgumentException.class, () -> parse(ONE_BASE_URL));
        write("mappings/a.json", "{'mappings': [{'endpointURL': '/x', 'responseType': 'OK'}]}");
        assertThrows(IllegalArgumentException.class, () -> parse(ONE_BASE_URL));
    }

    @Test
    public void tokenMatcherFallsBackToThePassword() throws Exception {
        // Mapping files are UTF-8 whatever the JVM's default charset is.
        write("mappings/a.json", "{'credentials': [{'password': 'p1'}, {'password': 'J\u00fcrgen'}]}");
        // The matcher is built from the parsed logins, so it knows p1 and the non-ASCII password.
        PasswordToTokenMatcher matcher = new PasswordToTokenMatcherImpl(parse(ONE_BASE_URL).getLoginList());
        assertEquals("com.evletix.wiremock.endpoint.LoginEndpoint.p1", matcher.getToken("p1"));
        assertEquals("com.evletix.wiremock.endpoint.LoginEndpoint.J\u00fcrgen", matcher.getToken("J\u00fcrgen"));
        // An unknown password comes back unchanged as its own token.
        assertEquals("stranger", matcher.getToken("stranger"));
    }
}
