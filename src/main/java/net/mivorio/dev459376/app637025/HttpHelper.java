/*
 * A caller gets a 2xx connection from openConnection, can test its type with
 * isUnacceptableContentType, then hands it to downloadToFile. Failures come back as IOException.
 * openConnection disconnects before it throws on a bad status, and downloadToFile always
 * disconnects when it ends.
 */
package net.mivorio.dev459376.app637025;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP requests for the downloader: a connection that answered 2xx, a content-type check and the
 * copy of a response body into a file.
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Told how a download goes. A download first hands onBytesWritten the number of bytes it will
     * write, when the server states it, so the listener's running sum is the expected total (0 when
     * unknown). onProgress then gets the bytes written so far after each block.
     */
    public interface ProgressCallback {
        /**
         * Returning true stops the download.
         */
        boolean onProgress(long currentBytes);

        void onBytesWritten(long lastCount);
    }

    /**
     * Opens url and returns the connection once it answers 2xx. acceptHeader and userAgent are sent
     * when not null. Any other answer throws an IOException naming the status.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent,
                                                   final int connectTimeout, final int readTimeout) throws IOException {
        URLConnection opened = new URL(url).openConnection();
        // A file: or other non-HTTP URL opens another kind of URLConnection, so it is turned away
        // before the cast.
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers have to be set before
        // this call.
        int code = connection.getResponseCode();
        // Integer division keeps the first digit: 204 / 100 is 2 and passes, while 404 / 100 is 4
        // and throws.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters, is one of unacceptable. For
     * example "text/html; charset=UTF-8" matches "text/html".
     */
    public static boolean isUnacceptableContentType(final HttpURLConnection connection, final Collection<String> unacceptable) {
        String type = connection.getContentType();
        // A response with no Content-Type header is never turned away.
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        // "text/html ; charset=UTF-8" becomes "text/html", and the case-blind compare also matches
        // "Text/HTML".
        type = (end >= 0 ? type.substring(0, end) : type).trim();
        for (String mimeType : unacceptable) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file. When callback stops the download, or reading fails,
     * the partial file is deleted, so a later download never takes it for a complete one.
     */
    public static void downloadToFile(final HttpURLConnection connection, final File file, final ProgressCallback callback) throws IOException {
        // Becomes true only when the loop reaches end of stream. A stop or an exception leaves it
        // false, so the outer finally deletes the file.
        boolean complete = false;
        try {
            int length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown or larger than an int, so such
            // downloads add nothing to the expected total.
            if (callback != null && length > 0) {
                callback.onBytesWritten(length);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // written is a long, so byte counts stay right past 2 GB.
                byte[] buffer = new byte[8192];
                long written = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (callback != null && callback.onProgress(written)) {
                        // Returning here still runs both finally blocks: the streams close, the
                        // connection drops, and the partial file is deleted.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
