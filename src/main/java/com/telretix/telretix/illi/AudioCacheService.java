/*
 * Runs an audio cache as an Android service: an AudioCacheMap keyed by link answers the CacheStore
 * calls, while downloading, saving and loading are handed to the FileDownloader, AudioCacheSaver
 * and AudioCacheLoader services by intent. Three nested receivers, registered in onCreate and
 * unregistered in onDestroy, turn those helpers' broadcasts into cache updates and re-broadcast
 * the results under AudioCache actions. The saving/loading flags and their file names stop the
 * same file from being saved or loaded twice at once, and they filter out replies for other files.
 * pendingName chains a load after a save, so switching cache files first writes the current map
 * and then reads the new one.
 */
package com.telretix.telretix.illi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheStore methods forward to cache and return an empty item, empty string, NONE or false,
 * or do nothing, while cache is null, which it is after onDestroy. setListener is the exception:
 * it stores the callback on the service itself.
 */
public class AudioCacheService extends Service implements CacheStore {
    /** Name of the cache file currently in use. */
    String queuedSaveName = "";
    /**
     * Set by startLoad and cleared by any LOADED, CANCELLED or ERROR reply for loadingFileName,
     * and also in onCreate and onDestroy.
     */
    boolean loading;
    /**
     * startLoad refuses a second load of this name, and AudioCacheLoaderReceiver ignores replies
     * whose FILENAME differs. It starts as null, and equals(null) is false, so the first load
     * always passes.
     */
    String loadingFileName;
    /**
     * Set by startSave and cleared by the saver receiver's reply for savingFileName, or in
     * onCreate and onDestroy.
     */
    boolean saving;
    /**
     * Lets startSave skip a repeat request for the file being written, and lets the saver receiver
     * drop replies meant for other files.
     */
    String savingFileName;
    /** Cache file to load once the running save has finished. */
    String pendingName = "";
    /**
     * Replaced wholesale by the map that the loader sends back, and set to null in onDestroy,
     * which is why every accessor checks for null.
     */
    CacheStore cache;
    private final Handler handler;
    CacheCallback listener;
    /**
     * Each receiver field is non-null only while its receiver is registered, so onCreate registers
     * it once and onDestroy unregisters it once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * cache starts as an empty map, so calls made before any load already have a store; onCreate
     * keeps it unless it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * Passes the current map, cast to AudioCacheMap, and the target name to AudioCacheSaver. Empty
     * names, a null cache, or the name already being saved are ignored. For example, two
     * SAVE_CACHE requests for the same file before SAVED arrives start only one saver. The state
     * is set before startService so the reply can be matched.
     */
    private void startSave(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra("com.telretix.telretix.illi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saver.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(saver);
        }
    }

    @Override
    public final CacheItem getItem(final String link) {
        return cache != null ? cache.getItem(link) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void setSize(String link, int size) {
        if (cache != null) cache.setSize(link, size);
    }

    @Override
    public final void setSizeAndStatus(String link, int size, CacheStatus status) {
        if (cache != null) cache.setSizeAndStatus(link, size, status);
    }

    @Override
    public final void setStatus(String link, CacheStatus status) {
        if (cache != null) cache.setStatus(link, status);
    }

    @Override
    public final void setFilePath(String link, String path) {
        if (cache != null) {
            cache.setFilePath(link, path);
        }
    }

    /**
     * Re-announces a finished download under the AudioCache action, passing the autoplay flag
     * through from the original request; CATEGORY_DEFAULT is added on every broadcast here to
     * match filters that declare it.
     */
    final void broadcastDownloaded(String link, String fileName, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", link);
        intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", fileName);
        intent.putExtra("com.telretix.telretix.illi.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void setPlayable(final String link, final boolean playable) {
        if (cache != null) {
            cache.setPlayable(link, playable);
        }
    }

    /**
     * Returns true when the file was already on disk or a download was started. It returns false
     * for a null or empty resource, a null cache, or no network.
     */
    public final boolean requestDownload(final String resource, final boolean overwrite, final boolean autoplay) {
        if (cache != null && resource != null && resource.length() > 0) {
            // With overwrite false, an entry whose file still exists is marked READY and announced
            // as ALREADY_IN_CACHE without any network use; overwrite true skips this check.
            if (!overwrite && cache.isInCache(resource)) {
                final String fileName = cache.getFilePath(resource);
                File file = new File(fileName);
                if (file.exists()) {
                    cache.setStatus(resource, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", resource);
                    intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", fileName);
                    intent.putExtra("com.telretix.telretix.illi.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // A cached entry whose file has vanished falls through to here and is downloaded
            // again.
            if (NetworkChecker.isAvailable()) {
                cache.setStatus(resource, CacheStatus.QUEUED);
                File cachePath = new File(cache.getCachePath());
                // Creates the cache folder before the downloader writes into it; the mkdirs result
                // is ignored, so an existing folder is fine.
                cachePath.mkdirs();
                // The fresh path is stored in the entry first, and TO_PATH below reads it back
                // from the cache.
                final String fileName = cache.createPath(resource);
                cache.setFilePath(resource, fileName);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.telretix.telretix.illi.extra.FROM_URI", resource);
                downloader.putExtra("com.telretix.telretix.illi.extra.TO_PATH", cache.getFilePath(resource));
                downloader.putExtra("com.telretix.telretix.illi.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.telretix.telretix.illi.extra.AUTOPLAY", autoplay);
                // The overwrite argument only governs the cache check above; the downloader is
                // sent OVERWRITE false.
                downloader.putExtra("com.telretix.telretix.illi.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.telretix.telretix.illi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error whose FILE extra is empty, used when no file name or message is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, paired with the link in FILE.
     */
    final void broadcastStatus(String link, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.STATUS", status.name());
        intent.putExtra("com.telretix.telretix.illi.extra.FILE", link);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String link, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", link);
        intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String link) {
        return cache != null && cache.contains(link);
    }

    /**
     * Announces a removed file by link and path, like broadcastDownloading.
     */
    final void broadcastDeleted(String link, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FROM_URI", link);
        intent.putExtra("com.telretix.telretix.illi.extra.TO_PATH", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isInCache(String link) {
        return cache != null && cache.isInCache(link);
    }

    @Override
    public final CacheStatus getStatus(String link) {
        return cache != null ? cache.getStatus(link) : CacheStatus.NONE;
    }

    /**
     * Unlike broadcastError, this carries both the link and a message.
     */
    final void broadcastErrorMessage(String link, String message) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telretix.telretix.illi.extra.FILE", link);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String link) {
        return cache != null ? cache.getFilePath(link) : "";
    }

    @Override
    public final String getFileName(String link) {
        return cache != null ? cache.getFileName(link) : "";
    }

    @Override
    public final String createPath(String link) {
        return cache != null ? cache.createPath(link) : "";
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL intent, keyed by FROM_URI; other states, or a null or
     * empty link, do nothing. The status is not changed here: if the downloader answers with
     * CANCELLED, FileDownloaderReceiver marks the entry.
     */
    public final void cancelDownload(final String link) {
        if (cache != null && link != null && link.length() > 0) {
            CacheStatus state = cache.getStatus(link);
            if (state == CacheStatus.QUEUED) {
                // Not started yet, nothing to cancel.
            } else if (state == CacheStatus.DOWNLOADING) {
                final Intent canceller = new Intent("com.telretix.telretix.illi.FileDownloader.action.CANCEL");
                // setClass makes the action intent explicit, so it is delivered to FileDownloader.
                canceller.setClass(this, FileDownloader.class);
                canceller.putExtra("com.telretix.telretix.illi.extra.FROM_URI", link);
                startService(canceller);
            }
        }
    }

    /**
     * Needs a non-null cache, a non-empty link, available network and a cached entry, otherwise it
     * returns false. Once these hold it returns true, even when the stored path is empty and
     * nothing is done.
     */
    public final boolean deleteItem(final String link) {
        if (cache != null && link != null && link.length() > 0 && NetworkChecker.isAvailable() && cache.isInCache(link)) {
            // Path of the cached file for this link.
            String filePath = cache.getFilePath(link);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // DeleteCallback receives the service, link and path so the entry can be
                    // updated once the background task ends.
                    DeleteTask task = new DeleteTask(new DeleteCallback(this, link, filePath));
                    // Delete the file in the background.
                    task.execute(filePath);
                } else {
                    // The file is already gone, so only the entry's flags are brought in line.
                    cache.setPlayable(link, false);
                    cache.setStatus(link, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * SAVED, LOADED and CANCELLED are relayed with only the cache file name.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Puts the given string into FILE; FileDownloaderReceiver passes a downloader error message
     * here.
     */
    final void broadcastErrorFile(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.telretix.telretix.illi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretix.telretix.illi.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service.
        return new CacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY map is replaced, so the listener below is never attached
        // to the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is built and registered only when its field is null, which keeps it
        // registered at most once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telretix.telretix.illi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telretix.telretix.illi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) registerPackageReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretix.telretix.illi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telretix.telretix.illi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telretix.telretix.illi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerPackageReceiver(saverReceiver, filter);
                // Registering the saver receiver also starts the save state cleared, so startSave
                // will not treat any name as already in progress.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretix.telretix.illi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telretix.telretix.illi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telretix.telretix.illi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerPackageReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered as RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered; older versions take no flag.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty, cache is null, or that name is already
     * loading. The current map stays in place until the LOADED reply replaces it.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.telretix.telretix.illi.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loader);
            // Clearing pendingName here keeps a later save reply from loading the same file again.
            if (fileName.equals(pendingName)) {
                pendingName = "";
            }
        }
    }

    /**
     * Switches to another cache file; the current one is saved first and the
     * new one is loaded when the save has finished.
     */
    public final void queueSave(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // With no current file, the name is loaded at once. For example, with a.dat current,
            // queueSave("b.dat") puts b.dat in pendingName and saves a.dat, and the SAVED,
            // CANCELLED or ERROR reply for a.dat then loads b.dat. Asking for the current file
            // again clears any pending switch.
            if (queuedSaveName == null || queuedSaveName.length() == 0) {
                startLoad(fileName);
            } else if (!fileName.equals(queuedSaveName)) {
                pendingName = fileName;
                startSave(queuedSaveName);
            } else {
                pendingName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and the flags cleared before startSave, so an empty
        // savingFileName cannot block the final save of queuedSaveName; that save's reply no
        // longer reaches this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null, because startSave does nothing without a cache.
        startSave(queuedSaveName);
        // The map's listener is cleared before the service lets go of the map.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the default file
     * name when FILENAME is missing or empty. START_NOT_STICKY means Android does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telretix.telretix.illi.AudioCache.action.START")) {
            // Nothing to do, the service is running.
        } else if (action.equals("com.telretix.telretix.illi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.telretix.telretix.illi_cache.dat";
            }
            startSave(fileName);
        } else if (action.equals("com.telretix.telretix.illi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.telretix.telretix.illi_cache.dat";
            }
            startLoad(fileName);
        } else if (action.equals("com.telretix.telretix.illi.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.telretix.telretix.illi.AudioCache.action.DOWNLOAD")) {
            String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY both default to false when absent; the boolean result of
            // requestDownload is not used here.
            boolean overwrite = intent.getBooleanExtra("com.telretix.telretix.illi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telretix.telretix.illi.extra.AUTOPLAY", false);
            requestDownload(link, overwrite, autoplay);
        } else if (action.equals("com.telretix.telretix.illi.AudioCache.action.DELETE")) {
            String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
            deleteItem(link);
        }
        return START_NOT_STICKY;
    }

    /**
     * Applies FileDownloader broadcasts to cache state only for non-empty links the cache
     * contains, ignoring all others; DOWNLOADING and DOWNLOADED are re-announced under AudioCache
     * actions.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        @NonNull
        final AudioCacheService service;

        public FileDownloaderReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if, before the else-if chain; the actions differ,
            // so at most one branch runs per broadcast.
            if ("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
                if (link != null && link.length() > 0 && service.cache.contains(link)) {
                    final String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.TO_PATH");
                    service.cache.setStatus(link, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(link, fileName);
                }
            }
            if ("com.telretix.telretix.illi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
                if (link != null && link.length() > 0 && service.cache.contains(link)) {
                    final String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.TO_PATH");
                    // A completed download makes the entry playable and moves it to DOWNLOADED
                    // before listeners are told.
                    service.cache.setPlayable(link, true);
                    service.cache.setStatus(link, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.telretix.telretix.illi.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(link, fileName, autoplay);
                }
            } else if ("com.telretix.telretix.illi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
                if (link != null && link.length() > 0 && service.cache.contains(link)) {
                    service.cache.setStatus(link, CacheStatus.CANCELLED);
                }
            } else if ("com.telretix.telretix.illi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String link = intent.getStringExtra("com.telretix.telretix.illi.extra.FROM_URI");
                if (link != null && link.length() > 0 && service.cache.contains(link)) {
                    service.cache.setStatus(link, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.telretix.telretix.illi.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of an ERROR broadcast;
                    // otherwise the generic error with an empty FILE goes out.
                    if (message != null && message.length() > 0) {
                        service.broadcastErrorFile(message);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * A reply only counts when FILENAME matches savingFileName. SAVED, CANCELLED and ERROR each
     * clear the save state and then start any pending load, so a queued switch goes ahead even
     * when the save failed.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        @NonNull
        final AudioCacheService service;

        public AudioCacheSaverReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telretix.telretix.illi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                // Clearing saving before startLoad matters only for the flags; the load is checked
                // against loadingFileName, not savingFileName.
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingName != null && service.pendingName.length() > 0) {
                        service.startLoad(service.pendingName);
                        service.pendingName = "";
                    }
                }
            } else if ("com.telretix.telretix.illi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingName != null && service.pendingName.length() > 0) {
                        service.startLoad(service.pendingName);
                        service.pendingName = "";
                    }
                }
            } else if ("com.telretix.telretix.illi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingName != null && service.pendingName.length() > 0) {
                        service.startLoad(service.pendingName);
                        service.pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies only count when FILENAME matches loadingFileName. CANCELLED and ERROR only announce
     * and clear the loading state, leaving the old map and current file in place.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @NonNull
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(@NonNull AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.telretix.telretix.illi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    // The loaded file becomes the current one, so onDestroy and later queueSave
                    // calls save to it.
                    service.queuedSaveName = fileName;
                    // The incoming map replaces cache outright; queueSave has already saved the
                    // previous map before starting this load.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.telretix.telretix.illi.extra.AUDIO_CACHE");
                    if (fileName.equals(service.pendingName)) {
                        service.pendingName = "";
                    }
                    // The new map's listener is a LoaderCacheListener built from this receiver,
                    // not the ServiceCacheListener that onCreate attaches.
                    service.cache.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.telretix.telretix.illi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.telretix.telretix.illi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telretix.telretix.illi.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
