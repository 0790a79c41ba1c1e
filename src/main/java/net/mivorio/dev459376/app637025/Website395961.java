/*
 * Reads a URL from string resources through the application context and, when it is non-null and
 * non-empty, opens it with ExternalLinks.openExternal.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.res.Resources;

public class Website395961 {

	public void runIntent (Context context) {
        Resources resources = context.getApplicationContext().getResources();
		String url = resources.getString(R.string.Website395961_webview_content);
		if (url != null && !url.equals("")) {
			ExternalLinks.openExternal(context, url);
		}
	}
}
