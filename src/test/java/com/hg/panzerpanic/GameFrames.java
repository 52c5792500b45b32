package com.hg.panzerpanic;

import static org.junit.Assert.fail;

import android.view.MotionEvent;

import com.hg.panzerpanic.game.FrameSync;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.host.GLDriver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Runs a started game frame by frame: the GL stand-in thread is paused and the test draws each
 * frame itself, so the game thread makes one update a step and waits (FrameSync) in between,
 * when the test may read and change the game. Records the textures each drawn frame binds.
 */
final class GameFrames
{
	/**
	 * Texture names bound during the last step; cleared at the start of each step.
	 */
	static final List<String> drawn = new ArrayList<>();
	private static GL10 gl;

	/** Takes over from the GL stand-in thread once it has finished its frame. */
	static void take()
	{
		// Stops the GL thread, so only the test draws from here on.
		Main.mInstance.mGLSurfaceView.onPause();
		GL10 driver = GLDriver.create();
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(proxy, m, a) -> {
					// glBindTexture's second argument is the texture name; it is looked up among
					// the loaded textures by name.
					if (m.getName().equals("glBindTexture"))
						for (Map.Entry<String, Texture2D> e : TextureManager.textures.entrySet())
							if (e.getValue().name == (Integer) a[1])
								drawn.add(e.getKey());
					// Every call still reaches the real driver.
					return m.invoke(driver, a);
				});
		FrameSync.queryFrame();
	}

	/** Draws the frame at hand, lets the game make its next update and waits for it. */
	static void step()
	{
		drawn.clear();
		// Draws on the test thread through the recording proxy.
		RenderThread.mSingleton.onDrawFrame(gl);
		FrameSync.queryFrame();
		// Runs what the game posted to the main looper during the update.
		Harness.idle();
	}

	static void steps(int n)
	{
		for (int i = 0; i < n; i++)
			step();
	}

	static void until(String what, BooleanSupplier condition)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// Gives up after 1000 steps.
			if (i == 1000)
				fail("no " + what);
			step();
		}
	}

	/** A touch on the GL surface at x, y from its bottom left, as the game counts. */
	static void touch(int action, float x, float y)
	{
		Main.mInstance.mGLSurfaceView.dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, x, RenderThread.mSingleton.mHeight - y, 0));
	}

	static void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		step();
	}

	/** Taps every tenth frame until the condition holds (a popup takes touches once in place). */
	static void tapUntil(float x, float y, String what, BooleanSupplier condition)
	{
		int[] frame = { 0 };
		until(what, () -> {
			if (condition.getAsBoolean())
				return true;
			// Taps on the first frame, then every tenth, until the condition holds.
			if (frame[0]++ % 10 == 0)
			{
				touch(MotionEvent.ACTION_DOWN, x, y);
				touch(MotionEvent.ACTION_UP, x, y);
			}
			return false;
		});
	}

	/** Where a tank is on the screen. */
	static float[] at(Tank t)
	{
		Battlefield bf = Battlefield.getBattlefield();
		// Screen place is field place less the camera.
		return new float[] { t.position.x - bf.camera.x, t.position.y - bf.camera.y };
	}

	/** A flick in one frame: press on the tank, drag and release dx, dy away. */
	static void flick(Tank t, float dx, float dy)
	{
		float[] p = at(t);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Down, move and up all come before one step, so the game sees the whole flick in a single
		// frame.
		touch(MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
		touch(MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
		step();
	}
}
