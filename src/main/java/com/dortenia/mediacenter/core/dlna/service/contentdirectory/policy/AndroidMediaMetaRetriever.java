/*
 * Reads single metadata values through the platform MediaMetadataRetriever, which is reached only
 * by reflection. One retriever is created in the constructor and reused by every extractMetadata
 * call until release frees it. If it cannot be created, extractMetadata returns null and release
 * does nothing. Frame capture and whole audio or video attribute lists are not offered and throw
 * UnsupportedOperationException.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy;

import com.dortenia.mediacenter.common.util.ReflectionUtils;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.MediaMetaRetriever;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

/**
 * Android多媒体元数据解析工具
 */
public class AndroidMediaMetaRetriever extends MediaMetaRetriever {
    private Object retriever;

    private String lastDataSource;

    public AndroidMediaMetaRetriever() {
        try {
            // Any failure here is swallowed and leaves retriever null, which the null checks below
            // rely on.
            retriever = Class.forName("android.media.MediaMetadataRetriever")
                    .newInstance();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public byte[] captureFrame(String path) {
        throw new UnsupportedOperationException(
                "It doesn't support extractMetadata. ");
    }

    @Override
    public AttributeList extractAudioMetadata(File f) {
        throw new UnsupportedOperationException(
                "It doesn't support extractAudioMetadata. ");
    }

    @Override
    public String extractMetadata(File f, int key) {
        return extractMetadata(f.getPath(), key);
    }

    @Override
    public String extractMetadata(String path, int key) {
        if (retriever != null) {
            // Repeated calls for the same path skip setMode and setDataSource and query the
            // retriever already bound to that file. A new path rebinds it first, so lastDataSource
            // always names the current source.
            if (lastDataSource == null || !lastDataSource.equals(path)) {
                lastDataSource = path;
                ReflectionUtils.invokeMethod(retriever, "setMode",
                        new Class[] { Integer.TYPE },
                        new Object[] { Integer.valueOf(1) });

                ReflectionUtils.invokeMethod(retriever, "setDataSource",
                        this.lastDataSource);
            }

            return (String) ReflectionUtils.invokeMethod(retriever, "extractMetadata",
                    new Class[] { Integer.TYPE }, new Object[] { Integer.valueOf(key) });
        }

        return null;
    }

    @Override
    public AttributeList extractVideoMetadata(File f) {
        throw new UnsupportedOperationException(
                "It doesn't support extractVideoMetadata. ");
    }

    @Override
    public void release() {
        if (retriever != null) {
            ReflectionUtils.invokeMethod(retriever, "release");
        }
    }
}
