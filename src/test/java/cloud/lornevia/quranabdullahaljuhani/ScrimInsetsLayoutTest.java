/*
 * Draws both scrim layouts into real bitmaps, which needs the native graphics mode. It checks that
 * the insetForeground colour covers only the inset bands.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {
    /**
     * Measures and lays out the view at exactly 100 by 100 pixels, then draws it into a bitmap of
     * that size.
     */
    private static Bitmap draw(View layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void bothLayoutsDrawTheScrimOverTheInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // A top inset of 10 and a bottom inset of 20 give scrim rows 0 to 9 and 80 to 99 of the
        // 100.
        Rect insets = new Rect(0, 10, 0, 20);

        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attributes);
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attributes);
        linear.fitSystemWindows(insets);
        for (View layout : new View[] {frame, linear}) {
            Bitmap bitmap = draw(layout);
            // Row 5 lies in the top band, row 85 in the bottom band, and row 50 outside both,
            // where nothing is drawn.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 85));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }
}
