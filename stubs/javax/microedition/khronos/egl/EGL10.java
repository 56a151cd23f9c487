/*
 * Stand-in for the device's javax.microedition.khronos.egl.EGL10, on the test class path only.
 * The real interface's constants load native classes (com.google.android.gles_jni) that Robolectric
 * can't run. Only the members that the project's code calls; the values are the real ones.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL
{
	Object EGL_DEFAULT_DISPLAY = null;
	EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
	EGLContext EGL_NO_CONTEXT = new EGLStandIn.Context();
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};

	int EGL_SUCCESS = 0x3000;
	int EGL_BAD_NATIVE_WINDOW = 0x300B;
	int EGL_ALPHA_SIZE = 0x3021;
	int EGL_BLUE_SIZE = 0x3022;
	int EGL_GREEN_SIZE = 0x3023;
	int EGL_RED_SIZE = 0x3024;
	int EGL_DEPTH_SIZE = 0x3025;
	int EGL_STENCIL_SIZE = 0x3026;
	int EGL_NONE = 0x3038;
	int EGL_RENDERABLE_TYPE = 0x3040;

	EGLDisplay eglGetDisplay(Object native_display);
	boolean eglInitialize(EGLDisplay display, int[] major_minor);
	boolean eglTerminate(EGLDisplay display);
	boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);
	boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	int eglGetError();
}
