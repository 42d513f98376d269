package com.evletix.wiremock;

import com.evletix.wiremock.endpoint.LoginEndpoint;

import java.util.ArrayList;

/**
 * Simple implementation to use a list of {@link LoginEndpoint}s as it's
 * encapsulated list for conversions
 *
 */
public class PasswordToTokenMatcherImpl implements PasswordToTokenMatcher {

    private ArrayList<LoginEndpoint> loginEndpoints;

    /**
     * Keeps the given list itself, not a copy, so logins added to it later are also searched.
     */
    public PasswordToTokenMatcherImpl(ArrayList<LoginEndpoint> loginEndpoints) {
        this.loginEndpoints = loginEndpoints;
    }

    @Override
    public String getToken(String password) {
        // The first login whose request body equals the password wins. With no match, the password
        // itself is returned as the token.
        for (LoginEndpoint loginEndpoint : loginEndpoints) {
            if (loginEndpoint.getRequestBody().equals(password)) {
                return loginEndpoint.getTag();
            }
        }
        return password;
    }

}
