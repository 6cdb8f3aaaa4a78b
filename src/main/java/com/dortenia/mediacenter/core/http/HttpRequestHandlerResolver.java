package com.dortenia.mediacenter.core.http;

import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Maps request paths to handlers for an {@link HTTPServer}: register("/path/*", handler).
 */
public class HttpRequestHandlerResolver extends UriHttpRequestHandlerMapper {
}
