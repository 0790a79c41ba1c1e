/*
 * Checks the web screens the launcher opens. Tapping a launcher row either starts an in-app screen
 * or sends the address to another app. Each screen's WebViewClient turns tel links into dial
 * intents and leaves other links to the WebView, the refresh item reloads, and back walks the
 * WebView history before closing. Up returns to the launcher, and the ad layout gains a bottom
 * banner that hides after about twenty seconds. Robolectric's shadows record loads, reloads and
 * started intents, so each step can be read back.
 */
package net.mivorio.dev459376.app637025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static final String APP = "net.mivorio.dev459376.app637025.";

    /** Taps the launcher's row for the named screen and gives the intent it started. */
    private static Intent tapLauncher(String screen) {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is taken as the first child of the content view. A row's position is the index
        // of the screen's full class name in R.array.activity_000_screens, so the test relies on
        // that array's order matching the list's rows.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_screens)).indexOf(APP + screen);
        // The view argument is null; the position and the id both get the same index.
        list.performItemClick(null, row, row);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherOpensWebScreensAndSendsWebsite395961Outside() {
        // An in-app screen gets an explicit component, and launching with that intent makes its
        // WebView load the home page.
        Intent intent = tapLauncher("Website395954");
        assertEquals(APP + "Website395954", intent.getComponent().getClassName());
        Website395954 screen = Robolectric.buildActivity(Website395954.class, intent).setup().get();
        assertEquals("https://example.com/", shadowOf(screen.webView).getLastLoadedUrl());

        intent = tapLauncher("Website395961");
        // This screen is checked for ACTION_VIEW and the page address rather than for a component
        // of the app.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/more"), intent.getData());
    }

    private static void pressBack(Activity screen) {
        // Activity's default back handling acts on the key-up after tracking the key-down, so both
        // are sent; idling afterwards runs posted work such as finishing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void webScreensDialTelLinksAndWalkBackThroughHistory() {
        for (Class<? extends MivorioActivity> type : Arrays.asList(Website395954.class, Website395959.class, Website395960.class)) {
            ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(type).setup();
            MivorioActivity screen = controller.get();
            WebView webView = screen.findViewById(R.id.webView1);
            // The saved state holds the screen's views as well as the WebView's history.
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            // The type's simple name is the assertion message, showing which of the three screens
            // failed; android:viewHierarchyState is the key Activity saves its views under.
            assertTrue(type.getSimpleName(), saved.containsKey("android:viewHierarchyState"));
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String home = shadowOf(webView).getLastLoadedUrl();

            // A tel link is taken by the client (true) and turned into a dial intent for the same
            // URI instead of being loaded.
            assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:5551234"), dial.getData());

            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            // Exactly one reload is expected, so nothing during setup may reload the page.
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            // The WebView follows a link itself, so a page that redirects leaves no history entry.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
            // The last loaded URL is still home, showing the client did not call loadUrl for the
            // link itself.
            assertEquals(type.getSimpleName(), home, shadowOf(webView).getLastLoadedUrl());
            // The history a real WebView keeps of the two pages
            shadowOf(webView).pushEntryToHistory(home);
            shadowOf(webView).pushEntryToHistory("https://example.com/next");
            // The first back finds a page behind the current one, so the WebView goes back and the
            // screen stays open. With one entry left, the second back has nothing behind it and
            // finishes the screen.
            pressBack(screen);
            assertEquals(type.getSimpleName(), home, webView.getOriginalUrl());
            assertFalse(screen.isFinishing());
            pressBack(screen);
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        Website395959 screen = Robolectric.buildActivity(Website395959.class).setup().get();
        // The up item is handled by starting the launcher with FLAG_ACTIVITY_CLEAR_TOP and
        // finishing this screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerLandsInContentAdLayoutAndABottomBannerSlidesOutAfter20s() {
        Website395960 screen = Robolectric.buildActivity(Website395960.class).setup().get();
        ViewGroup ads = screen.findViewById(R.id.contentAdLayout);
        // Before loadAds the layout holds a single child, the screen's content.
        assertEquals(1, ads.getChildCount());

        // The podcast screens' form: a banner at the foot of the screen.
        assertTrue(AdLoader.loadAds(screen, ads));
        // loadAds appends the banner after the existing content, so index 0 stays the content and
        // index 1 is the banner.
        View content = ads.getChildAt(0);
        View bottom = ads.getChildAt(1);
        // The clock advances 19 seconds, short of 20, then 2 more to 21, bracketing the moment the
        // banner is hidden; the content's visibility is left alone.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
    }
}
