/*
 * Opens the preferences activity and checks that the play-mode list shows its choice as the
 * summary. It also checks that the stored choice is what PodcastPreferences.getDefaultPlayMode
 * returns, and that the home button finishes the activity.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void playModeChoiceShowsAsSummaryAndIsTheDefaultPlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the summary and the default both come out as STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The value stored is the enum name, which getDefaultPlayMode reads back as
        // DOWNLOAD_AND_PLAY.
        playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
