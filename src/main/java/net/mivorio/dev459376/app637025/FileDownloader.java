/*
 * Downloads one URL at a time to a local file on the IntentService worker thread, and reports each
 * stage by broadcast (DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED), each carrying the
 * source URI. onStartCommand runs on the main thread, so a CANCEL intent can set the volatile
 * cancelled flag and the listener's flag while a download is still running in onHandleIntent.
 * currentUri, cancelled and listener are the state shared between those two threads. downloadFile
 * does the transfer through HttpHelper while holding a Wi-Fi lock, and onHandleIntent picks the
 * final broadcast.
 */
package net.mivorio.dev459376.app637025;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced by a new ProgressListener for every download that reaches the network step, so a
     * cancel only reaches the transfer in progress.
     */
    ProgressListener listener;
	private volatile String currentUri;
	/**
	 * Set by a CANCEL or by onDestroy, and read in onHandleIntent after downloadFile returns to
	 * choose CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the written file, or the existing file when overwrite is false and it already
	 * exists, or null when an argument is null or the transfer fails with an IOException, which
	 * also sends ERROR.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}
		File destFile = new File(toPath);
		// A directory gets a file name guessed from the URL, so a directory "dir" and a URL ending
		// in "a.mp3" give dir/a.mp3.
		if (destFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			destFile = new File(destFile, fileName);
		}
		// Skips the network entirely, and sends no DOWNLOADING broadcast, when an existing copy
		// may be kept.
		if (!overwrite && destFile.exists()) {
			return destFile;
		}

		WifiManager.WifiLock wifiLock = null;
		try  {
			wifiLock = ((WifiManager)getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if(wifiLock != null) {
                // Not reference-counted, so the one release in finally frees it.
                wifiLock.setReferenceCounted(false);
				// If acquiring is refused, the error is only logged and the download goes on
				// without the lock.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			String absoluteToPath = destFile.getAbsolutePath();

            Intent beforeDownload = new Intent();
            beforeDownload.setAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADING");
            beforeDownload.addCategory(Intent.CATEGORY_DEFAULT);
            beforeDownload.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromUri);
            beforeDownload.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", absoluteToPath);
            sendBroadcast(beforeDownload);

            // Created before the connection opens, so onDestroy and a CANCEL can reach the
            // listener of this download.
            listener = new ProgressListener(fromUri);

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
			HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			// With no connection nothing is written: the catch below sends ERROR and null is
			// returned.
			if(connection != null) {
                boolean unacceptableContentType = ((unacceptableMimeTypes != null) &&
                        HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes));
				if(unacceptableContentType) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so this lands in the catch below
					// and the ERROR broadcast carries "Unacceptable content-type."
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				// The listener is what HttpHelper reports to during the transfer, and its
				// onProgress answer tells whether cancellation was requested.
				HttpHelper.downloadToFile(connection, destFile, listener);
			} else {
				throw new IOException("No connection.");
			}
            return destFile;

        }
        catch (IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage());
		} finally {
			// isHeld guards the release, since acquire may have been refused.
			if((wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;

	}

    /**
     * Carries only the URI, so receivers get no path or reason.
     */
    private void sendCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromUri);
        errorIntent.putExtra("net.mivorio.dev459376.app637025.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running in onHandleIntent end as CANCELLED, and makes the listener
        // stop sending progress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy has nothing to download.
        if ("net.mivorio.dev459376.app637025.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
		String toPath = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev459376.app637025.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an intent without this extra always downloads again.
		boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.OVERWRITE", true);

        if ((currentUri == null) || (toPath == null)) {
            sendError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // A cancelled download is reported as CANCELLED whatever it returned; a failure that was
        // not cancelled sends nothing more here, since downloadFile already sent ERROR.
        if (cancelled) {
            sendCancelled(currentUri);
        } else if (file != null) {
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", false);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", currentUri);
			broadcastIntent.putExtra("net.mivorio.dev459376.app637025.extra.TO_PATH", file.getAbsolutePath());
			broadcastIntent.putExtra("net.mivorio.dev459376.app637025.extra.AUTOPLAY", autoPlay);
			sendBroadcast(broadcastIntent);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("net.mivorio.dev459376.app637025.FileDownloader.action.CANCEL")) {
                // Cancel the current download if no URI or the matching URI is given.
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app637025.extra.FROM_URI");
                // A null URI cancels whatever is running and an empty one cancels nothing;
                // otherwise only an exact match with currentUri counts, so a CANCEL for "b" while
                // "a" downloads is ignored.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements HttpHelper.ProgressCallback {
        private String fromUri;
        /**
         * Sum of the lastCount values reported so far, for example 4096 then 1024 gives 5120.
         */
        private long totalBytes = 0;
        boolean cancelled = false;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }
        @Override
        public final boolean onProgress(long currentBytes) {
            if(!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("net.mivorio.dev459376.app637025.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("net.mivorio.dev459376.app637025.extra.FROM_URI", fromUri);
                progressIntent.putExtra("net.mivorio.dev459376.app637025.extra.PROGRESS_BYTES", currentBytes);
                progressIntent.putExtra("net.mivorio.dev459376.app637025.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(progressIntent);
            }
            // Returning true tells HttpHelper that cancellation was requested.
            return cancelled;
        }
        @Override
        public final void onBytesWritten(long lastCount) {
            totalBytes += lastCount;
        }
    }
}
