/*
 * Builds HTTP/1.1 responses that carry only a status, for not-found and internal-error answers.
 */
package com.samsung.multiscreen.net.http;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Ready-made HTTP responses.
 */
public class HttpUtil {
    public static HttpResponse createNotFoundResponse() {
        return createEmptyResponse(HttpResponseStatus.NOT_FOUND);
    }

    public static HttpResponse createInternalErrorResponse() {
        return createEmptyResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
    }

    private static HttpResponse createEmptyResponse(HttpResponseStatus status) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        // Content-Length 0 tells the client that the response ends after its headers, so it waits
        // neither for a body nor for the connection to close.
        HttpHeaders.setContentLength(response, 0);
        return response;
    }
}
