package com.telretix.telretix.illi;

/**
 * Follows one running download of FileDownloader: HttpDownloads reports its progress here and
 * stops once cancelled is set.
 */
public class DownloadListener {
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String sourceUrl;

    public DownloadListener(FileDownloader downloader, String sourceUrl) {
        this.downloader = downloader;
        this.sourceUrl = sourceUrl;
    }

    void progress(long totalRead, long totalSize) {
        downloader.broadcastProgress(sourceUrl, totalRead, totalSize);
    }
}
