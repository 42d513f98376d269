package com.evletix.wiremock.endpoint;

import com.evletix.wiremock.endpoint.structure.Endpoint;
import com.evletix.wiremock.endpoint.structure.TaggedEndpoint;
import com.evletix.wiremock.endpoint.structure.type.EndpointType;
import com.evletix.wiremock.endpoint.structure.type.ResponseType;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Stub for a POST to /SecurityService/AuthenticateDI that matches on the password as the request
 * body. Linked endpoints find it through its tag.
 */
public class LoginEndpoint implements Endpoint, TaggedEndpoint {
    private final String password;
    private final String customToken;
    private final String responseFile;

    /**
     * The default is empty, so the request URL is just the path until setBaseURL is called.
     */
    private String baseURL = "";

    /**
     * Constructor for the login endpoint.
     *
     * Generates the token using the Class name and password.
     *
     * @param password      The password expected as the request body
     * @param responseFile  The file
     */
    public LoginEndpoint(@NotNull String password, String responseFile) {
        this(password, responseFile, null);
    }

    /**
     * Constructor for the login endpoint.
     *
     * Generates the token using the Class name and password,
     * unless a custom token is given.
     *
     * @param password      The password expected as the request body
     * @param responseFile  The file
     * @param customToken   A custom token to be used to identify this endpoint
     */
    public LoginEndpoint(@NotNull String password, String responseFile, String customToken) {
        this.password = password;
        this.responseFile = responseFile;
        this.customToken = customToken;
    }

    @Override
    public EndpointType getRequestType() {
        return EndpointType.POST;
    }

    @Override
    public String getRequestUrl() {
        return baseURL + "/SecurityService/AuthenticateDI";
    }

    public String getBaseURL() {
        return baseURL;
    }

    @Override
    public String getRequestBody() {
        return password;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SUCCESS;
    }

    @Override
    public String getResponseFile() {
        return responseFile;
    }

    @Override
    public HashMap<String, String> getExtraResponseHeaders() {

        //Use the token data as extra headers
        HashMap<String, String> extraHeaders = new HashMap<>();
        // The header carries the same value as getTag().
        extraHeaders.put("x-sbg-token", getTag());
        return extraHeaders;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    @Override
    public String getTag() {
        // A custom token wins over the generated tag. Without one, the tag is the class name, a
        // dot and the password. For example, password "abc" gives
        // "com.evletix.wiremock.endpoint.LoginEndpoint.abc".
        return customToken != null ?
                customToken : this.getClass().getName() + "." + password;
    }

    /**
     * baseURL is not part of equality or the hash. Endpoints that differ only in base URL
     * therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginEndpoint that = (LoginEndpoint) o;

        // password is dereferenced unguarded here and in hashCode, so it must be non-null.
        if (!password.equals(that.password)) return false;
        if (customToken != null ? !customToken.equals(that.customToken) : that.customToken != null)
            return false;
        return !(getResponseFile() != null ? !getResponseFile().equals(that.getResponseFile()) : that.getResponseFile() != null);
    }

    @Override
    public int hashCode() {
        int result = password.hashCode();
        result = 31 * result + (customToken != null ? customToken.hashCode() : 0);
        result = 31 * result + (getResponseFile() != null ? getResponseFile().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LoginEndpoint{" +
                "password='" + password + '\'' +
                ", customToken='" + customToken + '\'' +
                ", responseFile='" + responseFile + '\'' +
                '}';
    }
}
