/*
 * Shows a web page inside a toolbar activity. The page comes from a bundled asset named by an
 * intent extra, from saved state, or from a default URL in resources. onCreate sets up the
 * WebView. ChromeViewClient handles storage quota and geolocation prompts, and PageViewClient
 * drives the refresh spinner and decides where links go. Page callbacks and menu creation share
 * the loading flag and refreshItem, so the spinner shows whichever happens first. A geolocation
 * prompt is held in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it under request code 1.
 */
package net.mivorio.dev459376.app637025;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website395959 extends MivorioActivity {
	WebView webView;
	/**
	 * A single static helper shared by all instances; only isParentReachable uses it, with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
	int themeId = -1;
	MenuItem refreshItem;
	private int pendingRequest = -1;
	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to ExternalLinks.openExternal
	 * instead of the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it because the menu
	 * may be built after a page has already started loading, and the spinner would otherwise be
	 * missed.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView setting in onCreate and the prompt handling in ChromeViewClient.
	 * While it is false, every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * These hold the WebView's geolocation request while the runtime permission request is
	 * pending. onRequestPermissionsResult answers the request and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if the method is unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	protected final void showProgressIndicator() {
		if (this.refreshItem != null) {
			// Swaps the refresh icon for an indeterminate progress view; onPageFinished restores
			// it by setting the action view to null. If the menu does not exist yet,
			// onCreateOptionsMenu catches up by checking loading.
			MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of -1 means the theme has not been resolved yet.
		if (this.themeId == -1) {
			this.themeId = ActivityCodes.getThemeId(this);
		}
		setToolbarTitle(R.string.Website395959_activity_title);
		// The cookie manager must be created before onResume, onPause and onPageFinished call
		// getInstance. onCreate runs before all of them.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeViewClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new PageViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package a.b gives /data/data/a.b/databases/.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// The plugin state is set only on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom-related settings together. The on-screen zoom buttons stay
		// hidden, so zooming is by gesture only.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands the download's URL and MIME type to any app that can view them. If no app
				// can, ExternalLinks.openExternal gets the URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Website395959.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinks.openExternal(Website395959.this.webView.getContext(), url);
				}
			}
		});
		String NavigationPageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			NavigationPageName = intent.getStringExtra("net.mivorio.dev459376.app637025.NAVIGATION_PAGE");
		}
		if ((NavigationPageName != null) && (!NavigationPageName.equals(""))) {
			this.webView.loadUrl("file:///android_asset/Website395959" + NavigationPageName);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Website395959_webview_content));
		}
		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can swap its icon for the spinner and back.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			showProgressIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps back through the WebView's page history first and leaves the activity only
		// once there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (this.webView != null) {
					this.webView.reload();
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's work while the activity is hidden; onResume undoes this.
		invokeWebViewMethod("onPause");
		// Cookie syncing runs only while the activity is in the foreground and restarts in
		// onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the only request code the geolocation prompt uses. With no pending
			// callback, control falls through to the default case and the superclass handles it.
			case 1: {
				if ((this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
					// An empty result array, as from an interrupted request, counts as denied.
					// Passing false as the last argument means the WebView does not remember the
					// answer and will prompt again.
					boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					break;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// Stores the WebView's history so onCreate can restore it when no navigation extra is
		// given.
		this.webView.saveState(saveState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeViewClient extends android.webkit.WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website395959.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Need to ask for permission!
					pendingGeoCallback = geoCallback;
					pendingGeoOrigin = origin;
					// If the system says an explanation is due, a dialog shows first. OK repeats
					// the permission request, while Cancel or dismissing the dialog denies the
					// page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website395959.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// retry...
										ActivityCompat.requestPermissions(Website395959.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Cancel
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							// Denied!
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website395959.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// Ask for permission!
						ActivityCompat.requestPermissions(Website395959.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// Already have permission!
					geoCallback.invoke(origin, true, false);
				}
			} else {
				// Location not enabled for this activity!
				geoCallback.invoke(origin, false, false);
			}
		}
	}

	private final class PageViewClient extends WebViewClient {

		/**
		 * The last URL this client loaded or let through. A navigation to about:blank reloads it.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView v, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner appears if the menu already exists; otherwise onCreateOptionsMenu shows
			// it later.
			loading = true;
			showProgressIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
			boolean handled = false;
			// Scheme handling runs only for non-empty URLs. ExternalLinks gets the first chance
			// and keeps the URL only if it both recognises and handles it.
			if ((url != null) && (!url.equals(""))) {
				String scheme = null;
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}
				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Website395959.this, url)) {
					return true;
				}
				if (scheme == null) {
					// Do nothing
				} else if (scheme.equals("tel")) {
					try {
						// ACTION_DIAL only opens the dialer with the number filled in. If no
						// dialer exists, a toast appears and the link is still consumed.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						Website395959.this.startActivity(intent);
						this.lastUrl = url;
						return true;
					} catch (Exception e) {
						Toast.makeText(Website395959.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						return true;
					}
				} else if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market"))) {
					try {
						// mailto, geo and market links open in a matching app. If none is
						// installed, the WebView loads the URL itself.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						Website395959.this.startActivity(intent);
						this.lastUrl = url;
						return true;
					} catch (Exception e) {
						view.loadUrl(url);
						this.lastUrl = url;
						return true;
					}
				} else if (scheme.equals("vnd.youtube")) {
					try {
						// YouTube links go to an app that handles them, with the same fallback
						// into the WebView.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						Website395959.this.startActivity(intent);
						this.lastUrl = url;
						return true;
					} catch (Exception e) {
						view.loadUrl(url);
						this.lastUrl = url;
						return true;
					}
				}
			}
			// In this mode every URL is consumed. Asset URLs, and URLs that cannot be opened
			// outside, load in the WebView; the rest open externally.
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinks.openExternal(view.getContext(), url);
							this.lastUrl = url;
						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							this.lastUrl = url;
						}
					} else {
						view.loadUrl(url);
						this.lastUrl = url;
					}
					handled = true;
				} catch (Exception e) {
					view.loadUrl(url);
					this.lastUrl = url;
					handled = true;
				}
			} else if (url.equals("file:///android_asset/webkit/")) {
				// Do nothing
			} else if (!url.equals("about:blank")) {
				// Left to the WebView, which follows a redirect without a history entry for the
				// redirecting page.
				this.lastUrl = url;
			} else {
				// Replaces a blank page with the last recorded URL; after visiting page A, a jump
				// to about:blank loads A again.
				view.loadUrl(this.lastUrl);
				handled = true;
			}
			// Returning false lets the WebView load the URL itself, as for ordinary http links
			// when openExternally is off.
			return handled;
		}
	}
}
