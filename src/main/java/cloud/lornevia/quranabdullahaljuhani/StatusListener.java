/*
 * Callback made on each state change of a cache entry, identified by the URI the entry came from.
 */
package cloud.lornevia.quranabdullahaljuhani;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

/**
 * Told of every status change of a download cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheState status);
}
