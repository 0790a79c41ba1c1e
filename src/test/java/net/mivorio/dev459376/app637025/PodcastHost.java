/*
 * Stands in for the device's surroundings in the screen tests. Its constructor starts an HTTP
 * server on a free loopback port and makes it the default proxy, so every URL the app opens is
 * answered from the answers map or from files under stubs/podcast-host. close undoes the proxy and
 * the property, and must run after each test. runStartedServices and service work together:
 * started intents are drained from Robolectric and delivered either to IntentServices or to bound
 * instances that service creates and caches by class name. This helper's own bind intents carry a
 * category so that they are skipped. The static helpers read rows, dialogs and menus, idling the
 * main looper first so posted work is visible.
 */
package net.mivorio.dev459376.app637025;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app meets outside itself in the screen tests, as a device would give it: the podcast
 * host, serving stubs/podcast-host from a server on an ephemeral loopback port that is the proxy
 * of every HTTP request (so the address the app names, 127.0.0.1:8637, answers from it); the app's
 * real services, bound and created by Robolectric; and the services the app starts, run in turn.
 */
final class PodcastHost {

    static final String X = "net.mivorio.dev459376.app637025.";
    /**
     * Marks this helper's own binds, which Robolectric lists among the started services.
     */
    private static final String BIND = "PodcastHost.BIND";

    /**
     * Answers by path prefix, tried before the files.
     */
    final Map<String, HttpHandler> answers = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer server;
    /**
     * The proxy selector in force before this host; close restores it so later tests get their
     * own.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    /**
     * Service instances by class name, filled by the bind callbacks in service() and kept for this
     * host's lifetime.
     */
    private final Map<String, Service> bound = new HashMap<>();

    PodcastHost() throws IOException {
        // Set before any activity binds, so Robolectric creates and connects the app's real
        // services; close clears it.
        System.setProperty("robolectric.bindRealServices", "true");
        // Port 0 lets the system choose a free port; the app never needs to know it, because all
        // traffic goes through the proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets several requests be served at the same time rather than one by one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        final Proxy host = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Every URI, whatever its host and port, is sent to the loopback server as an HTTP proxy,
        // which receives the full request URI and uses only its path.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(host);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Prefix match over an unordered concurrent map; any key the path starts with takes the
        // request, and the files are then not consulted.
        for (Map.Entry<String, HttpHandler> answer : answers.entrySet()) {
            if (path.startsWith(answer.getKey())) {
                answer.getValue().handle(exchange);
                return;
            }
        }
        // The request path maps under stubs/podcast-host relative to the working directory, for
        // example /Podcast25136/episode2.wav.
        File file = new File("stubs/podcast-host" + path);
        if (!file.isFile()) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // A .wav file is sent as audio; anything else is sent as XML.
        send(exchange, 200, path.endsWith(".wav") ? "audio/x-wav" : "text/xml", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is given up front; an empty body passes 0, which HttpServer treats as chunked
        // with no data written, and close ends it.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    void close() {
        // Restores the proxy first, then stops the server at once without waiting for open
        // exchanges.
        ProxySelector.setDefault(previous);
        server.stop(0);
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Runs every service the app has started, and those they start in turn, each on the test
     * thread: an IntentService handles its intent, a bound service gets it in onStartCommand.
     * Intents are passed through a Parcel, as a device hands them over. Robolectric lists the app's
     * binds there too; those name the services' START actions, which do nothing.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        // Idles first, so startService calls posted to the main looper are recorded before the
        // queue is read.
        shadowOf(getMainLooper()).idle();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            // The round trip through a Parcel drops anything an Intent would not carry across
            // processes.
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Extras are unparcelled lazily; the service's class loader lets app classes inside
            // them be found.
            intent.setExtrasClassLoader(type.getClassLoader());
            // Binds from service() show up here too; skipping them keeps a bind intent from being
            // handled as a start.
            if (intent.hasCategory(BIND)) {
                continue;
            } else if (IntentService.class.isAssignableFrom(type)) {
                // A fresh IntentService instance for each intent, created and run synchronously.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                // Other services get the intent on the bound instance, which service() creates if
                // needed; startId is always 1.
                service(type).onStartCommand(intent, 0, 1);
            }
            // Idling after each service queues whatever it started, so the loop runs those too.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * The running instance of a bound service, binding to it (and so creating it) if needed.
     */
    Service service(Class<?> type) {
        if (!bound.containsKey(type.getName())) {
            // The BIND category marks this bind for runStartedServices to skip, and
            // BIND_AUTO_CREATE makes Robolectric create the service.
            app.bindService(new Intent(app, type).addCategory(BIND), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder is the app's ServiceBinder, whose serviceReference yields the
                    // instance kept in bound.
                    bound.put(type.getName(), (Service) ((ServiceBinder<?>) binder).serviceReference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // The connection is delivered on the main looper, so idling here fills bound before
            // the lookup below.
            shadowOf(getMainLooper()).idle();
        }
        return bound.get(type.getName());
    }

    /**
     * An episode screen, opened on the list's first row, downloads the episode from its menu and
     * keeps the position the cache holds for it while nothing plays; opened with no episode named,
     * the screen offers nothing to download.
     */
    void downloadKeepsTheSavedPositionAndNoEpisodeOffersNoDownload(Activity list, Class<? extends Activity> screen, String uri) throws Exception {
        Activity episode = Robolectric.buildActivity(screen, new Intent(list, screen).putExtra("TRACK_INDEX", 0)).setup().get();
        runStartedServices();
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        // A position saved before the download must come through it unchanged.
        cache.setProgress(uri, 30000);
        shadowOf(episode).clickMenuItem(R.id.download);
        runStartedServices();
        assertTrue(cache.isCached(uri));
        assertEquals(30000, cache.getProgress(uri));

        // No TRACK_INDEX extra: the screen has no episode, and its download item must be hidden.
        Activity none = Robolectric.buildActivity(screen, new Intent(list, screen)).setup().get();
        runStartedServices();
        assertFalse(shadowOf(none).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    /**
     * Waits for work on other threads, running the main looper meanwhile.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about ten seconds in all, idling the looper each time so
        // main-thread callbacks run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test instead of waiting any longer.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The text of a view below root: a list row, a screen's window or a dialog's.
     */
    static String text(View root, int view) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) root.findViewById(view)).getText().toString();
    }

    static String text(Activity activity, int view) {
        return text(activity.getWindow().getDecorView(), view);
    }

    /**
     * The text of a view in the list's row at index, once the list has laid its rows out.
     */
    static String row(RecyclerView list, int index, int view) {
        shadowOf(getMainLooper()).idle();
        return text(list.getChildAt(index), view);
    }

    /**
     * The context menu of the list's row at index, as a long press opens it.
     */
    static ListView contextMenu(RecyclerView list, int index) {
        shadowOf(getMainLooper()).idle();
        // The long press opens the row's menu, which the screen shows as an AlertDialog.
        list.getChildAt(index).performLongClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Picks the entry with that text in the context menu of the list's row at index.
     */
    static void pickContextItem(RecyclerView list, int index, String entry) {
        ListView menu = contextMenu(list, index);
        // Clicks every entry with that text; if none matches, nothing is clicked and no error is
        // raised.
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }
}
