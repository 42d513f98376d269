/*
 * Holds one stub mapping built from plain strings: request method, URL, body, response type,
 * response file and a fixed delay. The constructor turns the method and response-type names into
 * enum values and keeps POST and SUCCESS when a name is null. The getters then hand these values
 * to whatever builds the stub. The password is exposed as the link to a tagged endpoint, and
 * equals and hashCode cover every field except the request body.
 */
package com.evletix.wiremock.endpoint;

import com.evletix.wiremock.endpoint.structure.DelayedEndpoint;
import com.evletix.wiremock.endpoint.structure.Endpoint;
import com.evletix.wiremock.endpoint.structure.LinkedEndpoint;
import com.evletix.wiremock.endpoint.structure.type.EndpointType;
import com.evletix.wiremock.endpoint.structure.type.ResponseType;

import java.util.HashMap;

public class MappedEndpoint implements Endpoint, DelayedEndpoint, LinkedEndpoint {
    private final String password;
    private final String responseFile;
    /**
     * Not final, because setRequestUrl can replace it after construction.
     */
    private String requestUrl;
    /**
     * The constructor keeps these defaults when it is given a null name.
     */
    private EndpointType requestType = EndpointType.POST;
    private ResponseType responseType = ResponseType.SUCCESS;
    private final int delay;
    private String requestBody;

    public MappedEndpoint(String password, String requestUrl, String requestType, String requestBody,
                         String responseType, String responseFile, int delay) {
        this.password = password;
        this.requestUrl = requestUrl;
        this.requestBody = requestBody;
        this.responseFile = responseFile;

        if (requestType != null) {
            // valueOf needs the exact constant name, e.g. "GET"; "get" or an unknown name throws
            // IllegalArgumentException.
            this.requestType = EndpointType.valueOf(requestType);
        }

        if (responseType != null) {
            this.responseType = ResponseType.valueOf(responseType);
        }

        this.delay = delay;
    }

    @Override
    public EndpointType getRequestType() {
        return requestType;
    }

    /**
     * The URL takes part in equals and hashCode, so changing it changes the hash; change it only
     * while the endpoint is not held in a hash-based collection.
     */
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public String getRequestBody() {
        return requestBody;
    }

    @Override
    public ResponseType getResponseType() {
        return responseType;
    }

    @Override
    public String getResponseFile() {
        return responseFile;
    }

    @Override
    public HashMap<String, String> getExtraResponseHeaders() {
        // Null means no extra headers beyond those of the response type, as the Endpoint contract
        // allows.
        return null;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public String getLink() {
        // The password serves as the link, so it has to equal the linked endpoint's tag, for
        // example a LoginEndpoint's custom token or its class-name-dot-password tag.
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MappedEndpoint that = (MappedEndpoint) o;

        if (getDelay() != that.getDelay()) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (!getRequestUrl().equals(that.getRequestUrl())) return false;
        if (getResponseFile() != null ? !getResponseFile().equals(that.getResponseFile()) : that.getResponseFile() != null)
            return false;
        if (getRequestType() != that.getRequestType()) return false;
        return getResponseType() == that.getResponseType();
    }

    @Override
    public int hashCode() {
        int result = password != null ? password.hashCode() : 0;
        // Uses the same fields as equals, so equal endpoints hash alike.
        result = 31 * result + getRequestUrl().hashCode();
        result = 31 * result + (getResponseFile() != null ? getResponseFile().hashCode() : 0);
        result = 31 * result + getRequestType().hashCode();
        result = 31 * result + getResponseType().hashCode();
        result = 31 * result + getDelay();
        return result;
    }

    @Override
    public String toString() {
        return "MappedEndpoint{" +
                "password='" + password + '\'' +
                ", requestUrl='" + requestUrl + '\'' +
                ", responseFile='" + responseFile + '\'' +
                ", requestType=" + requestType +
                ", responseType=" + responseType +
                ", delay=" + delay +
                '}';
    }
}
