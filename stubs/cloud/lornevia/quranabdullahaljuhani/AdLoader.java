package cloud.lornevia.quranabdullahaljuhani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app and is not rebuilt here: it loads
 * no ads, so the ad layout stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Both methods have empty bodies and ignore their arguments.
     */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
