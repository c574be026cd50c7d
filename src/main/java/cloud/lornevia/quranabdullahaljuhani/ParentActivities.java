/*
 * Reads one entry of a string-array resource by index and keeps what follows its last dot.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;

/**
 * Names of the parent screens listed in R.array.activity_000_classes.
 */
public final class ParentActivities {
    private ParentActivities() {
    }

    /**
     * The simple class name at index, "" when index is out of range.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        // For "a.b.Main" this gives "Main"; a name without a dot has lastIndexOf -1, so all of it
        // is kept.
        return names[index].substring(names[index].lastIndexOf('.') + 1);
    }
}
