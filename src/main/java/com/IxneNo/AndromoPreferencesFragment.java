/*
 * A preference fragment whose onCreatePreferences is empty, so it adds no preferences.
 */
package com.IxneNo;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override

	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
