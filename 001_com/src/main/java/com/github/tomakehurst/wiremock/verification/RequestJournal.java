/*
 * Declares a record of received requests that can count or list those matching a request pattern,
 * and can be reset.
 */
package com.github.tomakehurst.wiremock.verification;

import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.matching.RequestPattern;

import java.util.List;

public interface RequestJournal {
    int countRequestsMatching(RequestPattern requestPattern);

    List<LoggedRequest> getRequestsMatching(RequestPattern requestPattern);

    void reset();

    void requestReceived(Request request);
}
