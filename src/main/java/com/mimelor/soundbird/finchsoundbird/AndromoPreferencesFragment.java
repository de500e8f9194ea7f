package com.mimelor.soundbird.finchsoundbird;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty override: this fragment adds no behaviour of its own to a().
	 */
	@Override
	public final void a() {
	}
}
