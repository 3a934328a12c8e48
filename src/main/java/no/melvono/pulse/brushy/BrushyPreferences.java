package no.melvono.pulse.brushy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings screen; choices land in the default shared preferences that BrushyStart reads. */
public class BrushyPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run before the preference XML is added.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
