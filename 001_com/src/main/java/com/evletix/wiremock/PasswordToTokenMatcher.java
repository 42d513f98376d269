package com.evletix.wiremock;

/**
 * Simple interface to convert a single password to a token
 *
 */
public interface PasswordToTokenMatcher {
    /**
     * @param password
     * @return A valid token
     */
    public String getToken(String password);
}
