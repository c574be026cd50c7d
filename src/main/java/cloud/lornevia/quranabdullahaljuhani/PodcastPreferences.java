/*
 * Shows the preferences screen. onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container, installs the layout's toolbar as the action bar with an up arrow
 * and a title, and the up arrow closes the screen. getDefaultPlayMode lets other code read the
 * DEFAULT_PLAY_MODE setting without starting this activity.
 */
package cloud.lornevia.quranabdullahaljuhani;

public class PodcastPreferences extends android.support.v7.app.AppCompatActivity {
    // Member variables
    protected android.support.v7.widget.Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(final android.content.Context context) {
    	PlayMode defaultPlayMode = PlayMode.STREAM;
    	android.content.SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    	if (preferences != null) {
    		defaultPlayMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    	}
    	return defaultPlayMode;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // content - layout
        setContentView(R.layout.podcast_preferences_layout);
        // content - preferences
        final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
        fragmentTransaction.commit();
        // toolbar
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            super.setSupportActionBar(toolbar);
        }
        // Retrieve the Action Bar.
        android.support.v7.app.ActionBar actionBar = super.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
        return;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // The home case has no break or return, so after finish() the item is still passed to
        // super.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish(); // return to parent
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	return;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	return;
    }

    @Override
    public void onStop() {
    	super.onStop();
        // AdLoader is told every time this screen stops.
        AdLoader.onActivityStopped(this);
    	return;
    }
}
