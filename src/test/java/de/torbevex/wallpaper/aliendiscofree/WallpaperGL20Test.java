/*
 * Runs the live wallpaper under Robolectric as the phone's wallpaper system would, and checks what
 * its render thread passes to GLES20. RecordingGLES20 replaces several GLES20 calls and records
 * uniforms, the program in use and the bound textures in static state. The render thread writes
 * that state and the test thread reads it, so it is reset after each test. Each test starts an
 * engine, waits on EGLStandIn's frame count for new frames, then asserts on the recorded values.
 * Flags on EGLStandIn, ShadowWallpaperEngine and RecordingGLES20 select the case.
 */
package de.torbevex.wallpaper.aliendiscofree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperGL20Test.RecordingGLES20.class)
public class WallpaperGL20Test
{
	/** Keeps what the renderer hands GLES20: uniforms by name, the program in use, bound textures. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20
	{
		/**
		 * The render thread writes these and the test thread reads them, hence the concurrent map
		 * and set and the volatile fields.
		 */
		static final Map<Integer, float[]> uniforms = new ConcurrentHashMap<>();
		static final Set<Integer> boundTextures = ConcurrentHashMap.newKeySet();
		static volatile int usedProgram;
		static volatile boolean failCompile;
		
		@Implementation
		protected static int glGetUniformLocation(int program, String name)
		{
			// Returning the name's hash lets uniform(name) find a value under the same key without
			// a real program, as long as the uniform names the renderer uses hash differently.
			return name.hashCode();
		}
		
		@Implementation
		protected static void glUniform3f(int location, float x, float y, float z)
		{
			uniforms.put(location, new float[] { x, y, z });
		}
		
		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset)
		{
			// Cloned because the renderer passes its single mMVPMatrix array every frame; without
			// the copy the stored value would change under an assertion.
			uniforms.put(location, value.clone());
		}
		
		@Implementation
		protected static void glUseProgram(int program)
		{
			usedProgram = program;
		}
		
		@Implementation
		protected static void glBindTexture(int target, int texture)
		{
			// A set, so binding the same texture every frame counts once and size() counts
			// distinct texture ids.
			boundTextures.add(texture);
		}
		
		@Implementation
		protected static void glGetShaderiv(int shader, int pname, int[] params, int offset)
		{
			// The base result is read first and then forced to 0, so BumpRenderer.checkStatus sees
			// a failed compile and throws with the info log below.
			ShadowGLES20.glGetShaderiv(shader, pname, params, offset);
			if(failCompile)
				params[offset] = 0;
		}
		
		@Implementation
		protected static String glGetShaderInfoLog(int shader)
		{
			return "ERROR: 0:1: syntax error";
		}
		
		/**
		 * Static state outlives a single test, so destroyWallpaper calls this after each one.
		 */
		static void reset()
		{
			uniforms.clear();
			boundTextures.clear();
			usedProgram = 0;
			failCompile = false;
		}
		
		static float[] uniform(String name)
		{
			return uniforms.get(name.hashCode());
		}
	}
	
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
	private WallpaperService.Engine engine;
	
	/** As the phone's wallpaper system starts it: service, engine, surface, visible. */
	private void startWallpaper()
	{
		engine = Robolectric.setupService(WallpaperGL20.class).onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		engine.onVisibilityChanged(true);
		awaitFrames(2);
	}
	
	@After
	public void destroyWallpaper()
	{
		if(engine != null)
		{
			engine.onSurfaceDestroyed(holder);
			engine.onDestroy();
		}
		// Clears the flags a test may have set so they cannot carry over into the next test.
		EGLStandIn.noGles20 = false;
		ShadowWallpaperEngine.preview = false;
		RecordingGLES20.reset();
	}
	
	private static void awaitFrames(int count)
	{
		// Counts from the current frame count, so it waits for count new frames rather than for a
		// total.
		int until = EGLStandIn.frames.get() + count;
		long deadline = System.currentTimeMillis() + 5000;
		while(EGLStandIn.frames.get() < until)
		{
			// Fails after five seconds instead of hanging when the render thread has stopped
			// drawing.
			assertTrue("frames stopped", System.currentTimeMillis() < deadline);
			sleep(5);
		}
	}
	
	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
	
	private Thread renderThread() throws ReflectiveOperationException
	{
		// The render thread is a private field of the engine, so it is read by reflection in order
		// to join it.
		Field field = WallpaperGL20.WallpaperEngineGL20.class.getDeclaredField("mRenderThread");
		field.setAccessible(true);
		return (Thread) field.get(engine);
	}
	
	private SharedPreferences settings()
	{
		return context.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, 0);
	}
	
	@Test
	public void drawsFramesWithTheRenderersProgramAndTextures()
	{
		startWallpaper();
		assertTrue(engine instanceof WallpaperGL20.WallpaperEngineGL20);
		assertNotEquals(0, RecordingGLES20.usedProgram);
		// Two distinct non-zero ids: the texture and the normal map were each created and bound.
		assertEquals(2, RecordingGLES20.boundTextures.size());
		assertFalse(RecordingGLES20.boundTextures.contains(0));
		// The first BumpRenderer log line is the success message, so no compile or link error was
		// logged before it.
		assertTrue(ShadowLog.getLogsForTag("BumpRenderer").get(0).msg.startsWith("Shaders linked"));
	}
	
	@Test
	public void deviceWithoutGles20GetsTheToastAndAPlainEngine()
	{
		EGLStandIn.noGles20 = true;
		engine = Robolectric.setupService(WallpaperGL20.class).onCreateEngine();
		assertSame(WallpaperService.Engine.class, engine.getClass());
		assertEquals("Sorry OpenGL ES 2.0 via SDK is not supported on your Device", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void lostContextIsRecreatedAndDrawingGoesOn()
	{
		startWallpaper();
		int program = RecordingGLES20.usedProgram;
		EGLStandIn.loseContextOnNextSwap = true;
		// Three frames: the swap that loses the context, then frames drawn with the new one.
		awaitFrames(3);
		assertFalse(EGLStandIn.loseContextOnNextSwap);
		assertNotEquals(program, RecordingGLES20.usedProgram);
		// Four distinct ids: two from the first context and two created for the new one.
		assertEquals(4, RecordingGLES20.boundTextures.size());
	}
	
	@Test
	public void hiddenStopsTheFramesAndShownResumesThem()
	{
		startWallpaper();
		engine.onVisibilityChanged(false);
		int frames = EGLStandIn.frames.get();
		sleep(200);
		assertEquals(frames, EGLStandIn.frames.get());
		engine.onVisibilityChanged(true);
		awaitFrames(2);
	}
	
	@Test
	public void destroyEndsTheRenderThread() throws Exception
	{
		startWallpaper();
		Thread thread = renderThread();
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		engine = null;
		// A bounded join, so a thread that never ends fails the assertion below instead of hanging
		// the test.
		thread.join(5000);
		assertFalse(thread.isAlive());
		// Nor does its renderer follow the accelerometer or the settings any more.
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		assertTrue(sensors.getListeners().isEmpty());
		settings().edit().putBoolean("tilt", false).commit();
		// Switching tilt off and on again would register the accelerometer if the renderer still
		// followed the settings; the list stays empty because onDestroy unregistered both.
		settings().edit().putBoolean("tilt", true).commit();
		assertTrue(sensors.getListeners().isEmpty());
	}
	
	@Test
	public void offsetPansTheSceneExceptInThePreview()
	{
		ShadowWallpaperEngine.preview = true;
		startWallpaper();
		// In the preview viewX is 0, so element 12 of the matrix, its x translation, stays 0
		// whatever the offset.
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		awaitFrames(2);
		assertEquals(0f, RecordingGLES20.uniform("uMVPMatrix")[12], 0f);
		
		ShadowWallpaperEngine.preview = false;
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		awaitFrames(2);
		// The offset is still 0 from above. On 480x800 the aspect is 0.6, so the projection scales
		// x by 1/0.6. Then viewX = (0 - 0.5) * 0.5 = -0.25, and translating by +0.25 gives element
		// 12 = 0.25 / 0.6 ≈ 0.4167.
		float firstScreen = RecordingGLES20.uniform("uMVPMatrix")[12];
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		awaitFrames(2);
		float lastScreen = RecordingGLES20.uniform("uMVPMatrix")[12];
		assertTrue(firstScreen > 0f);
		// Offset 1 gives viewX = +0.25, so element 12 ≈ -0.4167, the mirror of the first screen.
		assertEquals(-firstScreen, lastScreen, 1e-6f);
	}
	
	@Test
	public void tapMovesTheLightToTheTappedPoint()
	{
		startWallpaper();
		// The surface is 480x800, so the plane's visible part spans -0.6..0.6 by -1..1.
		engine.onCommand("android.wallpaper.tap", 0, 0, 0, null, false);
		awaitFrames(2);
		// Robolectric's clock does not move here, so mTime is fixed and the orbit term subtracted
		// at the tap is added back when drawing. For tap (0,0): x = (0 - 1) * 0.6 = -0.6, y = 1 -
		// 0 = 1, and z is the light height 0.5.
		assertArrayEquals(new float[] { -0.6f, 1f, 0.5f }, RecordingGLES20.uniform("uLightPos"), 1e-5f);
		engine.onCommand("android.wallpaper.tap", 360, 600, 0, null, false);
		awaitFrames(2);
		// For tap (360,600): x = (720/480 - 1) * 0.6 = 0.3, and y = 1 - 1200/800 = -0.5.
		assertArrayEquals(new float[] { 0.3f, -0.5f, 0.5f }, RecordingGLES20.uniform("uLightPos"), 1e-5f);
	}
	
	@Test
	public void tiltMovesTheLightBySensitivityUntilTurnedOff()
	{
		// Committed before the start because the renderer's constructor reads the settings.
		settings().edit().putInt("sensitivity", 10).commit();
		startWallpaper();
		float[] still = RecordingGLES20.uniform("uLightPos");
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { -2f, 1f, 9.5f }).build());
		awaitFrames(2);
		float[] tilted = RecordingGLES20.uniform("uLightPos");
		// Sensitivity 10 shifts the light 10 * 0.002 = 0.02 per m/s², against the reading. So x =
		// -2 moves it by +0.04 and y = 1 moves it by -0.02.
		assertTrue(tilted[0] > still[0]);
		assertTrue(tilted[1] < still[1]);
		
		settings().edit().putInt("sensitivity", 20).commit();
		awaitFrames(2);
		float[] moreSensitive = RecordingGLES20.uniform("uLightPos");
		// Sensitivity 20 doubles the shift to 0.04 per m/s², so both offsets from the still
		// position double, to +0.08 and -0.04.
		assertEquals(2 * (tilted[0] - still[0]), moreSensitive[0] - still[0], 1e-5f);
		assertEquals(2 * (tilted[1] - still[1]), moreSensitive[1] - still[1], 1e-5f);
		
		assertFalse(sensors.getListeners().isEmpty());
		settings().edit().putBoolean("tilt", false).commit();
		// Unticking removes the listener at once, on this thread, and sets the stored tilt to
		// zero.
		assertTrue(sensors.getListeners().isEmpty());
		awaitFrames(2);
		assertArrayEquals(still, RecordingGLES20.uniform("uLightPos"), 1e-6f);
	}
	
	@Test
	public void shaderCompileFailureLogsGlsInfoLogAndEndsTheThread() throws Exception
	{
		// Every shader compile now reports failure. The engine is never made visible, yet the test
		// expects its thread to end.
		RecordingGLES20.failCompile = true;
		engine = Robolectric.setupService(WallpaperGL20.class).onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		Thread thread = renderThread();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// The info log returned by glGetShaderInfoLog above reaches the log through checkStatus.
		assertTrue(ShadowLog.getLogsForTag("BumpRenderer").get(0).msg.contains("ERROR: 0:1: syntax error"));
	}
	
	@Test
	public void eglHelperTakesTheExactSizesElseTheFirstOffered()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] red = new int[1];
		// With 5/6/5 bits, no alpha and no depth or stencil, a config with exactly these sizes is
		// offered and returned.
		EGLConfig exact = EGLHelper.chooseEGLConfig(egl, display, 5, 6, 5, 0, false, false);
		egl.eglGetConfigAttrib(display, exact, EGL10.EGL_GREEN_SIZE, red);
		assertEquals(6, red[0]);
		// The test expects no config to match 4/4/4 exactly, so configs[0] comes back: 8-bit red
		// and the requested 16-bit depth.
		EGLConfig first = EGLHelper.chooseEGLConfig(egl, display, 4, 4, 4, 0, true, false);
		egl.eglGetConfigAttrib(display, first, EGL10.EGL_RED_SIZE, red);
		assertEquals(8, red[0]);
		egl.eglGetConfigAttrib(display, first, EGL10.EGL_DEPTH_SIZE, red);
		assertEquals(16, red[0]);
	}
}
