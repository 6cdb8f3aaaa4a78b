/*
 * Static helpers for HTTP work with the Apache client. They add a query parameter to a URL string,
 * build a client with 15-second connect and read timeouts, fetch an image into a Drawable, split a
 * query string or a request path, and render headers and responses as text. No method keeps state,
 * so they can be called in any order.
 */
package com.dortenia.mediacenter.core.util;

import android.graphics.drawable.Drawable;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.http.Parameter;
import com.dortenia.mediacenter.core.http.ParameterList;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpUtil {
    public static final int TIMEOUT_MILLISEC = 15000;

    /**
     * Appends param=value after '?' when the URL has no '?' past its first character, and after
     * '&' otherwise. For example, "/a" with (x,1) gives "/a?x=1", and adding (y,2) then gives
     * "/a?x=1&y=2". Input that StringUtils.isEmptyObj treats as empty, or that already contains
     * the text param=value, comes back unchanged.
     */
    public static String appendParameter(String requestStr, String param, String value) {
        if (!StringUtils.isEmptyObj(requestStr)) {
            if (requestStr.indexOf(param + "=" + value) == -1) {
                String str = "?";
                if (requestStr.indexOf("?") > 0) {
                    str = "&";
                }
                requestStr = new StringBuilder().append(requestStr).append(str).append(param)
                        .append("=").append(value).toString();
            }
        }
        return requestStr;
    }

    public static HttpClient getDefaultHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        return new DefaultHttpClient(httpParams);
    }

    /**
     * Returns null on a non-200 status or on any exception. Each call builds its own client and
     * shuts down its connection manager in finally.
     */
    public static Drawable getDrawableByURL(String uri) {
        Drawable drawable = null;
        HttpClient httpClient = getDefaultHttpClient();
        try {
            HttpGet request = new HttpGet(new URI(uri));
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream is = response.getEntity().getContent();
                drawable = Drawable.createFromStream(is, "src");
                is.close();
            }
            // Runs whether or not the body was read, including on a non-200 status.
            request.abort();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return drawable;
    }

    /**
     * Splits the query into name/value pairs in order, with no URL decoding. For example,
     * "/p?a=1&b=2" gives (a,1),(b,2), and a name with no '=' gets an empty value. pos always
     * points at the '?' or '&' before the next name, and -1 ends the loop.
     */
    public static ParameterList getParameterList(String uri) {
        ParameterList parameters = new ParameterList();
        if (uri == null) {
            return parameters;
        }
        int pos = uri.indexOf('?');
        if (pos < 0) {
            return parameters;
        }
        while (pos > 0) {
            String name, value;
            pos++;
            int idx1 = uri.indexOf('=', pos);
            int amp = uri.indexOf('&', pos);
            if (idx1 < 0 || (amp > 0 && amp < idx1)) {
                // a bare flag: its name runs to the next '&' and its value is empty
                parameters.add(new Parameter(uri.substring(pos, amp > 0 ? amp : uri.length()), ""));
                // When the bare flag is the last parameter, amp is -1 and the loop ends.
                pos = amp;
                continue;
            }
            name = uri.substring(pos, idx1);
            int idx2 = uri.indexOf('&', idx1 + 1);
            if (idx2 > 0) {
                value = uri.substring(idx1 + 1, idx2);
                pos = idx2;
            } else {
                value = uri.substring(idx1 + 1, uri.length());
                pos = -1;
            }
            parameters.add(new Parameter(name, value));
        }
        return parameters;
    }

    /**
     * Removes regexp matches, then keeps the text after tag plus one more character, URL-decodes
     * it and splits it on '/'. For example, "/content/a%20b/c" with tag "content" gives begin
     * 1+7+1=9 and the fields ["a b","c"]. Decoding comes before the split, so an encoded %2F also
     * splits. If tag is absent, begin is tag.length().
     */
    public static String[] getRequestPathFields(HttpRequest request, String tag, Pattern regexp) {
        String target = request.getRequestLine().getUri();
        if (regexp != null) {
            target = regexp.matcher(target).replaceAll("");
        }
        int begin = target.indexOf(tag) + tag.length() + 1;
        target = target.substring(begin);
        target = urlDecode(target);
        return target.split("/");
    }

    /**
     * The "Name: value" strings are joined by CSVUtils.listToCSV with ',' as the separator and
     * wrapped in brackets.
     */
    public static String headersToString(Header[] headers) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        List<String> lists = new ArrayList<String>();
        for (Header header : headers) {
            lists.add(header.getName() + ": " + header.getValue());
        }
        sb.append(CSVUtils.listToCSV(lists, ",", false));
        sb.append("]");
        return sb.toString();
    }

    public static String responseToString(HttpResponse response) {
        StringBuffer sb = new StringBuffer();
        sb.append(response.getStatusLine().toString());
        sb.append(", headers = [");
        // headersToString adds its own brackets, so the result reads "status, headers = [[...]]".
        sb.append(headersToString(response.getAllHeaders()));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Decodes as UTF-8, turning '+' into a space. A null input returns null, and the
     * encoding-exception branch returns url unchanged.
     */
    public static String urlDecode(String url) {
        if (url != null) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return url;
        } else {
            return null;
        }
    }
}
