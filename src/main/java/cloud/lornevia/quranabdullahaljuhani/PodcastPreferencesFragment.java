package cloud.lornevia.quranabdullahaljuhani;

public class PodcastPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat
                                        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private android.support.v7.preference.ListPreference playModePreference;

	// Inflates the preference screen and attaches it to the preference manager.
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences);
		// Get reference to the play mode preference, to be set
		// after its value changes or at the start of the fragment
		// view.
	    playModePreference = (android.support.v7.preference.ListPreference) findPreference("DEFAULT_PLAY_MODE");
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
        // playModePreference must already be assigned in onCreatePreferences(), or this throws NullPointerException.
        // Refreshed on every resume.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        android.support.v7.preference.Preference preference = findPreference(key);
        // Only list preferences are updated. Any other key is ignored, including one with no
        // matching preference, because null fails instanceof.
        if (preference instanceof android.support.v7.preference.ListPreference) {
            android.support.v7.preference.ListPreference listPreference = (android.support.v7.preference.ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
        return;
    }
}
