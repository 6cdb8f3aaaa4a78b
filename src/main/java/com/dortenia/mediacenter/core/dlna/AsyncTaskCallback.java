package com.dortenia.mediacenter.core.dlna;

/**
 * Receives the response of a request run off the caller's thread, with the request's code.
 */
public interface AsyncTaskCallback<T> {
    void onCompleted(T response, int requestCode);
}
