/*
 * Hosts a WebView that shows a bundled asset page, a restored session or a configured start URL,
 * with ads and a toolbar refresh item. PageClient routes link taps: some schemes go to other apps,
 * and the rest load in place or, with openExternally, outside the app. Its start and finish
 * callbacks toggle isPageLoading and a spinner on the refresh item. ChromeClient parks geolocation
 * prompts in the pending callback and origin until onRequestPermissionsResult receives the answer
 * under request code 1. Lifecycle methods pause and resume the WebView and cookie syncing
 * together.
 */
package net.mivorio.dev459376.app637025;

import android.Manifest;
import android.app.Dialog;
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website395954 extends MivorioActivity {

	//region Instance Data
	WebView webView;

	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why every use checks it.
	 */
	MenuItem refreshItem;

	private int savedIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to other apps instead of the
	 * WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * spinner for a load that began before the menu was built.
	 */
	private boolean isPageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Both are set together when a geolocation prompt must wait for the runtime permission, and
     * onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityCodes only in that case.
	 */
	int themeId = -1;
	//endregion

	//region Activity Event Handlers
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (themeId == -1) themeId = ActivityCodes.getThemeId(this);

		setToolbarTitle(R.string.Website395954_activity_title);

		// Created here because onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        // WebView settings read geolocationEnabled and zoomEnabled only here, at creation. With
        // the field defaults, geolocation is off and zoom is on.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes to any app that views the URL with its MIME type. If none is installed,
		// ExternalLinks.openExternal is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openExternal(webView.getContext(), url);
                }
			}
		});

		String page = "";
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, and the check below treats that
		// like an empty page.
		if (intent != null) page = intent.getStringExtra("net.mivorio.dev459376.app637025.NAVIGATION_PAGE");

		if (page != null && !page.equals("")) {
			webView.loadUrl("file:///android_asset/Website395954" + page);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website395954_webview_content));
			}
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);

	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView back/forward list in the same bundle that onCreate passes to
		// restoreState.
		webView.saveState(outState);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
	protected void onResume()
	{
		super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause()  {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the activity handles it only when no earlier page
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);        
	}

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A load can start before the menu exists, so the spinner is restored here from
        // isPageLoading.
        if (isPageLoading) showProgressIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload keeps the current URL, and the resulting onPageStarted swaps the icon for
                // the spinner.
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region Dynamic Theme Support
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

	/**
	 * Swaps the refresh icon for an indeterminate progress view; onPageFinished sets the action
	 * view back to null to restore the icon. It does nothing before the menu exists.
	 */
	protected final void showProgressIndicator() {
		if(refreshItem != null) 
		{
	        MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Calls the named no-argument WebView method through reflection. If the method is missing,
     * inaccessible or throws, the call is skipped with no error.
     */
    private void invokeWebViewMethod(String method) {
        if(webView != null)
        {
            try {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }
    //endregion

    //region Request Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request code ChromeClient uses for the location permission.
        switch (requestCode) {
            case 1:
                boolean allow = false;

                // If request is cancelled, the result arrays are empty.
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        allow = true;
                    }
                    // The final false tells the WebView not to keep the answer, so the origin asks
                    // again next time. Clearing the pair afterwards stops a later result from
                    // answering the same callback twice.
                    pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    break;
                }
                // without a pending location request the base class handles the result
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion

    //region Chrome and Page Clients
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the database estimates it needs; an estimate of 5 MB gives a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation disabled every origin is refused without asking. If fine location
            // is already granted the origin is allowed at once. Otherwise the answer waits for the
            // permission flow.
            if(geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website395954.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Stored before any dialog or request, so the dialog buttons or
                    // onRequestPermissionsResult can answer the WebView later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website395954.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean allow = false;
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Website395954.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Don't allow location
                                        pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the explanation dialog without a button refuses location,
                        // like the Cancel button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);

                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website395954.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website395954.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

	}
	
	private final class PageClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed to another app; it starts empty, and
         * about:blank navigations reload it.
         */
        String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and the spinner, then asks CookieSyncManager to sync cookies
			// now.
			isPageLoading = false;
			if(refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			isPageLoading = true;
			showProgressIndicator();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

        /**
         * Returns true when this method dealt with the URL, in another app or by loading it
         * itself, and false to let the WebView load it. ExternalLinks gets the first chance. Then
         * tel opens the dialer, and mailto, geo, market and vnd.youtube open a viewing app,
         * falling back to the WebView when none can take the intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url == null || url.equals("")) {
			} else {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				if (ExternalLinks.canHandle(url) && ExternalLinks.handle(Website395954.this, url)) {
					return true;
				}
				if (null != scheme) {
					if (scheme.equals("tel")) {
						try {
                            Intent invokeDialer = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(invokeDialer);
							lastUrl = url;
							return true;
                        } catch (Exception e) {
                            // A failed dial still returns true, so the WebView never tries to load
                            // a tel URL itself.
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
							lastUrl = url;
							return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
							lastUrl = url;
							return true;
                        }
					} else if (scheme.equals("vnd.youtube")) {
						try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(viewIntent);
							lastUrl = url;
							return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
							lastUrl = url;
							return true;
                        }
					}
				}
			}

			// With openExternally, asset pages load in the WebView and other URLs go to another
			// app, falling back to the WebView; each of these paths returns true. Without it, the
			// webkit asset URL returns false and leaves lastUrl unchanged.
			boolean handled = false;
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
					    	ExternalLinks.openExternal(view.getContext(), url);
							lastUrl = url;
					    	handled = true;
				        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
							lastUrl = url;
					    	handled = true;
						}
					} else {
                        view.loadUrl(url);
						lastUrl = url;
				    	handled = true;
					}
				} catch (Exception e) {
                    view.loadUrl(url);
					lastUrl = url;
			    	handled = true;
				}
			} else {
				// Returning false here lets the WebView load the URL itself, following any redirect
				// without a history entry for the redirecting page. about:blank reloads lastUrl
				// instead and leaves lastUrl unchanged.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						lastUrl = url;
					} else {
                        view.loadUrl(lastUrl);
						handled = true;
					}
				}
			}
			return handled;
		}
	}
    //endregion
}
