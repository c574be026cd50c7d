package cloud.lornevia.quranabdullahaljuhani;

/**
 * Styleable attribute arrays of the app's custom views, taken from the generated R class.
 */
public final class StyleableAttrs {
    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
