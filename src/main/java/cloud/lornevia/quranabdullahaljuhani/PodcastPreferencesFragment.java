package cloud.lornevia.quranabdullahaljuhani;

public class PodcastPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat
                                        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private android.support.v7.preference.ListPreference playModePreference;

	// Inflates the preference screen and attaches it to the preference manager.
	@Override
	public final void a() {
	    // Throws unless super.onCreate has already run.
	    if (this.a == null) { // a is the PreferenceManager
	        throw new RuntimeException("This should be called after super.onCreate.");
	    }
		final android.support.v7.preference.PreferenceScreen preferenceScreen = this.a.a(d_3, b());
	    boolean oldScreen = true;
	    android.support.v7.preference.PreferenceManager preferenceManager = this.a;
	    // When the inflated screen is the same object as the current one, nothing is replaced and
	    // no message is posted.
	    if (preferenceScreen != preferenceManager.c) {
	        if (preferenceManager.c != null) {
	            preferenceManager.c.l();
	        }
	        preferenceManager.c = preferenceScreen;
	        oldScreen = false;
	    }

	    if (!oldScreen && preferenceScreen != null) {
	        b = true;
	        // The hasMessages() check keeps at most one message of type 1 pending.
	        if (c && !e.hasMessages(1)) {
	            e.obtainMessage(1).sendToTarget();
	        }
	    }
		// Get reference to the play mode preference, to be set
		// after its value changes or at the start of the fragment
		// view.
	    playModePreference = (android.support.v7.preference.ListPreference) b().c("DEFAULT_PLAY_MODE");
		return;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Registered in onResume() and removed here, so changes are handled only while the
        // fragment is resumed.
        android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
        	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference must already be assigned in a(), or this throws NullPointerException.
        // Refreshed on every resume.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        android.support.v7.preference.Preference preference = a(key);
        // Only list preferences are updated. Any other key is ignored, including one with no
        // matching preference, because null fails instanceof.
        if (preference instanceof android.support.v7.preference.ListPreference) {
            android.support.v7.preference.ListPreference listPreference = (android.support.v7.preference.ListPreference) preference;
            preference.a(listPreference.f());
        }
        return;
    }
}
