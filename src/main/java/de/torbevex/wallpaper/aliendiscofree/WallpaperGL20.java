/*
 * Runs a live wallpaper that draws with OpenGL ES 2.0 on its own render thread. onCreateEngine
 * first probes EGL for an ES 2.0 config; if one exists, it builds an engine whose RenderThread
 * drives a BumpRenderer, and otherwise it returns a plain Engine that draws nothing here. Engine
 * callbacks on the UI thread write request fields while holding the single
 * RenderThreadSynchronizer monitor and call notifyAll. The render loop reads those fields under
 * the same lock, copies them into locals, and then calls the renderer with the lock released.
 * Surface creation and destruction, pause, resume, resize and exit all block the caller until the
 * render thread acknowledges the new state.
 */
package de.torbevex.wallpaper.aliendiscofree;

import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperGL20 extends WallpaperService
{
	private static final boolean DRAW_TWICE_AFTER_SIZE_CHANGED = true;
	public static final String SHARED_PREFS_NAME = "reflectorFullSettings";
	public Handler mHandler = new Handler();
	
	@Override
	public Engine onCreateEngine()
	{
		// The probe opens its own EGL display and terminates it again, so it shares no EGL state
		// with the context the render thread creates later.
		WallpaperEngineGL20 result = new WallpaperEngineGL20();
		if(result.checkGL20Support())
		{
			BumpRenderer renderer = new BumpRenderer(getResources(), getAssets(), (SensorManager) getSystemService(SENSOR_SERVICE), this);
			// setRenderer starts the render thread before the engine is returned, so mRenderThread
			// is non-null by the time any engine callback dereferences it.
			result.setRenderer(renderer);
			return result;
		}
		else
		{
			//OpenGL ES 2.0 is not supported by SDK
			Toast.makeText(this, "Sorry OpenGL ES 2.0 via SDK is not supported on your Device", Toast.LENGTH_LONG).show();
			return new Engine();
		}
	}
	
	/**
	 * Forwards wallpaper lifecycle, offset and tap events to one RenderThread. format picks both
	 * the surface pixel format and the bit depths of the EGL config.
	 */
	public class WallpaperEngineGL20 extends Engine 
	{
		private RenderThread	mRenderThread;
		private boolean			mIsVisible;
		/**
		 * Starts true so that the first render pass with a surface copies mWidth and mHeight into
		 * the loop's w and h. Written by onWindowResize and cleared by the render thread, always
		 * under the synchronizer lock.
		 */
		private boolean			mSizeChanged	= true;
		GL10					mGl				= null;
		
		/**
		 * These format codes drive the switches in onCreate and createEGLContext; any other value
		 * falls back to RGB_565 in both.
		 */
		public static final int RGBA_8888 = 0x01;
		public static final int RGB_565 = 0x02;
		public static final int RGBA_4444 = 0x04;
		
		public int format;
		
		/**
		 * The default used by onCreateEngine: a 5-6-5 surface and an EGL config with no alpha
		 * bits.
		 */
		public WallpaperEngineGL20() 
		{
			this(RGB_565);
		}
		
		public WallpaperEngineGL20(int format)
		{
			this.format = format;
		}

		/**
		 * Every hand-off between the UI thread and the render thread synchronizes, waits and
		 * notifies on this one object.
		 */
		private final RenderThreadSynchronizer	mRenderThreadSynchronizer	= new RenderThreadSynchronizer();

		/**
		 * Tracks which RenderThread owns the EGL context. Only threadExiting and checkGLDriver are
		 * synchronized; the other methods call notifyAll, so callers must already hold this
		 * monitor or Java throws IllegalMonitorStateException.
		 */
		private class RenderThreadSynchronizer
		{ 
			private static final String	kMSM7K_RENDERER_PREFIX	= "Q3Dimension MSM7500 ";
			
			private static final int	kGLES_20			= 0x20000;
			private boolean				mGLESVersionCheckComplete;
			private int					mGLESVersion;
			private boolean				mGLESDriverCheckComplete;
			private boolean				mMultipleGLESContextsAllowed;
			
			/**
			 * Called from run's finally block, so it runs however the loop ends. It wakes every
			 * caller blocked in surfaceCreated, surfaceDestroyed, onPause, onResume,
			 * onWindowResize or requestExitAndWait, since each of their loops stops once
			 * mThreadExited is true.
			 */
			public synchronized void threadExiting(RenderThread thread)
			{
				System.out.println("Thread exiting " + thread.getId());
				thread.mThreadExited = true;
				if(mCurrentlyLockingRenderThread == thread)
					mCurrentlyLockingRenderThread = null;
				
				notifyAll();
			}
			
			private RenderThread	mCurrentlyLockingRenderThread;
			
			public void releaseEglContextLocked(RenderThread thread)
			{
				System.out.println("Release EGLContext " + thread.getId());
				if(mCurrentlyLockingRenderThread == thread)
					mCurrentlyLockingRenderThread = null;
				notifyAll();
			}
			
			/**
			 * Re-entrant for the current owner and granted when no one holds the context. It
			 * returns false while another thread owns it, and the render loop then falls through
			 * to wait().
			 */
			public boolean tryAcquireEglContextLocked(RenderThread thread)
			{
				System.out.println("AcuireContextLocked " + thread.getId() + " Locked to: " + mCurrentlyLockingRenderThread);
				boolean result;
				if(mCurrentlyLockingRenderThread == thread || mCurrentlyLockingRenderThread == null)
				{
					mCurrentlyLockingRenderThread = thread;
					notifyAll();
					result = true;
				}
				else
					result = false;
				
				return result;
			}
			
			/**
			 * Caches its result through mGLESVersionCheckComplete, so the body runs at most once
			 * per synchronizer.
			 */
			private void checkGLESVersion()
			{
				if(!mGLESVersionCheckComplete)
				{
					mGLESVersion = RenderThreadSynchronizer.kGLES_20;
					if(mGLESVersion >= RenderThreadSynchronizer.kGLES_20)
						mMultipleGLESContextsAllowed = false;
					mGLESVersionCheckComplete = true;
				}
			}
			
			/**
			 * Called by the render thread once each new EGL surface is current;
			 * mGLESDriverCheckComplete limits the work to the first call.
			 */
			public synchronized void checkGLDriver(GL10 gl)
			{
				if(!mGLESDriverCheckComplete)
				{
					checkGLESVersion();
					if(mGLESVersion < RenderThreadSynchronizer.kGLES_20)
					{
						gl.glGetString(GL10.GL_RENDERER);
						mMultipleGLESContextsAllowed = false;
						notifyAll();
					}
					mGLESDriverCheckComplete = true;
				}
			}
		}
		
		/**
		 * Allowed once per engine. The thread starts with no surface and size 0×0, so it parks in
		 * wait() until onSurfaceCreated and a resize arrive.
		 */
		public void setRenderer(BumpRenderer renderer)
		{
			checkRenderThreadState();
			mRenderThread = new RenderThread(renderer);
			mRenderThread.start();
		}
		
		private void checkRenderThreadState()
		{
			if(mRenderThread != null)
				throw new IllegalStateException(
						"setRenderer has already been called for this instance.");
		}
		
		
		/**
		 * Asks for at least 4 bits per RGB channel with the ES 2.0 renderable bit and accepts up
		 * to 10 matching configs. num_config starts at 0, so the result is false unless
		 * eglChooseConfig records at least one match.
		 */
		public boolean checkGL20Support()
		{
			EGL10 egl = (EGL10) EGLContext.getEGL();
	        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

	        int[] version = new int[2];
	        egl.eglInitialize(display, version);
	 
	        int EGL_OPENGL_ES2_BIT = 4;
	        int[] configAttribs =
	        {
	            EGL10.EGL_RED_SIZE, 4,
	            EGL10.EGL_GREEN_SIZE, 4,
	            EGL10.EGL_BLUE_SIZE, 4,
	            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	            EGL10.EGL_NONE
	        };
	 
	        EGLConfig[] configs = new EGLConfig[10];
	        int[] num_config = new int[1];
	        egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
	        egl.eglTerminate(display);
	        return num_config[0] > 0;
		}
		
		/**
		 * The surface format must match the bit depths createEGLContext asks for, so both read the
		 * same format field.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			if(format == RGBA_8888)
				surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			else if(format == RGBA_4444)
				surfaceHolder.setFormat(PixelFormat.RGBA_4444);
			
			switch (format)
			{
				case RGBA_8888:
					surfaceHolder.setFormat(PixelFormat.RGBA_8888);
					break;
				case RGB_565:
					surfaceHolder.setFormat(PixelFormat.RGB_565);
					break;
				case RGBA_4444:
					surfaceHolder.setFormat(PixelFormat.RGBA_4444);
					break;
				default:
					surfaceHolder.setFormat(PixelFormat.RGB_565);
					break;
			}
		}
		
		/**
		 * onWindowResize blocks this UI callback until a frame at the new size is drawn, or until
		 * the thread is paused or has exited.
		 */
		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
		{
			super.onDesiredSizeChanged(desiredWidth, desiredHeight);
			mRenderThread.onWindowResize(desiredWidth, desiredHeight);
			mRenderThread.onCheckPreviewState(isPreview());
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// Only the horizontal offset reaches the renderer; the render thread applies it on its
			// next pass.
			mRenderThread.onOffsetXChanged(xOffset);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			Log.d("Surface change", "w: " + width + " h: " + height);
			// Blocks the same way as onDesiredSizeChanged. With width or height 0, the render loop
			// keeps waiting, but this call returns only once a frame completes, the thread pauses
			// or it exits.
			mRenderThread.onWindowResize(width, height);
			mRenderThread.onCheckPreviewState(isPreview());
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// Returns only once the render thread has cleared mWaitingForSurface, or at once if it
			// never set it.
			mRenderThread.surfaceCreated(holder);
		}
		
		@Override
		public void onDestroy()
		{
			// The order matters: the EGL surface is released first, then the thread is stopped and
			// waited for, and only then is the renderer destroyed. This keeps renderer.onDestroy
			// from overlapping onDrawFrame.
			super.onDestroy();
			mRenderThread.surfaceDestroyed();
			mRenderThread.requestExitAndWait();
			mRenderThread.mRenderer.onDestroy();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Blocks until the render thread has destroyed its EGL surface, so the framework does
			// not destroy the window while EGL still draws to it.
			mRenderThread.surfaceDestroyed();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			// mIsVisible starts false, so the first visible notification resumes the thread;
			// repeated notifications with the same value are ignored.
			if(mIsVisible != visible)
			{
				mIsVisible = visible;
				if(visible)
					mRenderThread.onResume();
				else
					mRenderThread.onPause();
			}
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested)
		{
			if(action.equals("android.wallpaper.tap"))
			{
				// Only the latest tap is kept; if two taps arrive before the next pass, the first
				// is overwritten.
				mRenderThread.onTouch(x, y);
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		/**
		 * Owns all EGL objects; every EGL call after creation happens on this thread, inside the
		 * loop or its finally block.
		 */
		public class RenderThread extends Thread
		{
			private SurfaceHolder		mHolder;
			private BumpRenderer mRenderer;
			EGL10 mEgl = null;
			EGLDisplay mEglDisplay = null;
			EGLConfig mEglConfig  = null;
			EGLContext mEglContext =null;
			EGLSurface mEglSurface = null;
			/**
			 * Set by threadExiting under the lock; each blocking UI-side method tests it so that
			 * it cannot wait forever on a dead thread.
			 */
			boolean mThreadExited;
			
			private boolean		mPaused;
			
			private int			mTouchX;
			private int			mTouchY;
			private boolean		mTouched;
			
			boolean				mHaveEglContext;
			
			/**
			 * Set under the lock before the surface actually exists, since createEGLSurface runs
			 * after the lock is released; stopEglSurfaceLocked clears it.
			 */
			private boolean		mHaveEglSurfaceOrCouldCreateOne;
			
			/**
			 * 0.5 is the value the renderer works with until the first offset change arrives.
			 */
			private float		mOffsetX			= 0.5f;
			
			private int			mWidth				= 0;
			private int			mHeight				= 0;
			/**
			 * The acknowledgement flag: surfaceDestroyed waits for it to turn true and
			 * surfaceCreated waits for it to turn false.
			 */
			private boolean		mWaitingForSurface;
			private boolean		mPreviewEnabled;
			private boolean		mRequestPaused;
			private boolean		mHasSurface;
			private boolean		mPreviewStateChanged;
			
			private boolean		mRequestRender		= true;
			private boolean		mShouldExit;
			private boolean		mOffsetXChanged;
			/**
			 * Set only on the lock pass after a frame that followed a size change; onWindowResize
			 * and onResume wait on it.
			 */
			private boolean		mRenderComplete;
			
			public RenderThread(BumpRenderer renderer)
			{
				super();
				this.mRenderer = renderer;
			}
			
			public void onCreate()
			{
			}
			
			@Override
			public void run()
			{
				// An InterruptedException from wait() ends the thread quietly; a RuntimeException
				// still propagates, but the finally block reports the exit first.
				try 
				{
					runWithExceptions();
				} 
				catch (InterruptedException e) 
				{
				} 
				finally 
				{
					mRenderThreadSynchronizer.threadExiting(this);
				}
			}
			
			/**
			 * The locals hold a snapshot of requests taken under the lock, so the renderer
			 * callbacks and EGL calls below run without blocking UI-thread callers.
			 */
			private void runWithExceptions() throws InterruptedException 
			{
				boolean createEglContext = false;
				boolean createEglSurface = false;
				boolean sizeChanged = false;
				boolean wantRenderNotification = false;
				boolean doRenderNotification = false;
				boolean askedToReleaseEglContext = false;
				int w = 0;
				int h = 0;
				GL10 gl = null;
				float offsetX = 0.5f;
				boolean offsetXChanged = false;
				boolean previewStateChanged = false;
				boolean previewEnabled = false;
				boolean touchChanged = false;
				int touchX = 0;
				int touchY = 0;
				try 
				{
					while (true) 
					{
						synchronized (mRenderThreadSynchronizer) 
						{
							while (true) 
							{
								// Returning here still runs the outer finally, which tears down
								// the surface and context before threadExiting fires.
								if(mShouldExit) 
								{
									return;
								}
								
								if(mPaused != mRequestPaused) 
								{
									// onPause waits for this acknowledgement. Pausing keeps the
									// EGL context and surface; it only stops the loop from
									// breaking out to draw.
									mPaused = mRequestPaused;
									mRenderThreadSynchronizer.notifyAll();
								}
								
								// Set after a lost context: both the surface and the context are
								// dropped, and the checks below rebuild them in this same pass if
								// a sized surface exists.
								if(askedToReleaseEglContext) 
								{
									askedToReleaseEglContext = false;
									stopEglSurfaceLocked();
									stopEglContextLocked();
								}
								
								if(!mHasSurface && !mWaitingForSurface) 
								{
									// The EGL surface is destroyed before mWaitingForSurface is
									// published, so surfaceDestroyed cannot return while EGL still
									// holds the window.
									if(mHaveEglSurfaceOrCouldCreateOne)
									{
										stopEglSurfaceLocked();
									}
									mWaitingForSurface = true;
									mRenderThreadSynchronizer.notifyAll();
								}
								
								if(mHasSurface && mWaitingForSurface) 
								{
									mWaitingForSurface = false;
									mRenderThreadSynchronizer.notifyAll();
								}
								
								// Completes the resize handshake. Trace: onWindowResize sets
								// mSizeChanged; a pass copies w and h and sets
								// wantRenderNotification; a frame is drawn; doRenderNotification
								// is set; then this pass sets mRenderComplete and wakes the
								// resizer.
								if(doRenderNotification) 
								{
									doRenderNotification = false;
									wantRenderNotification = false;
									mRenderComplete = true;
									mRenderThreadSynchronizer.notifyAll();
								}
								
								if(mOffsetXChanged) 
								{ 
									offsetXChanged = true;
									offsetX = mOffsetX; 
									mOffsetXChanged = false; 
									mRenderThreadSynchronizer.notifyAll(); 
								}
								
								if(mPreviewStateChanged) 
								{
									mPreviewStateChanged = false;
									previewStateChanged = true;
									previewEnabled = mPreviewEnabled; 
									mRenderThreadSynchronizer.notifyAll(); 
								}
								
								// No notify is needed here because no caller waits for a touch to
								// be consumed.
								if(mTouched) 
								{
									touchChanged = true;
									mTouched = false;
									touchX = mTouchX;
									touchY = mTouchY;
								}
								
								// Render only while resumed and a surface of non-zero size exists
								if(!mPaused && mHasSurface && (mWidth > 0) && (mHeight > 0)) 
								{
									if (!mHaveEglContext) 
									{
										if (mRenderThreadSynchronizer
												.tryAcquireEglContextLocked(this)) {
											// On failure, ownership is handed back before
											// rethrowing so that no stale owner blocks later
											// acquisition.
											try {
												createEGLContext(2);
											} catch (RuntimeException t) {
												mRenderThreadSynchronizer
														.releaseEglContextLocked(this);
												throw t;
											}
											mHaveEglContext = true;
											createEglContext = true;

											mRenderThreadSynchronizer.notifyAll();
										}
									}
									if (mHaveEglContext
											&& !mHaveEglSurfaceOrCouldCreateOne) { // Nur wenn noch kein Surface zum rendern existirt...
										// Creating a context always leads here in the same pass,
										// because every place that stops the context stops the
										// surface first. onSurfaceCreated below therefore always
										// gets a valid gl.
										mHaveEglSurfaceOrCouldCreateOne = true;
										createEglSurface = true;
										sizeChanged = true;
									}
									// The loop breaks whenever a surface is held and the thread is
									// not paused, so frames are drawn back to back rather than
									// only on request.
									if (mHaveEglSurfaceOrCouldCreateOne) {
										if (mSizeChanged) {
											sizeChanged = true;
											w = mWidth;
											h = mHeight;
											wantRenderNotification = true;
											mSizeChanged = false;
										}
										else
											mRequestRender = false; 
										mRenderThreadSynchronizer.notifyAll();
										break;
									}
								}
								// Sleeps until a callback or the synchronizer calls notifyAll,
								// then rechecks every condition from the top.
								mRenderThreadSynchronizer.wait();
							}
						} // end of synchronized block
						if (createEglSurface) 
						{
							// A null here means EGL_BAD_NATIVE_WINDOW; the break leaves the outer
							// loop, so the thread tears down EGL and ends.
							gl = (GL10) createEGLSurface(mHolder);
							if (gl == null) {
								break;
							}
							mRenderThreadSynchronizer.checkGLDriver(gl);
							createEglSurface = false;
						}
						
						if(createEglContext) 
						{
							// Runs once per new context, after the surface has made it current, so
							// GL resources created here belong to the fresh context.
							mRenderer.onSurfaceCreated(gl, mEglConfig);
							createEglContext = false;
						}
						
						if(sizeChanged) 
						{
							// Also fires for a new surface without a resize; w and h then keep the
							// size copied by the last size change.
							mRenderer.onSurfaceChanged(gl, w, h);
							sizeChanged = false;
						}
						
						if (offsetXChanged) 
						{
							mRenderer.onOffsetXChanged(offsetX);
							offsetXChanged = false;
						}
						
						if (previewStateChanged) 
						{
							mRenderer.onPreviewStateChanged(previewEnabled);
							previewStateChanged = false;
						}
						
						if (touchChanged) 
						{
							// Touch, offset and preview changes are all delivered before drawing,
							// so this frame already reflects them.
							mRenderer.onTouch(touchX, touchY);
							touchChanged = false;
						}
						
						
						mRenderer.onDrawFrame(gl);
						
						// A lost context is released and recreated on the next pass
						if(!swapBuffers()) 
						{
							askedToReleaseEglContext = true;
						}
						
						if(wantRenderNotification) 
						{
							// The flag is raised only after a frame has been swapped, so the
							// resize waiter is released no earlier than the next lock pass.
							doRenderNotification = true;
						}
					}
				} 
				finally 
				{
					// The lock is needed because stopEglContextLocked calls
					// releaseEglContextLocked, which calls notifyAll.
					synchronized (mRenderThreadSynchronizer) 
					{
						
						stopEglSurfaceLocked();
						stopEglContextLocked();
					}
				}
			}
			
			public void requestRender() 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mRequestRender = true;
					mRenderThreadSynchronizer.notifyAll();
				}
			}
			
			/**
			 * Interrupts are restored and waiting continues, so the method returns only on
			 * acknowledgement or thread exit.
			 */
			public void surfaceCreated(SurfaceHolder holder) 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mHasSurface = true;
					mHolder = holder;
					mRenderThreadSynchronizer.notifyAll();
					
					while (mWaitingForSurface && !mThreadExited) 
					{
						try 
						{
							mRenderThreadSynchronizer.wait();
						}
						catch (InterruptedException e) 
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}

			public void surfaceDestroyed() 
			{
				// Surface will be destroyed when we return
				synchronized (mRenderThreadSynchronizer) 
				{
					mHasSurface = false;
					mRenderThreadSynchronizer.notifyAll();
					// Waits until the render loop has run its no-surface branch, which destroys
					// the EGL surface and then sets mWaitingForSurface.
					while((!mWaitingForSurface) && (!mThreadExited)) 
					{
						try 
						{
							mRenderThreadSynchronizer.wait();
						}
						catch (InterruptedException e) 
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			
			/**
			 * Does not wait; if several offsets arrive before the next pass, only the last value
			 * reaches the renderer.
			 */
			public void onOffsetXChanged(float offsetX) 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mOffsetX = offsetX;
					mOffsetXChanged = true;
					mRequestRender = true;
					mRenderComplete = false;
					mRenderThreadSynchronizer.notifyAll();
					
				}
			}
			
			public void onCheckPreviewState(boolean previewEnabled) 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					// A change is flagged only when the value differs, so repeated resize
					// callbacks do not resend the same preview state.
					if(mPreviewEnabled != previewEnabled)
					{
						mPreviewStateChanged = true;
						mPreviewEnabled = previewEnabled;
						mRequestRender = true;
						mRenderComplete = false;
					}
					mRenderThreadSynchronizer.notifyAll();
				}
			}
			
			public void onTouch(int x, int y) 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mTouchX = x;
					mTouchY = y;
					mTouched = true;
					mRenderThreadSynchronizer.notifyAll();
				}
			}
			
			public void onPause()
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mRequestPaused = true;
					mRenderThreadSynchronizer.notifyAll();
					// Returns once the thread sets mPaused, which it does at the top of its next
					// lock pass.
					while ((!mThreadExited) && (!mPaused)) 
					{
						try 
						{
							mRenderThreadSynchronizer.wait();
						}
						catch (InterruptedException ex) 
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			
			public void onResume()
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mRequestPaused = false;
					mRequestRender = true;
					mRenderComplete = false;
					mRenderThreadSynchronizer.notifyAll();
					// Returns as soon as the thread has copied mRequestPaused and cleared mPaused,
					// or a completed frame or an exit ends the wait.
					while ((!mThreadExited) && (mPaused) && (!mRenderComplete)) 
					{
						try 
						{
							mRenderThreadSynchronizer.wait();
						}
						catch (InterruptedException ex) 
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			
			public void onWindowResize(int w, int h) 
			{
				synchronized (mRenderThreadSynchronizer) 
				{
					mWidth = w;
					mHeight = h;
					mSizeChanged = true;
					mRequestRender = true;
					mRenderComplete = false;
					mRenderThreadSynchronizer.notifyAll();
					// Wait for thread to react to resize and render a frame
					while (!mThreadExited && !mPaused && !mRenderComplete) 
					{
						try 
						{
							mRenderThreadSynchronizer.wait();
						} 
						catch (InterruptedException ex) 
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			
			public void requestExitAndWait() 
			{
				// don't call this from RenderThread thread or it is a guaranteed
				// deadlock!
				synchronized (mRenderThreadSynchronizer) 
				{
					// The loop returns on its next lock pass, and run's finally then sets
					// mThreadExited through threadExiting.
					mShouldExit = true;
					mRenderThreadSynchronizer.notifyAll();
					while (!mThreadExited) 
					{
						try
						{
							mRenderThreadSynchronizer.wait();
						} 
						catch (InterruptedException ex)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			
			private void stopEglSurfaceLocked()
			{
				if(mHaveEglSurfaceOrCouldCreateOne) 
				{
					mHaveEglSurfaceOrCouldCreateOne = false;
					// The flag is cleared before destroyEglSurface so that a throw cannot leave it
					// claiming a surface.
					destroyEglSurface();
				}
			}
			
			private void stopEglContextLocked()
			{
				if(mHaveEglContext) 
				{
					// The context is destroyed and the display terminated before ownership is
					// released, so the next owner starts with fresh EGL objects.
					cleanEGL();
					mHaveEglContext = false;
					mRenderThreadSynchronizer.releaseEglContextLocked(this);
				}
			}
			
			/**
			 * A version of 2 sends EGL_CONTEXT_CLIENT_VERSION 2 to request an ES 2.0 context; 0
			 * passes no attribute list. mEglSurface is reset because the new context has no
			 * surface until createEGLSurface runs.
			 */
			public void createEGLContext(int version)
			{
	            mEgl = (EGL10) EGLContext.getEGL();
	            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) 
	            {
	                throw new RuntimeException("eglGetDisplay fehlgeschlagen");
	            }
	            int[] eglVersion = new int[2];
	            if (!mEgl.eglInitialize(mEglDisplay, eglVersion)) {
	                throw new RuntimeException("eglInitialize fehlgeschlagen");
	            }
	            
	            
	            
	            // Bit depths follow format, for example RGB_565 asks for 5, 6, 5 and 0 alpha,
	            // matching the surface format set in onCreate.
	            switch (format) 
	            {
	            	case RGB_565:
	            		mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 5, 6, 5, 0, false, false);
	            		break;
	            	case RGBA_8888:
	            		mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 8, 8, 8, 8, false, false);
	            		break;
	            	case RGBA_4444:
	            		mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 4, 4, 4, 4, false, false);
	            		break;
            		default:
            			mEglConfig = EGLHelper.chooseEGLConfig(mEgl, mEglDisplay, 5, 6, 5, 0, false, false);
	            }
	            
	            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	            int[] contextAttrs = new int[] 
	            {
	                EGL_CONTEXT_CLIENT_VERSION, version,
	                EGL10.EGL_NONE
	            };
	            
	            
		
	            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, version != 0 ? contextAttrs : null);
	            if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) 
	            {
	                mEglContext = null;
	                throw new RuntimeException("createContext fehlgeschlagen");
	            }
	            mEglSurface = null;
	        }
			
	        public GL createEGLSurface(SurfaceHolder surface) 
			{
				if(mEgl == null)
				{
					throw new RuntimeException("egl not initialized");
				}
				if(mEglDisplay == null)
				{
					throw new RuntimeException("eglDisplay not initialized");
				}
				if(mEglConfig == null)
				{
					throw new RuntimeException("mEglConfig not initialized");
				}
	            // Any previous surface is unbound and destroyed before the new one is created, so
	            // the window is never attached to two EGL surfaces at once.
	            if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) 
	            {
	                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
	                        EGL10.EGL_NO_SURFACE,
	                        EGL10.EGL_NO_CONTEXT);
	                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
	            }

	            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
	            if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE)
	            {
	                int error = mEgl.eglGetError();
	                // This error is reported as a null result instead of an exception; the render
	                // loop then exits normally.
	                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) 
	                {
	                    Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
	                    return null;
	                }
	                throw new RuntimeException("createWindowSurface: " + error);
	            }
	            
	            // Making the context current binds it to this thread, which is why every later GL
	            // and swap call must stay on the render thread.
	            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) 
	            {
	                throw new RuntimeException("eglMakeCurrent");
	            }
	            return mEglContext.getGL();
	        }
			
	        public void cleanEGL() 
	        {
	        	// Both call sites destroy the surface first, so the context is no longer current
	        	// when it is destroyed here.
	        	if (mEglContext != null) {
	                if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext)) {
	                    throw new RuntimeException("eglDestroyContext failed: ");
	                }
	                mEglContext = null;
	            }
	            if (mEglDisplay != null) {
	                mEgl.eglTerminate(mEglDisplay);
	                mEglDisplay = null;
	            }
	        } 
	        
	        public void destroyEglSurface()
	        {
		        if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
		            // The context is unbound before destroying the surface, because EGL defers
		            // deletion of a surface that is still current.
		            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
		                    EGL10.EGL_NO_SURFACE,
		                    EGL10.EGL_NO_CONTEXT);
		            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		            mEglSurface = null;
		        }
	        }
	        
	        public boolean swapBuffers()
	        {
				// Only EGL_CONTEXT_LOST returns false, which makes the loop rebuild the context.
				// EGL_BAD_NATIVE_WINDOW is logged and reported as success, and any other error
				// throws, which ends the thread through run's finally.
				if (! mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) 
				{
	                // Check for fatal errors.
	                int error = mEgl.eglGetError();
	                switch (error) 
	                {
	                    case EGL10.EGL_BAD_NATIVE_WINDOW:
	                        Log.e("RenderThread", "eglSwapBuffers returned EGL_BAD_NATIVE_WINDOW.");
	                        break;
	                    case EGL11.EGL_CONTEXT_LOST:
	                        return false;
	                    default:
	                        throw new RuntimeException("eglSwapBuffers: " + error);
	                }
	            }
				return true;
	        }
		}
	}
}
