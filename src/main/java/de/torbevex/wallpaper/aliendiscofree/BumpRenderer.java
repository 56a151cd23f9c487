package de.torbevex.wallpaper.aliendiscofree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

/**
 * Draws a bump-mapped plane lit by a coloured light that circles by itself. The plane is wider
 * than the screen and pans with the launcher's offset, a tap moves the light, and while the
 * setting "tilt" is on the accelerometer's tilt shifts it. All but the sensor and settings
 * callbacks and onDestroy run on the render thread.
 */
public class BumpRenderer implements GLSurfaceView.Renderer, SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "BumpRenderer";
	
	/** The plane spans -2..2 by -1..1; the screen shows 2 units of height. */
	private static final float[] QUAD =
	{
		// x, y, u, v
		-2f, -1f, 0f, 1f,
		 2f, -1f, 1f, 1f,
		-2f,  1f, 0f, 0f,
		 2f,  1f, 1f, 0f,
	};
	/** How far the view moves from the first to the last home screen. */
	private static final float PAN_RANGE = 0.5f;
	private static final float LIGHT_HEIGHT = 0.5f;
	private static final float LIGHT_ORBIT = 0.3f;
	/** Light shift per m/s² of tilt and per step of sensitivity. */
	private static final float TILT_SCALE = 0.002f;
	
	private final Resources mResources;
	private final AssetManager mAssets;
	private final SensorManager mSensorManager;
	private final SharedPreferences mPrefs;
	private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
	
	private int mProgram;
	private int mTexture;
	private int mNormalMap;
	private int mPositionHandle;
	private int mTexCoordHandle;
	private int mMVPMatrixHandle;
	private int mLightPosHandle;
	private int mLightColorHandle;
	
	private final float[] mProjection = new float[16];
	private final float[] mMVPMatrix = new float[16];
	private int mWidth;
	private int mHeight;
	private float mAspect = 1f;
	
	private float mOffsetX = 0.5f;
	private boolean mPreview;
	/** The point the light circles around, in plane units. */
	private float mLightX;
	private float mLightY;
	/** Seconds of light movement, which turns the light and its colour. */
	private float mTime;
	private long mLastFrameTime;
	
	private boolean mTilt;
	private volatile int mSensitivity;
	private volatile float mTiltX;
	private volatile float mTiltY;
	
	public BumpRenderer(Resources resources, AssetManager assets, SensorManager sensorManager, Context context)
	{
		mResources = resources;
		mAssets = assets;
		mSensorManager = sensorManager;
		mPrefs = context.getSharedPreferences(WallpaperGL20.SHARED_PREFS_NAME, 0);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		onSharedPreferenceChanged(mPrefs, null);
	}
	
	/** Called once its engine is destroyed: the accelerometer and the settings are no longer followed. */
	public void onDestroy()
	{
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		mSensorManager.unregisterListener(this);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		mSensitivity = prefs.getInt("sensitivity", 25);
		boolean tilt = prefs.getBoolean("tilt", true);
		if(tilt && !mTilt)
		{
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
		else if(!tilt && mTilt)
		{
			mSensorManager.unregisterListener(this);
			mTiltX = 0;
			mTiltY = 0;
		}
		mTilt = tilt;
	}
	
	public void onSensorChanged(SensorEvent event)
	{
		mTiltX = event.values[0];
		mTiltY = event.values[1];
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	/**
	 * Called for each new EGL context, the first and one after a lost context alike, so every GL
	 * object is made anew.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, readAsset("bump_vertex.glsl")));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, readAsset("bump_fragment.glsl")));
		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		checkStatus(status, "Linking the program", GLES20.glGetProgramInfoLog(mProgram));
		
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		mLightPosHandle = GLES20.glGetUniformLocation(mProgram, "uLightPos");
		mLightColorHandle = GLES20.glGetUniformLocation(mProgram, "uLightColor");
		GLES20.glUseProgram(mProgram);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uNormalMap"), 1);
		
		mTexture = loadTexture(R.drawable.texture);
		mNormalMap = loadTexture(R.drawable.normalmap);
		Log.d(TAG, "Shaders linked into program " + mProgram + ", textures " + mTexture + " and " + mNormalMap + " loaded");
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
		mAspect = (float) width / height;
		Matrix.orthoM(mProjection, 0, -mAspect, mAspect, -1f, 1f, -1f, 1f);
	}
	
	public void onDrawFrame(GL10 gl)
	{
		long now = SystemClock.uptimeMillis();
		if(mLastFrameTime != 0)
			mTime += (now - mLastFrameTime) / 1000f;
		mLastFrameTime = now;
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		
		Matrix.translateM(mMVPMatrix, 0, mProjection, 0, -viewX(), 0f, 0f);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		
		// The light rolls downhill: the accelerometer reads the opposite of gravity.
		float tiltShift = mSensitivity * TILT_SCALE;
		GLES20.glUniform3f(mLightPosHandle,
				mLightX + orbitX() - mTiltX * tiltShift,
				mLightY + orbitY() - mTiltY * tiltShift,
				LIGHT_HEIGHT);
		GLES20.glUniform3f(mLightColorHandle, colorChannel(0f), colorChannel(2.1f), colorChannel(4.2f));
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mNormalMap);
		
		mQuad.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	/** The launcher's horizontal offset, 0..1 with 0.5 the middle. */
	public void onOffsetXChanged(float offsetX)
	{
		mOffsetX = offsetX;
	}
	
	/** The preview stays at the middle; the last offset applies again on the home screen. */
	public void onPreviewStateChanged(boolean preview)
	{
		mPreview = preview;
	}
	
	/** Puts the light at the tapped point, from where it goes on circling. */
	public void onTouch(int x, int y)
	{
		mLightX = viewX() + (2f * x / mWidth - 1f) * mAspect - orbitX();
		mLightY = 1f - 2f * y / mHeight - orbitY();
	}
	
	private float viewX()
	{
		return mPreview ? 0f : (mOffsetX - 0.5f) * PAN_RANGE;
	}
	
	private float orbitX()
	{
		return LIGHT_ORBIT * (float) Math.cos(mTime);
	}
	
	private float orbitY()
	{
		return LIGHT_ORBIT * (float) Math.sin(mTime);
	}
	
	private float colorChannel(float phase)
	{
		return 0.5f + 0.5f * (float) Math.sin(mTime + phase);
	}
	
	private String readAsset(String name)
	{
		try (InputStream in = mAssets.open(name))
		{
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		catch (IOException e)
		{
			throw new RuntimeException("Reading " + name + " failed", e);
		}
	}
	
	private static int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		checkStatus(status, "Compiling shader type " + type, GLES20.glGetShaderInfoLog(shader));
		return shader;
	}
	
	private static void checkStatus(int[] status, String what, String infoLog)
	{
		if(status[0] == 0)
		{
			Log.e(TAG, what + " failed: " + infoLog);
			throw new RuntimeException(what + " failed: " + infoLog);
		}
	}
	
	private int loadTexture(int resourceId)
	{
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		Bitmap bitmap = BitmapFactory.decodeResource(mResources, resourceId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return textures[0];
	}
}
