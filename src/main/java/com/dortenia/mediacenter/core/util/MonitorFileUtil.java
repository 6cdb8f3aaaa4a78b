package com.dortenia.mediacenter.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies a stream into a file while telling a listener how far it got; the listener can stop
 * the copy through the StopCommand it receives in onStart.
 */
public class MonitorFileUtil {

    public static final int BUFFER_SIZE = 8192;

    public interface Listener {
        /**
         * @param percentage onUpdate reports percents (done of 100) rather than bytes
         */
        void onStart(StopCommand stopCommand, boolean percentage, long totalBytes);

        void onUpdate(long bytesTransferred, long totalBytes);

        void onStop(long totalBytes, boolean isSuccess);
    }

    public interface StopCommand {
        void execute();
    }

    public static boolean copy(InputStream input, long length, File file, Listener listener,
            boolean percentage) {
        return copyWithChunk(input, length, file, listener, false, percentage);
    }

    /**
     * Reads until the end of the stream, or until length bytes when the length is known and the
     * body is not chunked. Succeeds when not stopped and, for a known length, all of it arrived.
     * The listener may be null. The output file is closed, the input is left to the caller.
     */
    public static boolean copyWithChunk(InputStream input, long length, File file,
            Listener listener, boolean chunked, boolean percentage) {
        final AtomicBoolean stopped = new AtomicBoolean();
        boolean failed = false;
        boolean bounded = !chunked && length >= 0;
        long done = 0;
        long lastPercent = -1;
        if (listener != null) {
            listener.onStart(new StopCommand() {
                @Override
                public void execute() {
                    stopped.set(true);
                }
            }, percentage, length);
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!stopped.get()) {
                int max = bounded ? (int) Math.min(buffer.length, length - done) : buffer.length;
                int read = max > 0 ? input.read(buffer, 0, max) : -1;
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
                done += read;
                if (listener != null && !percentage) {
                    listener.onUpdate(done, length);
                } else if (listener != null && length > 0 && done * 100 / length != lastPercent) {
                    lastPercent = done * 100 / length;
                    listener.onUpdate(lastPercent, 100);
                }
            }
        } catch (IOException e) {
            failed = true;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    failed = true;
                }
            }
        }
        boolean success = !failed && !stopped.get() && (!bounded || done == length);
        if (listener != null) {
            listener.onStop(done, success);
        }
        return success;
    }

    /**
     * The text after the last '.', e.g. "mp4" for "Clip.mp4"; null when the name has no '.'.
     */
    public static String getSuffix(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
