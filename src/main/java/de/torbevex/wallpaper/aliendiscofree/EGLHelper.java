package de.torbevex.wallpaper.aliendiscofree;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLHelper
{
	private static final int EGL_OPENGL_ES2_BIT = 4;
	
	/**
	 * Asks EGL for the configs that render OpenGL ES 2.0 with at least the given channel sizes,
	 * and a depth and a stencil buffer when asked for. EGL offers deeper configs first, so the one
	 * whose channel sizes match exactly is taken, else the first offered; null when none is
	 * offered.
	 */
	public static EGLConfig chooseEGLConfig(EGL10 egl, EGLDisplay display, int red, int green, int blue, int alpha, boolean depth, boolean stencil)
	{
		int[] configAttribs =
		{
			EGL10.EGL_RED_SIZE, red,
			EGL10.EGL_GREEN_SIZE, green,
			EGL10.EGL_BLUE_SIZE, blue,
			EGL10.EGL_ALPHA_SIZE, alpha,
			EGL10.EGL_DEPTH_SIZE, depth ? 16 : 0,
			EGL10.EGL_STENCIL_SIZE, stencil ? 8 : 0,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		
		int[] numConfigs = new int[1];
		egl.eglChooseConfig(display, configAttribs, null, 0, numConfigs);
		if(numConfigs[0] <= 0)
			return null;
		
		EGLConfig[] configs = new EGLConfig[numConfigs[0]];
		egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs);
		for(EGLConfig config : configs)
		{
			if(getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
					&& getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
					&& getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
					&& getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha)
				return config;
		}
		return configs[0];
	}
	
	private static int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
