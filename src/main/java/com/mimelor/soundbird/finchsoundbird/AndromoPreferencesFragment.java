package com.mimelor.soundbird.finchsoundbird;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty override: this fragment adds no behaviour of its own to onCreatePreferences().
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
