/*
 * Runs the launcher activity twice. The first time, with no playlist file, it expands the playlist
 * from the resource arrays and saves it. The second time, it reads that file back.
 * Services.runStarted must follow each setup, because Robolectric only records the service intents
 * the activity starts. The static current playlist is cleared before each run so that neither run
 * reuses the playlist held in memory. The first run also prints the titles and writes a PNG of the
 * screen.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher lists the episodes, first from the resource arrays, then from the saved
 * playlist file. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The current playlist is static and so outlives earlier tests in the same JVM.
        Podcast23991_PlaylistManager.setCurrentPlaylist(null);

        // First run: no playlist file, so LOAD -> NOT_FOUND -> EXPAND and save
        ActivityController<Podcast23991> first = Robolectric.buildActivity(Podcast23991.class).setup();
        // Runs the playlist service intents that the activity started, so the list and the file
        // exist before the checks.
        Services.runStarted(app);
        ListView list = first.get().findViewById(android.R.id.list);
        // Three titles come from the resource arrays.
        assertEquals(3, list.getCount());
        assertEquals("Surah Al-Fatiha", list.getItemAtPosition(0));
        assertTrue(app.getFileStreamPath(Podcast23991.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, Podcast23991_PlaylistManager.getStatus(app));
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        }
        screenshot(first.get().getWindow().getDecorView(), new File("target/launcher.png"));
        // The first activity is destroyed before the second is built, so only one of them reacts
        // to the services started next.
        first.pause().stop().destroy();

        // Later run: the saved file is loaded
        Podcast23991_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Podcast23991> second = Robolectric.buildActivity(Podcast23991.class).setup();
        Services.runStarted(app);
        list = second.get().findViewById(android.R.id.list);
        // A playlist read from the file reports FRESH, while the expand-and-save path reports
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Podcast23991_PlaylistManager.getStatus(app));
        assertEquals(3, list.getCount());
        assertEquals("Surah An-Nas", list.getItemAtPosition(2));
        assertEquals(Podcast23991.class.getName(), Podcast23991_PlaylistManager.getCurrentPlaylist().ownerClassName);
        second.pause().stop().destroy();
    }

    /**
     * Draws the view into an ARGB bitmap at its current size and writes it as a PNG. The quality
     * of 100 does not matter, since PNG is lossless.
     */
    private static void screenshot(View view, File file) throws Exception {
        // Lay the list rows out now rather than on the next frame
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the target folder if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
