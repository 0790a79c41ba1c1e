/*
 * Hosts a WebView that shows a bundled asset page, a restored session or a default URL from
 * resources, and routes links, downloads, geolocation prompts and lifecycle events around it.
 * UrlWebViewClient decides for each link whether the WebView, another app or ExternalLinks handles
 * it. It also toggles the loading flag that drives the refresh item's progress view.
 * PermissionWebChromeClient parks a geolocation callback in geoCallback and geoOrigin while the
 * runtime permission request is out, and onRequestPermissionsResult answers and clears it. Cookie
 * syncing starts and stops with onResume and onPause, which need the CookieSyncManager instance
 * that onCreate creates first.
 */
package net.mivorio.dev459376.app637025;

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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website395960 extends MivorioActivity {

	/**
	 * -1 marks the theme as unresolved; onCreate looks it up once.
	 */
	int themeId = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private int navigationIndex = -1;
	private boolean openExternally = false;

	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows progress.
	 */
	private boolean loading = false;

	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation request held while the permission request is out; request code 1 in
	 * onRequestPermissionsResult completes and clears it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	WebView webView;

	MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection. If the method doesn't
	 * exist or its call throws, the exception is swallowed and the call does nothing, as it also
	 * does when webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				android.webkit.WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing
			} catch (InvocationTargetException e) {
				// do nothing
			}
		}
	}

	/**
	 * Swaps the refresh icon for an indeterminate progress layout. Before the menu exists
	 * refreshItem is null and nothing happens, which is why onCreateOptionsMenu checks loading.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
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
		return parentChecker.isReachable(this, "material");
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

		if (themeId == -1) {
			themeId = ActivityCodes.getThemeId(this);
		}

		setToolbarTitle(R.string.Website395960_activity_title);

		// Creates the singleton that onPause, onResume and onPageFinished reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PermissionWebChromeClient());  // add client to hold onto permissions
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(geolocationEnabled);
		}
		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// This is needed for support of LocalStorage in WebView
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		// This is needed for support of HTML5 SessionStorage and LocalStorage in WebView
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, zoom support and the wide, zoomed-out initial layout; the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Offers the download to any app that views this URL and MIME type, falling back to
		// ExternalLinks when no activity matches.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// couldn't handle it, so do external
					ExternalLinks.openExternal(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			page = intent.getStringExtra("net.mivorio.dev459376.app637025.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			webView.loadUrl("file:///android_asset/Website395960" + page);
		} else {
			// check to see whether to restore from savedInstanceState
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website395960_webview_content));
			}
		}
		
		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached for showRefreshProgress and onPageFinished, which swap its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back walks the WebView's own history first; only when none is left does the activity's
		// default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// refresh
			if (webView != null) {
				webView.reload();
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView via reflection and stops cookie syncing; onResume undoes both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches the requestPermissions calls in PermissionWebChromeClient. An empty
		// grantResults, as on a cancelled request, counts as denied. The callback is answered with
		// retain false, so the origin is asked again on its next request.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (geoCallback != null && geoOrigin != null) {
				boolean isGranted = false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					isGranted = true;
				}
				geoCallback.invoke(geoOrigin, isGranted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// no pending geolocation request: fall through to the default handling
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses it only when no navigation-page extra is
		// present.
		webView.saveState(outState);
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	private final class PermissionWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated; an estimate of 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied at once; with the permission already
			// held, it is allowed. Otherwise the callback is stored and the permission requested,
			// after a rationale dialog when the system asks for one.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website395960.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					// request permission
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website395960.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

						String message = Website395960.this.getString(R.string.location_permission_request);

						android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the real permission request, whose answer arrives in
								// onRequestPermissionsResult. Cancel, like cancelling the dialog,
								// denies the origin straight away.
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website395960.this, 
											new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// callback, deny location
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// callback, deny location
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website395960.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
					} else {
						// request permission
						ActivityCompat.requestPermissions(Website395960.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class UrlWebViewClient extends WebViewClient {

		/**
		 * Last URL this client handled or let through; a navigation to about:blank loads it again.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
			//do nothing
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				// A null action view restores the plain refresh icon.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true means this client dealt with the URL and the WebView won't load it.
		 * Checks run in order: ExternalLinks, then the tel, mailto/geo/market and vnd.youtube
		 * schemes sent to other apps, then the openExternally choice.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			// An empty URL skips the scheme checks and goes straight to the openExternally choice
			// below.
			if (url == null || url.equals("")) {
				// no scheme to inspect
			} else {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				if (ExternalLinks.canHandle(url)) {
					// Only a successful handle stops here; otherwise the scheme checks still run.
					if (ExternalLinks.handle(Website395960.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					if (scheme.equals("tel")) {
						// launch dialer
						try {
							// ACTION_DIAL opens the dialer with the number filled in, without
							// calling. If no dialer exists, a toast shows and true is still
							// returned, so the WebView never tries to load the tel: URL.
							Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(dial);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// no dialer
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							// If no app takes the intent, the URL is loaded in the WebView
							// instead.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// can't handle it, so reload url
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// no handler
							// can't handle it, so reload url
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// Asset URLs stay in the WebView; any other goes out through ExternalLinks and is
			// shown in the WebView if that throws. Every path here returns true.
			if (openExternally) {

				// if an asset, just show it - don't externalise
				try {
					if (URLUtil.isAssetUrl(url)) {
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					} else {
						try {
							ExternalLinks.openExternal(view.getContext(), url);
							lastUrl = url;
							result = true;
						} catch (ActivityNotFoundException e) {
							// couldn't handle it, so show it
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
				} catch (Exception e) {
					// couldn't handle it, so show it
					view.loadUrl(url);
					lastUrl = url;
					result = true;
				}
			} else {
				// Returning false leaves the loading to WebView itself, which follows a redirect
				// without a history entry for the redirecting page. about:blank reloads lastUrl.
				if (!url.equals("file:///android_asset/webkit/")) {
					// With lastUrl set to page A, a navigation to about:blank loads page A and
					// returns true; any other URL just becomes the new lastUrl. The asset webkit
					// URL changes neither.
					if (!url.equals("about:blank")) {
						lastUrl = url;
					} else {
						view.loadUrl(this.lastUrl);
						result = true;
					}
				}
			}
			return result;
		}

	}

}
