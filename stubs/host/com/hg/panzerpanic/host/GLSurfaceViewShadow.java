// Stands in for the GL thread of android.opengl.GLSurfaceView under Robolectric (registered with
// `shadows=` in robolectric.properties, replacing Robolectric's ShadowGLSurfaceView, which never
// runs the renderer): once the view is laid out it calls onSurfaceCreated, onSurfaceChanged with
// the view's size, then onDrawFrame on its own thread; onPause stops drawing, onResume creates
// the surface again, leaving the window ends the thread. The GL object is GLDriver's stand-in.
package com.hg.panzerpanic.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewShadow extends ShadowSurfaceView {
	/** How long the UI thread waits for the GL thread (Android waits without a limit). */
	private static final long WAIT_MS = 5000;

	@RealObject private GLSurfaceView view;
	private GLThread thread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		if (thread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		thread = new GLThread(renderer);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		if (thread != null) thread.setPaused(true);
	}

	@Implementation
	protected void onResume() {
		if (thread != null) thread.setPaused(false);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (thread != null) thread.requestExitAndWait();
		reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	private final class GLThread extends Thread {
		private final GLSurfaceView.Renderer renderer;
		private boolean pauseRequested, paused, exitRequested, exited;

		GLThread(GLSurfaceView.Renderer renderer) {
			super("GLThread");
			setDaemon(true);
			this.renderer = renderer;
		}

		synchronized void setPaused(boolean pause) {
			pauseRequested = pause;
			notifyAll();
			await(() -> exited || paused == pause);
		}

		synchronized void requestExitAndWait() {
			exitRequested = true;
			notifyAll();
			await(() -> exited);
		}

		/** Waits, holding this monitor, until the condition holds or WAIT_MS have passed. */
		private void await(BooleanSupplier condition) {
			long end = System.currentTimeMillis() + WAIT_MS;
			try {
				for (long left = WAIT_MS; !condition.getAsBoolean() && left > 0;
						left = end - System.currentTimeMillis()) {
					wait(left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private boolean laidOut() {
			return view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0;
		}

		@Override
		public void run() {
			try {
				draw();
			} catch (InterruptedException e) {
				// ends the thread
			} finally {
				synchronized (this) {
					exited = true;
					notifyAll();
				}
			}
		}

		private void draw() throws InterruptedException {
			GL10 gl = null; // null: no surface, as after a pause
			int width = 0, height = 0;
			while (true) {
				synchronized (this) {
					// Layout has no callback here, so the wait polls for it.
					while (!exitRequested && (pauseRequested || !laidOut())) {
						if (pauseRequested && !paused) {
							paused = true;
							gl = null;
							notifyAll();
						}
						wait(10);
					}
					if (exitRequested) return;
					if (paused) {
						paused = false;
						notifyAll();
					}
				}
				if (gl == null) {
					gl = GLDriver.create();
					// The config is null here, where Android passes the chosen EGLConfig.
					renderer.onSurfaceCreated(gl, null);
					width = height = 0;
				}
				if (view.getWidth() != width || view.getHeight() != height) {
					width = view.getWidth();
					height = view.getHeight();
					renderer.onSurfaceChanged(gl, width, height);
				}
				// Frames are drawn without pause whatever the render mode; Android draws only on
				// request under RENDERMODE_WHEN_DIRTY.
				renderer.onDrawFrame(gl);
			}
		}
	}
}
