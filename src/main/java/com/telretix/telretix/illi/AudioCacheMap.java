package com.telretix.telretix.illi;

import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore kept by AudioCacheService: a map from link to CacheItem. It travels in intents
 * to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cachePath;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheCallback listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telretix.telretix.illi").getAbsolutePath());
    }

    private AudioCacheMap(String cachePath) {
        this.cachePath = cachePath;
    }

    /** The entry of the link, created when it is absent. */
    private CacheItem entry(String link) {
        CacheItem item = items.get(link);
        if (item == null) {
            item = new CacheItem(link);
            items.put(link, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String link) {
        CacheItem item = items.get(link);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String link, int size) {
        entry(link).size = size;
    }

    @Override
    public void setSizeAndStatus(String link, int size, CacheStatus status) {
        setSize(link, size);
        setStatus(link, status);
    }

    @Override
    public void setStatus(String link, CacheStatus status) {
        entry(link).status = status;
        if (listener != null)
            listener.onStatusChanged(link, status);
    }

    @Override
    public void setFilePath(String link, String path) {
        entry(link).filePath = path;
    }

    @Override
    public void setPlayable(String link, boolean playable) {
        entry(link).playable = playable;
    }

    @Override
    public boolean contains(String link) {
        return items.containsKey(link);
    }

    @Override
    public boolean isInCache(String link) {
        return getItem(link).playable;
    }

    @Override
    public CacheStatus getStatus(String link) {
        return getItem(link).status;
    }

    @Override
    public String getFilePath(String link) {
        return getItem(link).filePath;
    }

    @Override
    public String getFileName(String link) {
        return new File(getFilePath(link)).getName();
    }

    /** The link's file name behind a digest of the whole link, so that each link has its own path. */
    @Override
    public String createPath(String link) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(link.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b));
            name.append('_').append(URLUtil.guessFileName(link, null, null));
            return new File(cachePath, name.toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every entry in the form that readEntries takes back, for files and parcels alike. */
    void writeEntries(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.link);
            out.writeUTF(item.filePath);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.playable);
        }
    }

    void readEntries(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = entry(in.readUTF());
            item.filePath = in.readUTF();
            item.size = in.readInt();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.playable = in.readBoolean();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeEntries(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new BadParcelableException(e);
        }
        dest.writeString(cachePath);
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap(source.readString());
            try {
                map.readEntries(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new BadParcelableException(e);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
