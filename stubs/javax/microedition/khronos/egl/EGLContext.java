/*
 * Stand-in for the device's javax.microedition.khronos.egl.EGLContext, on the test class path only:
 * getEGL() hands out EGLStandIn instead of the native EGL.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = new EGLStandIn();

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
