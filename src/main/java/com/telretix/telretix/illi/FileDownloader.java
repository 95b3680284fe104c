/*
 * Downloads one URL per queued intent to a local file on the service's worker thread and reports
 * each stage as a broadcast carrying the source URL. onHandleIntent reads the request from intent
 * extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock, opens the
 * connection through HttpDownloads and writes the body through a DownloadListener. A cancel intent
 * is handled in onStartCommand on the main thread. It sets the shared volatile cancelled flag and
 * the listener's own flag, which the running download and the later result check both observe.
 */
package com.telretix.telretix.illi;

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
     * Written by onStartCommand or onDestroy and read on the worker thread after downloadFile
     * returns, where it decides between a CANCELLED and a DOWNLOADED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * URL of the request being handled, stored so that onStartCommand can match a cancel intent
     * against it.
     */
    private volatile String sourceUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Listener for the current download, created anew in each downloadFile call; both cancel paths
     * set its cancelled field when it exists.
     */
    DownloadListener task;

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null for
     * null arguments or after broadcasting an IOException. An IllegalArgumentException from name
     * guessing is not caught here.
     */
    private File downloadFile(String sourceUrl, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (sourceUrl == null || targetPath == null)
            return null;

        File toFile = new File(targetPath);
        // A directory target gets a name guessed from the URL; for example "/sdcard/Podcasts" with
        // a URL ending in "/ep1.mp3" becomes "/sdcard/Podcasts/ep1.mp3".
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(sourceUrl, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, fileName);
        }

        // Returns before any network work or DOWNLOADING broadcast, so the caller reports the
        // existing file as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, the single release in finally frees the lock. If
                // acquire throws, the error is only logged and the download proceeds without the
                // lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String targetFilePath = toFile.getAbsolutePath();

            broadcastDownloading(sourceUrl, targetFilePath);
            task = new DownloadListener(this, sourceUrl);
            HttpURLConnection connection = HttpDownloads.openURLConnection(sourceUrl, acceptHeader,
                    null, 30000, 60000);
            if (connection != null) {
                // Rejects the response before reading its body. FileNotFoundException is an
                // IOException, so the catch below turns it into an ERROR broadcast with this
                // message.
                if (unacceptableMimeTypes != null && HttpDownloads.hasMimeType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpDownloads.downloadToFile(connection, toFile, task);
            } else
                throw new IOException("Unable to open the connection.");

            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUrl, e.getMessage());
        } finally {
            // The isHeld check covers the case where acquire failed or lock creation returned
            // nothing held.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return null;
    }

    private void broadcastCancelled(String sourceUrl) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", sourceUrl);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String sourceUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.telretix.telretix.illi.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String sourceUrl, String targetFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", targetFilePath);
        sendBroadcast(intent);
    }

    /**
     * Not private, so other classes in the package can report byte progress, with the bytes read
     * so far and the total size.
     */
    final void broadcastProgress(String sourceUrl, long totalRead, long totalSize) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.telretix.telretix.illi.extra.PROGRESS_BYTES", totalRead);
        intent.putExtra("com.telretix.telretix.illi.extra.TOTAL_BYTES", totalSize);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flag cancellation so that a running download stops.
        cancelled = true;
        if (task != null)
            task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already dealt with a cancel; it is no download request.
        if ("com.telretix.telretix.illi.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Stored before validation so that a cancel arriving during the download can match it.
        sourceUrl = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.telretix.telretix.illi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.telretix.telretix.illi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.telretix.telretix.illi.extra.UNACCEPTABLE_MIME_TYPES");
        // An absent OVERWRITE extra means true, so existing files are replaced unless the sender
        // opts out.
        boolean overwrite = intent.getBooleanExtra("com.telretix.telretix.illi.extra.OVERWRITE", true);

        if (sourceUrl == null || targetPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File toFile = downloadFile(sourceUrl, targetPath, acceptHeader, unacceptableTypes, overwrite);

        // Cancellation is checked first, so a cancelled request reports CANCELLED even if a file
        // came back. A null result without cancellation has already had its ERROR broadcast.
        if (cancelled)
            broadcastCancelled(sourceUrl);
        else if (toFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.telretix.telretix.illi.extra.AUTOPLAY", false);
            broadcastDownloaded(sourceUrl, toFile.getAbsolutePath(), autoplay);
        }
    }

    private void broadcastDownloaded(String sourceUrl, String absolutePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", absolutePath);
        intent.putExtra("com.telretix.telretix.illi.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is to cancel then set the flag and stop ourselves.
        // This is handled here rather than in onHandleIntent() so that it
        // takes effect while a download is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.telretix.telretix.illi.FileDownloader.action.CANCEL")) {
                String sourceUrl = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
                // A cancel without a URL stops whatever is running. A non-empty URL stops the
                // download only if it equals the current one, and an empty string matches nothing.
                if (sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl))) {
                    cancelled = true;
                    if (task != null)
                        task.cancelled = true;
                    broadcastCancelled(this.sourceUrl);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is passed on and queued for onHandleIntent, which is why
        // onHandleIntent skips the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
