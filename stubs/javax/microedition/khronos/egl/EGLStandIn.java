/*
 * Stand-in for the device's EGL, on the test class path only. Its display holds a few configs that
 * render OpenGL ES 2.0 (deeper ones first, as EGL sorts them), contexts and window surfaces are
 * plain records, and a swap waits like a 60 Hz display and counts the frames. The GL it hands out
 * does nothing: the renderer draws through GLES20, which runs under Robolectric.
 * It lives in this package so that Robolectric's sandbox and the tests share one copy of its state.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLStandIn implements EGL11
{
	/** A device without OpenGL ES 2.0: no config renders it. */
	public static volatile boolean noGles20;
	/** The next eglSwapBuffers fails with EGL_CONTEXT_LOST. */
	public static volatile boolean loseContextOnNextSwap;
	/** Frames swapped so far. */
	public static final AtomicInteger frames = new AtomicInteger();

	private static final int EGL_OPENGL_ES_BIT = 1;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final GL NO_GL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	// red, green, blue, alpha, depth, stencil
	private static final Config[] CONFIGS = {
		new Config(8, 8, 8, 8, 0, 0), new Config(8, 8, 8, 8, 16, 8),
		new Config(5, 6, 5, 0, 0, 0), new Config(5, 6, 5, 0, 16, 8),
		new Config(4, 4, 4, 4, 0, 0), new Config(4, 4, 4, 4, 16, 8),
	};

	private volatile int error = EGL_SUCCESS;

	static class Context extends EGLContext
	{
		@Override
		public GL getGL()
		{
			return NO_GL;
		}
	}

	private static class Config extends EGLConfig
	{
		final int[] sizes;

		Config(int... sizes)
		{
			this.sizes = sizes;
		}

		int get(int attribute)
		{
			switch (attribute)
			{
				case EGL_RED_SIZE: return sizes[0];
				case EGL_GREEN_SIZE: return sizes[1];
				case EGL_BLUE_SIZE: return sizes[2];
				case EGL_ALPHA_SIZE: return sizes[3];
				case EGL_DEPTH_SIZE: return sizes[4];
				case EGL_STENCIL_SIZE: return sizes[5];
				case EGL_RENDERABLE_TYPE: return noGles20 ? EGL_OPENGL_ES_BIT : EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT;
				default: return 0;
			}
		}

		/** Sizes are minimums, the renderable type a set of bits that must all be there. */
		boolean matches(int[] attribList)
		{
			for (int i = 0; attribList[i] != EGL_NONE; i += 2)
			{
				int have = get(attribList[i]), want = attribList[i + 1];
				if (attribList[i] == EGL_RENDERABLE_TYPE ? (have & want) != want : have < want)
					return false;
			}
			return true;
		}
	}

	public EGLDisplay eglGetDisplay(Object native_display)
	{
		return DISPLAY;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor)
	{
		major_minor[0] = 1;
		major_minor[1] = 4;
		return true;
	}

	public boolean eglTerminate(EGLDisplay display)
	{
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
	{
		int count = 0;
		for (Config config : CONFIGS)
		{
			if (!config.matches(attrib_list))
				continue;
			if (configs != null && count < config_size)
				configs[count] = config;
			count++;
		}
		num_config[0] = configs == null ? count : Math.min(count, config_size);
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		value[0] = ((Config) config).get(attribute);
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
	{
		return config instanceof Config ? new Context() : EGL_NO_CONTEXT;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		return true;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
	{
		return new EGLSurface() {};
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		if (loseContextOnNextSwap)
		{
			loseContextOnNextSwap = false;
			error = EGL_CONTEXT_LOST;
			return false;
		}
		try
		{
			Thread.sleep(16);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		frames.incrementAndGet();
		return true;
	}

	public int eglGetError()
	{
		int result = error;
		error = EGL_SUCCESS;
		return result;
	}
}
