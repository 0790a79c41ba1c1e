/*
 * Fetches and classifies a Shoutcast status page off the main thread. doInBackground swaps the
 * stream's path for /7.html on the same host, sends a browser-like request with fixed timeouts,
 * reads a bounded amount of the body and passes it to ShoutcastInfo.parse. Every outcome becomes
 * one STATUS_ code. That code goes to onStatus when the listener is the richer
 * StreamInfoTask.Listener, and this happens before the method returns. The method never returns
 * null: failures fall back to ShoutcastInfo.empty().
 */
package net.mivorio.dev459376.app637025;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics: given the stream's location, it reads the status page
 * (7.html) at the root of the stream's Shoutcast server into a ShoutcastInfo. When nothing usable
 * comes back the listener gets ShoutcastInfo.empty().
 */
public class StreamInfoTask extends BaseInfoTask<String, ShoutcastInfo> {

    /**
     * The page was read.
     */
    public static final int STATUS_OK = 0;
    /**
     * The server answered with a page that is not a status line.
     */
    public static final int STATUS_MALFORMED = -1;
    /**
     * The server could not be reached or read; this may pass.
     */
    public static final int STATUS_UNREACHABLE = -2;
    /**
     * The server answered with an HTTP error: it has no status page.
     */
    public static final int STATUS_NO_PAGE = -3;

    /**
     * Used for both the connect and the read timeout, and each applies on its own, so a slow
     * server can take up to 15 s to connect and then up to 15 s per read.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 8192;

    /**
     * A Listener that is also told how the status page answered, for example to skip a location
     * whose server has no status page the next time (STATUS_MALFORMED and STATUS_NO_PAGE).
     */
    public interface Listener extends BaseInfoTask.Listener {
        /**
         * Called on the task's worker thread, before onResult.
         *
         * @param location The stream location the task was given.
         * @param status   One of the STATUS_ constants.
         */
        void onStatus(String location, int status);
    }

    public StreamInfoTask(final BaseInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... locations) {
        // Only the first location is used; calling execute with no argument would throw here.
        String location = locations[0];
        ShoutcastInfo info = null;
        int status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(location), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Shoutcast servers give the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getResponseCode sends the request. Any code other than 200 counts as no status
                // page, and the body is never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_NO_PAGE;
                } else {
                    info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
                    // A null from parse means the server answered but not with a status line.
                    status = info != null ? STATUS_OK : STATUS_MALFORMED;
                }
            } finally {
                // Runs on both branches and also when reading or parsing throws, so the connection
                // is released whatever the outcome.
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad location ends here as well, just
            // like timeouts and refused connections.
            status = STATUS_UNREACHABLE;
        }
        // Listeners that only implement BaseInfoTask.Listener get the result without a status.
        if (listener instanceof Listener) {
            ((Listener) listener).onStatus(location, status);
        }
        return info != null ? info : ShoutcastInfo.empty();
    }

    /**
     * The page's first MAX_PAGE_BYTES bytes; a status page is far shorter.
     */
    private static String readPage(final InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The size check comes before each read, so the loop ends at end of stream (-1) or at the
        // first check after the page has reached MAX_PAGE_BYTES.
        for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
            page.write(buffer, 0, n);
        }
        // Bytes that are not valid UTF-8 are decoded as replacement characters rather than
        // failing.
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }
}
