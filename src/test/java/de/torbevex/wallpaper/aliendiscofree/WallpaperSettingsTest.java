/*
 * Opens the settings screen as the wallpaper picker does, then checks the sensitivity row: the
 * value it shows while being dragged, when that value is stored, and that unticking tilt disables
 * the row.
 */
package de.torbevex.wallpaper.aliendiscofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest
{
	private WallpaperSettings settings;
	private SeekbarPreference sensitivity;
	private SeekBar seekbar;
	private TextView current;
	
	/** As the wallpaper picker opens it, with the sensitivity row as the list shows it. */
	@Before
	public void openSettings()
	{
		settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		sensitivity = (SeekbarPreference) settings.findPreference("sensitivity");
		ViewGroup row = (ViewGroup) sensitivity.getView(null, settings.getListView());
		// The row built for the list holds the seekbar as child 1 and the value text as child 2.
		seekbar = (SeekBar) row.getChildAt(1);
		current = (TextView) row.getChildAt(2);
	}
	
	private int storedSensitivity()
	{
		return settings.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, 0).getInt("sensitivity", -1);
	}
	
	@Test
	public void movingShowsTheSnappedValueAndReleasingStoresIt()
	{
		assertEquals("25", current.getText().toString());
		seekbar.setProgress(7);
		// Progress 7 is shown as 8, but the stored value stays 25 until the touch ends.
		assertEquals("8", current.getText().toString());
		assertEquals(25, storedSensitivity());
		sensitivity.onStopTrackingTouch(seekbar);
		assertEquals(8, storedSensitivity());
	}
	
	@Test
	public void valueRefusedByTheChangeListenerIsNotStored()
	{
		// A listener that returns false refuses every value, so releasing the seekbar stores
		// nothing and the earlier 25 remains.
		sensitivity.setOnPreferenceChangeListener((preference, value) -> false);
		seekbar.setProgress(10);
		sensitivity.onStopTrackingTouch(seekbar);
		assertEquals(25, storedSensitivity());
	}
	
	@Test
	public void untickingTiltDisablesTheRow()
	{
		((CheckBoxPreference) settings.findPreference("tilt")).setChecked(false);
		assertFalse(sensitivity.isEnabled());
		assertFalse(seekbar.isEnabled());
	}
}
