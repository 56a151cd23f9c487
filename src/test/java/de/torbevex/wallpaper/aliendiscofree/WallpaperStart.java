/*
 * Drives the wallpaper under Robolectric as the phone would and prints each step. It runs first on
 * a device with OpenGL ES 2.0, then with EGLStandIn.noGles20 set, then opens the settings screen
 * as the picker does. runWallpaper starts an engine, pans through five offsets with a tap at each,
 * then hides and destroys it, printing EGLStandIn's frame count along the way. waitAndPassTime
 * gives the render thread real time and also moves the device clock, so the light's own motion
 * shows.
 */
package de.torbevex.wallpaper.aliendiscofree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import javax.microedition.khronos.egl.EGLStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does what the phone's wallpaper system and picker do, and prints what follows. Run by
 * the README's start command only; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
	@Test
	public void start() throws InterruptedException
	{
		// Sends Log output, including the renderer's, to standard output alongside the printed
		// lines.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer so that the renderer's getDefaultSensor(TYPE_ACCELEROMETER) finds
		// a sensor to register for.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		
		System.out.println("== The wallpaper on a device with OpenGL ES 2.0");
		runWallpaper();
		
		System.out.println("== The wallpaper on a device without OpenGL ES 2.0");
		EGLStandIn.noGles20 = true;
		runWallpaper();
		// Cleared before the settings screen so that no later step sees the flag.
		EGLStandIn.noGles20 = false;
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		
		System.out.println("== The settings screen, opened from the wallpaper picker");
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		SeekbarPreference sensitivity = (SeekbarPreference) settings.findPreference("sensitivity");
		CheckBoxPreference tilt = (CheckBoxPreference) settings.findPreference("tilt");
		ViewGroup row = (ViewGroup) sensitivity.getView(null, settings.getListView());
		SeekBar seekbar = (SeekBar) row.getChildAt(1);
		TextView current = (TextView) row.getChildAt(2);
		System.out.println("Rows: \"" + tilt.getTitle() + "\" ticked: " + tilt.isChecked()
				+ "; \"" + sensitivity.getTitle() + "\" shows " + current.getText());
		seekbar.setProgress(7);
		System.out.println("Seekbar moved to 7: the row shows " + current.getText());
		sensitivity.onStopTrackingTouch(seekbar);
		System.out.println("Released: the settings file holds "
				+ context.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, 0).getAll());
		tilt.setChecked(false);
		System.out.println("Tilt unticked: the settings file holds "
				+ context.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, 0).getAll()
				+ "; the sensitivity row is enabled: " + sensitivity.isEnabled()
				+ ", its seekbar: " + seekbar.isEnabled());
	}
	
	private static void runWallpaper() throws InterruptedException
	{
		WallpaperService.Engine engine = Robolectric.setupService(WallpaperGL20.class).onCreateEngine();
		System.out.println("Engine: " + engine.getClass().getSimpleName());
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		engine.onVisibilityChanged(true);
		System.out.println("Visible: " + EGLStandIn.frames.get() + " frames swapped");
		for(int i = 0; i <= 4; i++)
		{
			// i / 4f steps the offset through 0, 0.25, 0.5, 0.75 and 1, matching the 0.25 step
			// passed. The tap x runs 100, 170, 240, 310 and 380, all at y 300.
			engine.onOffsetsChanged(i / 4f, 0f, 0.25f, 0f, 0, 0);
			engine.onCommand("android.wallpaper.tap", 100 + 70 * i, 300, 0, null, false);
			// Gives the render thread 200 ms of real time and moves the device clock by the same
			// amount.
			waitAndPassTime(200);
			System.out.println("Offset " + i / 4f + ", tapped: " + EGLStandIn.frames.get() + " frames swapped");
		}
		engine.onVisibilityChanged(false);
		waitAndPassTime(200);
		System.out.println("Hidden for 200 ms: " + EGLStandIn.frames.get() + " frames swapped");
		// Destroys the surface before the engine; the engine without GLES 2.0 is a plain Engine
		// and receives the same calls.
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		System.out.println("Destroyed");
	}
	
	/** Waits, and moves the device's clock on as far, so the light moves by itself. */
	private static void waitAndPassTime(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
		// SystemClock.uptimeMillis, from which the renderer advances mTime, moves only when
		// Robolectric's main looper clock is advanced; sleeping alone would leave the light still.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
