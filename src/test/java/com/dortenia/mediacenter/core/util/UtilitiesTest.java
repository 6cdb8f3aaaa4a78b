package com.dortenia.mediacenter.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpDatesStorageFilterAndListeners() {
        assertEquals("3", HttpUtil.getParameterList("/export?x=1&id=3").getValue("id"));
        assertEquals("", HttpUtil.getParameterList("/export?x=1").getValue("id"));
        assertEquals("3", HttpUtil.getParameterList("/export?x&id=3").getValue("id"));
        assertEquals(1, HttpUtil.getParameterList("/export?x").size());
        assertEquals("/a?x=1&id=3", HttpUtil.appendParameter("/a?x=1", "id", "3"));
        assertEquals("/a?id=3", HttpUtil.appendParameter("/a?id=3", "id", "3"));
        assertArrayEquals(new String[] {"x y", "z"}, HttpUtil.getRequestPathFields(
                new BasicHttpRequest("GET", "/img/x%20y/z?t=1"), "img", Pattern.compile("\\?.*")));
        assertEquals("[A: 1,B: 2]", HttpUtil.headersToString(new Header[] {new BasicHeader("A", "1"),
                new BasicHeader("B", "2")}));

        assertEquals(Integer.valueOf(3725), DateUtils.timeToSeconds("1:02:05.500"));
        assertNull(DateUtils.timeToSeconds("02:05"));
        assertEquals("01:02:05", DateUtils.timeToHHMMSS(3725000));
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", DateUtils.formatRFC1123(new Date(0)));

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new File(LocalStorageProvider.getDownloadLocalPath(app)).isDirectory());
        LocalStorageProvider.scanMediaFile(app, "/sdcard/a.mp3");
        assertEquals(Uri.fromFile(new File("/sdcard/a.mp3")), shadowOf(app).getBroadcastIntents().get(0).getData());

        DirectoryFilter.initFilter();
        assertFalse(DirectoryFilter.accept(new File("/sdcard/lost.dir")));
        assertTrue(DirectoryFilter.accept(new File("/sdcard/Music")));

        ListenerList listeners = new ListenerList();
        assertTrue(listeners.add("a"));
        assertFalse(listeners.add("a"));
        assertEquals(1, listeners.size());
    }

    @Test
    public void decodesM3uFromFileAndHttp() throws Exception {
        byte[] m3u = "#EXTM3U\nhttp://media/a.mp3\n  \n#x\nb.mp3  \n".getBytes(StandardCharsets.US_ASCII);
        File file = tmp.newFile("list.m3u");
        Files.write(file.toPath(), m3u);
        assertEquals("[http://media/a.mp3, b.mp3]", M3uDecoder.decodeM3u(file.getPath()).toString());

        String host = System.getProperty("mediacenter.host");
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/list.m3u", ex -> {
            ex.sendResponseHeaders(200, m3u.length);
            ex.getResponseBody().write(m3u);
            ex.close();
        });
        server.start();
        try {
            assertEquals("[http://media/a.mp3, b.mp3]", M3uDecoder.decodeM3u("http://" + host + ":"
                    + server.getAddress().getPort() + "/list.m3u").toString());
        } finally {
            server.stop(0);
        }
    }
}
