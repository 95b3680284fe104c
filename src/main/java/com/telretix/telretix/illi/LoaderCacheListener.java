package com.telretix.telretix.illi;

/**
 * The listener of a map that a load put in place: it reports to the receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
