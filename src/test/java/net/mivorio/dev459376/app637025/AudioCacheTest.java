/*
 * Tests the episode cache end to end on Robolectric. A loopback HttpServer serves seeded random
 * bytes as audio, or as a web page for .html paths, and can hold /slow paths halfway through. Each
 * test starts AudioCacheService directly, then runs the IntentService the cache asked for, after
 * sending its intent through a Parcel. It checks outcomes through the cache's status map, the
 * files on disk and the broadcasts the app sent. Downloads and deletes on other threads are waited
 * for by polling with await.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import net.mivorio.dev459376.app637025.CacheItem.CacheStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * AudioCacheService with its FileDownloader, AudioCacheSaver and AudioCacheLoader, each run from
 * the intent the service started, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix for every action and extra name the services use.
     */
    private static final String X = "net.mivorio.dev459376.app637025.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 20000 bytes, sent in two halves of 10000 so that /slow can stop between them.
     */
    private final byte[] audio = new byte[20000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, and the file on disk is compared against
        // them.
        new Random(1).nextBytes(audio);
        // *.html answers as a web page; /slow* sends half the body, then waits for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The Content-Length announces all 20000 bytes before any are sent, so the downloader
            // knows the total from the start even on /slow.
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream body = exchange.getResponseBody();
            body.write(audio, 0, 10000);
            body.flush();
            if (path.startsWith("/slow")) {
                try {
                    // Holds the handler thread until release counts down, which happens in the
                    // cancel test or in tearDown.
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            body.write(audio, 10000, 10000);
            exchange.close();
        });
        // A pooled executor, so one request held in /slow does not block the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The service is created but not bound; tests call its methods directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting first, so stop does not wait on it.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String uri) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Calls onStartCommand directly with start id 1; the cache reacts by recording status and
        // starting worker services.
        cache.onStartCommand(intent.putExtra(X + "extra.FROM_URI", uri), 0, 1);
    }

    /** The next service the app started, as a device hands it over: through a Parcel. */
    private Intent next(Class<?> type) {
        // Takes the intent off Robolectric's queue of started services; it is null when nothing
        // was started.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the app's class loader, extras holding the app's Parcelable types could not be
        // read back from the parcel.
        received.setExtrasClassLoader(type.getClassLoader());
        return received;
    }

    private Intent run(Class<? extends IntentService> type) {
        Intent intent = next(type);
        // handleIntent runs onHandleIntent on the test thread, so the work is done when it
        // returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Runs what the worker posted to the main thread, such as status updates and broadcasts.
        shadowOf(getMainLooper()).idle();
        return intent;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // A copy, taken under the list's lock, as the downloader's thread may still be sending.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((X + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to about 10 s (1000 × 10 ms) and runs the main looper each time, so results
        // posted from worker threads arrive.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        // Fails the test when the condition never held within the wait.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadIsCachedThenServedFromTheCacheThenDeleted() throws Exception {
        String uri = url("/ep.mp3");
        start("DOWNLOAD", uri);
        // The status is QUEUED as soon as the start command is handled, before any downloader has
        // run.
        assertEquals(CacheStatus.QUEUED, cache.getStatus(uri));
        run(FileDownloader.class);

        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getPath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        // The saved file must match the served bytes exactly, both halves.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        List<Intent> progress = sent("FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        // The last progress report shows bytes received equal to the total, both 20000.
        assertEquals(audio.length, last.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, last.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED").size());

        // A second request is answered from the cache, with no download.
        assertTrue(cache.download(uri, false, true));
        Intent cached = sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), cached.getStringExtra(X + "extra.TO_PATH"));
        assertTrue(cached.getBooleanExtra(X + "extra.AUTOPLAY", false));
        // Nothing was queued, which shows no download was started.
        assertNull(shadowOf(app).getNextStartedService());

        start("DELETE", uri);
        // The delete finishes off the main thread, hence the poll.
        await(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(1, sent("AudioCache.broadcast.DELETED").size());

        // A delete that ends after the service is gone still reports it.
        start("DOWNLOAD", uri);
        run(FileDownloader.class);
        assertTrue(cache.deleteCachedFile(uri));
        // The service is destroyed while the delete may still be running, and the second DELETED
        // broadcast is expected anyway.
        cache.onDestroy();
        await(() -> sent("AudioCache.broadcast.DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void webPageAndMissingFileEndInError() {
        String page = url("/page.html");
        start("DOWNLOAD", page);
        run(FileDownloader.class);
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        // Nothing is left at the path the cache assigned.
        assertFalse(new File(cache.getPath(page)).exists());
        Intent error = sent("AudioCache.broadcast.ERROR").get(0);
        assertEquals("Unacceptable content-type.", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(page, error.getStringExtra(X + "extra.FROM_URI"));

        // With no context registered the server answers every path with an error status, so
        // /gone.mp3 fails with no body.
        server.removeContext("/");
        String missing = url("/gone.mp3");
        start("DOWNLOAD", missing);
        run(FileDownloader.class);
        assertEquals(CacheStatus.ERROR, cache.getStatus(missing));
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelEndsInCancelledAndLeavesNoPartialFile() throws Exception {
        String uri = url("/slow.mp3");
        start("DOWNLOAD", uri);
        // Both intents go through onStartCommand, so the download runs on the downloader's own
        // worker thread and the cancel arrives on the main thread while it runs, as on a device.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class).create();
        // onStartCommand on an IntentService queues the intent to its worker thread, unlike
        // handleIntent in run.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        await(() -> !sent("FileDownloader.broadcast.PROGRESS").isEmpty());
        // At least one progress report has arrived, and the server is held halfway, so the
        // download is mid-transfer.
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(uri));

        // stopSelf ends the downloader (its queued copy of the cancel is dropped); the server sends
        // the rest of the file only afterwards.
        cache.cancelDownload(uri);
        // The cancel request the cache just started is delivered to the same running downloader.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        downloader.destroy();
        release.countDown();
        // Waits until two CANCELLED broadcasts have been sent.
        await(() -> sent("FileDownloader.broadcast.CANCELLED").size() == 2);

        assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
        // The half-written file is gone as well.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void switchingFilesSavesTheOldMapBeforeLoadingTheNewOne() {
        cache.requestFile("a.dat");
        // The first request runs only the loader, because no earlier map is open to save.
        run(AudioCacheLoader.class);
        String one = url("/1.mp3");
        String two = url("/2.mp3");
        cache.setPath(one, "/podcasts/1.mp3");
        cache.setCached(one, true);
        cache.setProgressAndStatus(one, 61000, CacheStatus.PAUSED);
        // Only progress is set for two, so its status keeps its default.
        cache.setProgress(two, 1500);

        cache.requestFile("b.dat");
        assertEquals("a.dat", run(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
        assertEquals("b.dat", run(AudioCacheLoader.class).getStringExtra(X + "extra.FILENAME"));
        // one belonged to a.dat's map and is absent once b.dat is loaded.
        assertFalse(cache.contains(one));

        cache.requestFile("a.dat");
        run(AudioCacheSaver.class);
        // Switching back saves b.dat, then reloads a.dat with every value set before the first
        // switch.
        run(AudioCacheLoader.class);
        assertEquals("/podcasts/1.mp3", cache.getPath(one));
        assertTrue(cache.isCached(one));
        assertEquals(CacheStatus.PAUSED, cache.getStatus(one));
        assertEquals(61000, cache.getProgress(one));
        assertEquals(1500, cache.getProgress(two));
        assertEquals(CacheStatus.NONE, cache.getStatus(two));
        // One LOADED broadcast for each loader run: a.dat, b.dat and a.dat again.
        assertEquals(3, sent("AudioCache.broadcast.LOADED").size());
    }
}
