package com.dortenia.mediacenter.core.util;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class M3uDecoder {
    public static final String USERAGENT_STR = "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10";

    /**
     * Counts the length without trailing whitespace; "ab  " has length 2 and is rejected.
     */
    private static boolean isValidLine(String line, int index) {
        int length = line.length();
        while (length > 0 && Character.isWhitespace(line.charAt(length - 1))) {
            length--;
        }
        if (length < 3) {
            return false;
        }
        if (length < line.length()) {
            line.substring(0, length);
        }
        return true;
    }

    public static List<Uri> decodeM3u(String playpath) {
        List<Uri> listuri = new ArrayList<>();
        InputStream in = null;
        BufferedReader reader = null;
        Log.v("m3u", "start decode m3u: path:" + playpath);
        try {
            URL url;
            // Only these two prefixes take the network path; any other value is opened as a local
            // file.
            if (playpath.startsWith("http://") || playpath.startsWith("https://")) {
                url = new URL(playpath);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("User-agent", USERAGENT_STR);
                c.connect();
                in = c.getInputStream();
            } else {
                File file = playpath.startsWith("file://") ? new File(playpath.replace("file://", "")) : new File(playpath);
                in = new FileInputStream(file);
            }
            // GB2312 is used for every source, including HTTP responses, whatever charset the
            // server declares.
            reader = new BufferedReader(new InputStreamReader(in, "GB2312"));
            int lineIndex = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.length() > 0 && line.charAt(0) != '#' && isValidLine(line, lineIndex)) {
                    // trim also strips leading whitespace, which the length check did not
                    // consider.
                    listuri.add(Uri.parse(line.trim()));
                    lineIndex++;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the stream it wraps; in is closed separately for the
            // case where the reader was never created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return listuri;
    }

    /**
     * The suffix test is case-sensitive and needs no dot, so "a.M3U" does not match but "xm3u"
     * does.
     */
    public static boolean isM3u(String path) {
        return path != null && path.endsWith("m3u");
    }

    public static boolean isM3u8(String path) {
        return path != null && path.endsWith("m3u8");
    }
}
