package com.dortenia.mediacenter.core.http;

public class HTTPStatus {

    /**
     * True for the 2xx codes, such as 200 OK and 206 Partial Content.
     */
    public static boolean isSuccessful(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
