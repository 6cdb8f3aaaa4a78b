/*
 * Downloads media items into a local directory. It builds a file name from the item's title,
 * appending an extension taken from the item's MIME type when the title lacks a known one. It then
 * checks that the resolved path stays inside the target directory and hands the URL and file to
 * the injected DigitalMediaTransfer. setDigitalMediaTransfer must be called before any download
 * that reaches the transfer. A nested Runnable can also fetch a URL with a plain HTTP GET and
 * stream a 200 response body into a file, reporting progress and stops through a MonitorFileUtil
 * listener.
 */
package com.dortenia.mediacenter.dlna.dmd.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.MonitorFileUtil;
import com.dortenia.mediacenter.dlna.dmd.DigitalMediaDownloader;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmt.DigitalMediaTransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DigitalMediaDownloaderImpl extends DigitalMediaDownloader {

    /**
     * Collaborator that performs the actual copy; both File-based download overloads end in a call
     * on it, so it must be set first.
     */
    private DigitalMediaTransfer transfer;

    /**
     * logger.
     */
    private Log                  log = LogFactory.getLog(getClass());

    /**
     * <p>
     * 根据媒体的标题生成文件名，标题没有已知扩展名时按MIME类型补上扩展名. <br>
     * 
     * @param mediaItem 媒体项
     * @return 文件名
     */
    private String buildFileName(MediaItem mediaItem) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String title = mediaItem.getTitle();
        String suffix = MonitorFileUtil.getSuffix(title);

        if (!mimeTypeMap.hasExtension(suffix)) {
            // Reached when the title's suffix is not a known extension; for example, a title
            // "Track 1" whose MIME type maps to "mp3" becomes "Track 1.mp3".
            String extension = mimeTypeMap.getExtensionFromMimeType(mediaItem
                    .getMimeType());

            // When the MIME type has no mapped extension, the title is used unchanged as the file
            // name.
            if (extension != null) {
                title = title + "." + extension;
            }
        }

        return title;
    }

    @Override
    public boolean download(MediaItem mediaItem, File destDirectory) {
        // A missing item or URL is reported as false rather than thrown, matching the
        // directory-creation failure below.
        if (mediaItem == null || mediaItem.getResourceURL() == null) {
            log.error("the 'resourceURL' property of mediaItem can not be null. ");
            return false;
        }

        if (!destDirectory.exists()) {
            // mkdirs also creates missing parent directories; if creation fails the download is
            // abandoned with false.
            if (!destDirectory.mkdirs()) {
                log.error("Create dir failed. " + destDirectory.getAbsolutePath());
                return false;
            }
        }

        // Covers a path that exists but is a regular file; this case goes through Assert instead
        // of returning false.
        Assert.isTrue(destDirectory.isDirectory(), "destDirectory is not Directory");

        // The title may contain path separators or ".." segments, so the joined path is checked
        // against the directory before anything is written.
        File destFile = new File(destDirectory.getAbsolutePath()
                + File.separator + buildFileName(mediaItem));
        if (!isInsideDirectory(destDirectory, destFile)) {
            log.error("Invalid file name. " + destFile.getAbsolutePath());
            return false;
        }
        return transfer.download(mediaItem.getResourceURL(), destFile,
                mediaItem.getDefaultMimeType(), mediaItem.getSize());
    }

    @Override
    public boolean download(MediaItem mediaItem, String destDirectory) {
        return download(mediaItem, new File(destDirectory));
    }

    @Override
    public boolean download(String resourceURL, File destFile) {
        // A URL that fails the length check is logged and rejected without reaching the transfer.
        if (!StringUtils.hasLength(resourceURL)) {
            log.error("the resourceURL can not be null. ");
            return false;
        }

        return transfer.download(resourceURL, destFile);
    }

    public void setDigitalMediaTransfer(DigitalMediaTransfer transfer) {
        this.transfer = transfer;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
     * separator keeps a sibling such as /media/music2/a from matching the base /media/music. If
     * either path cannot be resolved, the file is treated as outside the directory.
     */
    private boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * <p>
     * 下载任务，可以直接由线程执行. <br>
     */
    private class DownloadTask implements Runnable {
        // 下载的URL
        String                 url;

        // 目标文件
        File                   file;

        // 监听器，定义了下载期间的各种事件回调
        MonitorFileUtil.Listener  listener;

        public DownloadTask(String url, File file, MonitorFileUtil.Listener listener) {
            this.url = url;
            this.file = file;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A fresh client is created for each run, and its connection manager is shut down in
            // the finally block, so no connections outlive the task.
            HttpClient httpClient = HttpUtil.getDefaultHttpClient();
            HttpGet get = null;
            try {
                get = new HttpGet(url);
                HttpResponse response = httpClient.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 ends the run quietly: nothing is written and the
                // listener is not called.
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream input = entity.getContent();
                    // HttpClient reports -1 here when the response carries no Content-Length, as
                    // with chunked bodies.
                    long length = entity.getContentLength();
                    Header[] transferEncoding = response
                            .getHeaders("Transfer-Encoding");

                    boolean transferEncodingChunked = false;
                    // Only the first Transfer-Encoding header is inspected, and it is compared
                    // case-insensitively.
                    if (transferEncoding != null && transferEncoding.length > 0) {
                        transferEncodingChunked = "Chunked"
                                .equalsIgnoreCase(transferEncoding[0].getValue());
                    }
                    MonitorFileUtil.copyWithChunk(input, length, file, listener,
                            transferEncodingChunked, false);
                }
            } catch (Exception e) {
                log.error("Download Error: " + e.getMessage());
                // Any failure, including one during the copy, is reported to the listener as a
                // stop with zero bytes and a false flag.
                if (listener != null) {
                    listener.onStop(0L, false);
                }
            } finally {
                if (get != null) {
                    // Aborting the request releases the underlying connection whether the body was
                    // fully read or the run failed part-way.
                    get.abort();
                }
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
