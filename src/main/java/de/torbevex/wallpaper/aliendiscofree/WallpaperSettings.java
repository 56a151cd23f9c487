package de.torbevex.wallpaper.aliendiscofree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper picker opens. It writes the settings file that the
 * renderer reads.
 */
public class WallpaperSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(WallpaperGL20.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
