/*
 * canHandle and handle pass intent: links on to the app they name, and openExternal sends any URL
 * to a viewing app. handle turns failure into false, while openExternal lets the exception reach
 * its caller.
 */
package net.mivorio.dev459376.app637025;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links outside the app. The web screens offer it every link first: intent: links name the
 * app that shows them, so a WebView cannot load them and they are handed off here.
 */
public final class ExternalLinks {

    private ExternalLinks() {
    }

    /**
     * True for the links handle() takes: intent: URIs.
     */
    public static boolean canHandle(String url) {
        // A null url is never taken, and the test is case-sensitive, so a link starting with
        // "INTENT:" is not taken either.
        return url != null && url.startsWith("intent:");
    }

    /**
     * Starts the app an intent: link names. Returns false when the link does not parse or no app
     * takes it, so the screen handles the link itself.
     */
    public static boolean handle(Activity activity, String url) {
        try {
            // URI_INTENT_SCHEME reads the intent: form of the link back into an Intent.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // The link is started from the given activity, so it opens in that activity's task.
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in the app that views it (a browser for web pages). Throws
     * ActivityNotFoundException when there is none.
     */
    public static void openExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity can only start an activity in a task of its own.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
