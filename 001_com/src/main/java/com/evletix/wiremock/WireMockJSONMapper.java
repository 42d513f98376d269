/*
 * Reads JSON configuration from a data directory into two lists, login endpoints from
 * "credentials" arrays and mapped endpoints from "mappings" arrays. The caller then turns these
 * lists into stubs. parseBaseUrls must run before parse, because the credential and mapping steps
 * read the base URL key and list while each file is parsed. Loading them later changes nothing
 * already stored. parse walks the mappings folder recursively and feeds each JSON file to both
 * steps. The lists only grow, so parsing twice stores every entry twice, while parseBaseUrls
 * replaces earlier base URLs.
 */
package com.evletix.wiremock;

import com.evletix.wiremock.endpoint.LoginEndpoint;
import com.evletix.wiremock.endpoint.MappedEndpoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class to retrieve {@link Endpoint} 'data' from JSON files and store
 * them appropriately
 *
 */
public class WireMockJSONMapper {

    /**
     * Placeholder name read from the "key" field; it stays null when that field is absent, which
     * turns off all base URL expansion.
     */
    private String baseURLKey = null;
    /**
     * Stored with one leading slash and no trailing slash.
     */
    private ArrayList<String> baseUrls = new ArrayList<>();

    private String fileDir;
    private ArrayList<LoginEndpoint> loginList = new ArrayList<>();
    private ArrayList<MappedEndpoint> mappingList = new ArrayList<>();

    public WireMockJSONMapper(String fileDir) {
        this.fileDir = fileDir;
    }

    /**
     * Parses all files under the mappings directory
     *
     * @throws FileNotFoundException
     * @throws JSONException
     */
    public void parse() throws FileNotFoundException, JSONException {
        File folder = new File(fileDir + "/mappings");
        if (folder.exists()) {
            parse(folder);
        } else {
            // A missing mappings folder stops start-up. A folder that exists but holds no JSON
            // files just leaves both lists empty.
            throw new FileNotFoundException();
        }
    }

    public void parseBaseUrls(String fileName) throws FileNotFoundException, JSONException {
        parseBaseUrls(new File(fileName));
    }

    public void parseBaseUrls(File file) throws FileNotFoundException, JSONException {
        JSONObject baseEndpoints = new JSONObject(getTextFromFile(file));
        baseURLKey = getStringFromJsonObject(baseEndpoints, "key");
        ArrayList<String> prepBaseUrls = getStringListFromJsonObject(baseEndpoints, "baseUrls");
        baseUrls.clear();
        for (String baseUrl : prepBaseUrls) {
            // Example: "api/" becomes "/api/" and then "/api", while "/api" is kept as is. Only
            // one trailing slash is removed, so "api//" ends as "/api/".
            baseUrl = baseUrl.charAt(0) != '/' ? "/" + baseUrl : baseUrl;
            baseUrl = baseUrl.charAt(baseUrl.length() - 1) == '/' ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            baseUrls.add(baseUrl);
        }
    }

    /**
     * Will process all JSON files and continuously examine subdirectories
     *
     * @param folder
     * @throws JSONException
     */
    private void parse(File folder) throws FileNotFoundException, JSONException {
        // JSON files in this folder are parsed before any subfolder is entered. The order within
        // one folder follows listFiles, which guarantees no order.
        if (folder.isDirectory()) {
            for (File file : folder.listFiles(filenameFilter)) {
                parse(file);
            }
            for (File file : folder.listFiles()) {
                if (file.isDirectory()) {
                    parse(file);
                }
            }
        } else {
            // Any non-directory reaching here is read as one JSON object, which may hold
            // credentials, mappings or both.
            JSONObject jsonObject = new JSONObject(getTextFromFile(folder));
            parseCredentials(jsonObject);
            parseMappings(jsonObject);
        }
    }

    private void parseCredentials(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has("credentials")) {
            return;
        }
        JSONArray credentials = jsonObject.getJSONArray("credentials");
        if (credentials != null) {
            for (int i = 0; i < credentials.length(); i++) {
                JSONObject credential = credentials.getJSONObject(i);
                String password = getStringFromJsonObject(credential, "password");
                String responseFile = getStringFromJsonObject(credential, "responseFile");
                String customToken = getStringFromJsonObject(credential, "customToken");
                // With a key set, each credential is copied once per base URL with that URL
                // attached. If the key is set but the base URL list is empty, the credential is
                // dropped.
                if (baseURLKey != null) {
                    for (String baseUrl : baseUrls) {
                        LoginEndpoint loginEndpoint = new LoginEndpoint(password, responseFile, customToken);
                        loginEndpoint.setBaseURL(baseUrl);
                        loginList.add(loginEndpoint);
                    }
                } else {
                    loginList.add(new LoginEndpoint(password, responseFile, customToken));
                }
            }
        }
    }

    private void parseMappings(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.has("mappings")) {
            return;
        }
        JSONArray mappings = jsonObject.getJSONArray("mappings");
        if (mappings != null) {
            for (int i = 0; i < mappings.length(); i++) {
                JSONObject mapping = mappings.getJSONObject(i);

                // "cred" may be one string or an array. An empty result makes a single mapping
                // with a null link; otherwise there is one mapping per credential.
                ArrayList<String> creds = getStringListFromJsonObject(mapping, "cred");
                String endpointURL = getStringFromJsonObject(mapping, "endpointURL");

                String requestType = getStringFromJsonObject(mapping, "requestType");
                String requestBody = getStringFromJsonObject(mapping, "requestBody");
                String responseType = getStringFromJsonObject(mapping, "responseType");
                String responseFile = getStringFromJsonObject(mapping, "responseFile");
                int delay = mapping.has("delay") ? mapping.getInt("delay") : 0;

                // Entries without endpointURL are skipped without notice.
                if (endpointURL != null) {
                    if (!creds.isEmpty()) {
                        for (String cred : creds) {
                            addMapping(new MappedEndpoint(cred, endpointURL, requestType, requestBody,
                                    responseType, responseFile, delay));
                        }
                    } else {
                        addMapping(new MappedEndpoint(null, endpointURL, requestType, requestBody,
                                responseType, responseFile, delay));
                    }
                }
            }
        }
    }

    private void addMapping(MappedEndpoint mappedEndpoint) {
        String requestUrl = mappedEndpoint.getRequestUrl();
        // Example: key "base", base URLs "/a" and "/b", URL "${base}/x" give two mappings, "/a/x"
        // and "/b/x", each keeping the other fields. Every occurrence of the placeholder is
        // replaced, and URLs without it are stored once unchanged.
        if (baseURLKey != null && requestUrl.contains("${" + baseURLKey + "}")) {
            for (String baseUrl : baseUrls) {
                String expandedRequestUrl = requestUrl.replace("${" + baseURLKey + "}", baseUrl);
                // Request and response types are passed back as their enum names, the same string
                // form the constructor receives from the JSON.
                mappingList.add(new MappedEndpoint(mappedEndpoint.getLink(),
                        expandedRequestUrl,
                        mappedEndpoint.getRequestType().name(),
                        mappedEndpoint.getRequestBody(),
                        mappedEndpoint.getResponseType().name(),
                        mappedEndpoint.getResponseFile(),
                        mappedEndpoint.getDelay()));
            }
        } else {
            mappingList.add(mappedEndpoint);
        }
    }

    /**
     * Lines are read as UTF-8 and joined with '\n'. A missing file throws FileNotFoundException.
     */
    private String getTextFromFile(File file) throws FileNotFoundException {
        // Every line, the last included, gets a trailing '\n'. An empty file yields an empty
        // string, which the JSONObject constructor rejects with a JSONException.
        String s = "";
        try (Scanner sc = new Scanner(file, "UTF-8")) {
            while (sc.hasNextLine()) {
                s += sc.nextLine() + "\n";
            }
        }
        return s;
    }

    /**
     * This will aggregate strings into a list regardless of it being a JSONArray
     * containing a list of values or a single String value. Either way it will be
     * returned as a list whether it be size one or many.
     *
     * @param jsonObject
     * @param key
     * @return
     * @throws JSONException
     */
    private ArrayList<String> getStringListFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        // A missing key gives an empty list, which parseMappings treats as having no credential.
        if (!jsonObject.has(key)) {
            return list;
        }
        if (jsonObject.get(key) instanceof JSONArray) {
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } else {
            list.add(jsonObject.getString(key));
        }
        return list;
    }

    /**
     * Safely return the value in a JSONObject or null instead of throwing a
     * JSONException
     *
     * @param jsonObject
     * @param key
     * @return The string value or null
     * @throws JSONException
     */
    private String getStringFromJsonObject(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : null;
    }


    /**
     * Returns the live list, not a copy; Main hands it to the token matcher, which keeps the same
     * reference.
     */
    public ArrayList<LoginEndpoint> getLoginList() {
        return loginList;
    }

    public ArrayList<MappedEndpoint> getMappingList() {
        return mappingList;
    }

    /**
     * Only names ending in ".json" are parsed as files and other files are ignored, while
     * subdirectories are walked by the second loop in parse(File) whatever their name.
     */
    protected FilenameFilter filenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".json");
        }
    };

    public ArrayList<String> getBaseUrls() {
        return baseUrls;
    }
}
