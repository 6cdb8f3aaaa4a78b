/*
 * Replaces the body of a multipart/form-data request with one of its parts before a handler runs.
 * The boundary is read from the Content-Type header, the whole body is read into memory, and parts
 * are found by a byte search with indexOf. The first part whose headers contain filename= is kept,
 * or else the first complete part, and it takes that part's own content type. Requests of any
 * other type, or without a boundary or an entity, pass through unchanged.
 */
package com.dortenia.mediacenter.core.http.interceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Gives the handler of a multipart/form-data request the uploaded part in place of the raw body:
 * the first part that names a filename (or else the first part), with that part's content type.
 */
public class MultiPartRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        Header contentType = request.getFirstHeader("Content-Type");
        // The media type is compared case-insensitively, and only requests that can carry a body
        // are touched.
        if (!(request instanceof HttpEntityEnclosingRequest) || contentType == null
                || !contentType.getValue().toLowerCase().startsWith("multipart/form-data")) {
            return;
        }
        int index = contentType.getValue().indexOf("boundary=");
        HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
        if (index < 0 || entityRequest.getEntity() == null) {
            return;
        }
        // Quotes are removed and "--" is prefixed, because each delimiter line in the body is "--"
        // plus the boundary; boundary="abc" gives "--abc".
        String boundary = "--" + contentType.getValue().substring(index + 9).replace("\"", "").trim();
        byte[] body = EntityUtils.toByteArray(entityRequest.getEntity());
        // The closing delimiter includes the CRLF before it, so that CRLF is not counted as part
        // content.
        byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayEntity chosen = null;
        // The first delimiter is searched without a leading CRLF because the body may begin with
        // it directly.
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            // This skips the delimiter and its CRLF: for "--abc\r\n" at 0, the headers start at 7.
            int headerStart = start + boundary.length() + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            // A part with no blank line or no following delimiter ends the scan, as happens at the
            // closing "--abc--".
            int end = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            ByteArrayEntity part = new ByteArrayEntity(java.util.Arrays.copyOfRange(body, headerEnd + 4, end));
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    // The 13 characters of "content-type:" are skipped; a later Content-Type line
                    // overrides an earlier one.
                    part.setContentType(line.substring(13).trim());
                }
            }
            // The first part is kept as a fallback, and a part naming a filename replaces it and
            // stops the scan.
            if (chosen == null || headers.contains("filename=")) {
                chosen = part;
                if (headers.contains("filename=")) {
                    break;
                }
            }
            // Skipping the CRLF puts start back on "--" plus the boundary, which the next pass
            // expects.
            start = end + 2;
        }
        // When no complete part was found, the entity is left in place.
        if (chosen != null) {
            entityRequest.setEntity(chosen);
        }
    }

    /**
     * This is a naive byte search that gives the first index at or after from where the pattern
     * matches, or -1. A negative from counts as 0, and a pattern longer than the data gives -1.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
