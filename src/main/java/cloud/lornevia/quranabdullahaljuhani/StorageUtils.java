/*
 * Reports storage as writable only when the external storage state is exactly MEDIA_MOUNTED; a
 * read-only mount counts as unavailable.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.os.Environment;

/**
 * Tells whether the download cache's storage can be written.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageAvailable() {
        // Only delegates, so both methods always give the same answer.
        return isExternalStorageAvailable();
    }
}
