/*
 * Abstract ContentProvider base whose only state is a private per-thread Boolean.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
