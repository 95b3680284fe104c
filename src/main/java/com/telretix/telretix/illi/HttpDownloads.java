package com.telretix.telretix.illi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader.
 */
public class HttpDownloads {
    /**
     * Opens the link and reads the response's status. An unreachable server or an HTTP error
     * status throws an IOException. The Accept and User-Agent headers are sent when given.
     */
    public static HttpURLConnection openURLConnection(String url, String acceptHeader, String userAgent,
                                                      int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's Content-Type, without its parameters, is one of the types. */
    public static boolean hasMimeType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int parameters = contentType.indexOf(';');
        if (parameters >= 0)
            contentType = contentType.substring(0, parameters);
        return types.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Streams the response's body into the file and reports the progress. Stops as soon as the
     * listener is cancelled; a cancelled or failed download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        long totalSize = connection.getContentLength();
        long totalRead = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while (!listener.cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                listener.progress(totalRead, totalSize);
            }
            complete = !listener.cancelled;
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
