package com.hg.panzerpanic.game;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer and config chooser; the last constructed instance is the static singleton.
 */
public class RenderThread implements GLSurfaceView.Renderer,
		GLSurfaceView.EGLConfigChooser
{
	public static RenderThread mSingleton;
	/**
	 * Time interval of a frame
	 */
	public static float frameT = 40.0f;

	public int mWidth;
	public int mHeight;

	public static void setSingleton(RenderThread renderer)
	{
		mSingleton = renderer;
	}

	public RenderThread(Context context)
	{
		setSingleton(this);

		mLabelPaint = new Paint();
		mLabelPaint.setTextSize(32);
		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setARGB(0xff, 0xff, 0x00, 0x00);
	}

	/**
	 * onSurfaceCreated is called once when the program starts
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.i("gl", "create surface");
		this.gl = gl;

		gl.glDisable(GL10.GL_DITHER);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glClearColor(1, 1, 1, 1);

		gl.glShadeModel(GL10.GL_FLAT);

		gl.glDisable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * onSurfaceChanged is called first upon resize of window and app start
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		Log.i("gl", "create onSurfaceChanged" + w + "/" + h);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Orthographic projection with one unit per pixel and origin at the bottom left.
		gl.glOrthof(0, w, 0, h, 0, +1);

		mSingleton.mWidth = w;
		mSingleton.mHeight = h;

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Textures are reloaded only after a resume and only once the surface is landscape.
		if (mSingleton.mWidth > mSingleton.mHeight && GameThread.resumed)
		{
			if (GameThread.mSingleton != null)
				GameThread.mSingleton.resetTextures = true;

			GameThread.resumed = false;
		}

	}

	public static void clear()
	{
		mSingleton = null;
	}

	/**
	 * onDrawFrame is called in its own thread as soon as a frame is available
	 * for rendering
	 */
	public void onDrawFrame(GL10 gl)
	{
		// Synchronise with the game thread
		FrameSync.queryFrame();

		GameThread.mSingleton.onPaint(gl);

		drawMsPF(gl);

		FrameSync.getFrame();
	}

	/*
	 * Create our EGL config - we pick one without a depth buffer.
	 * 
	 * @see
	 * android.opengl.GLSurfaceView.EGLConfigChooser#chooseConfig(javax.microedition
	 * .khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay)
	 */
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		// Asks for no depth buffer; only the first matching config is taken.
		int[] configSpec =
		{ EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configSpec, configs, 1, num_config);
		return configs[0];
	}

	private void drawMsPF(GL10 gl)
	{
	}

	/**
	 * The instance of the currently running gl context, useful for classes
	 * explicitly needing to add a texture at a later time.
	 */
	private GL10 gl;

	public static GL10 getGL()
	{
		return mSingleton.gl;
	}

	private Paint mLabelPaint;

	public static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

}
