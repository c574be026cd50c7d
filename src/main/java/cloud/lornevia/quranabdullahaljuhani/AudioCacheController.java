/*
 * Lets callers read a download's progress and CacheState by file URL without holding the cache
 * itself.
 */
package cloud.lornevia.quranabdullahaljuhani;

import cloud.lornevia.quranabdullahaljuhani.CacheItem.CacheState;

/**
 * Read access to the download cache's position and status of a file.
 */
public interface AudioCacheController {
    int getProgress(String fromUri);

    CacheState getStatus(String fromUri);
}
