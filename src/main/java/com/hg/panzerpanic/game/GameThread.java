package com.hg.panzerpanic.game;

import android.content.Context;
import android.content.res.Resources;

import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.gamemodes.GamemodeArcade;
import com.hg.panzerpanic.game.gamemodes.GamemodeVersus;
import com.hg.panzerpanic.game.powerups.Powerup;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.KeyHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Thread which runs the game code and animations. Notice that this thread
 * does no opengl rendering. Single, static instance of this class should
 * exist.
 */
public class GameThread extends Thread
{
	/**
	 * Instance of this class for use anywhere in the application.
	 */
	public static GameThread mSingleton = null;
	public static Gamemode mGamemode = null;
	public static Random mRandom = null;
	public static Context mContext;
	public static int mHighscore;

	public boolean startArcade = false;

	public static Resources mResources = null;
	public static Texture2D mLoadingScreen = null;

	// GL initialised or gained focus and needs to reload textures lost
	public boolean resetTextures = false;

	// Private creation, use create method.
	private GameThread()
	{
	}

	/**
	 * Creates a single game thread instance
	 * 
	 * @return The instance created
	 */
	public static GameThread create(Context context)
	{
		// Later calls return the existing thread and ignore the new context.
		if (mSingleton == null)
		{
			mSingleton = new GameThread();
			mResources = context.getResources();
			mRandom = new Random();
			mContext = context;
		}
		return mSingleton;
	}

	/**
	 * Sets the current game mode
	 * 
	 * @param gamemode
	 *            The game mode that is running
	 */
	public static void setGamemode(Gamemode gamemode)
	{
		mGamemode = gamemode;
	}

	/**
	 * Stops the loop after the current iteration; the getFrame call releases it if it is waiting
	 * for a render.
	 */
	public static void clear()
	{
		if (mSingleton != null)
			mSingleton.mIsAlive = false;

		// prevent a blocked engine from not coming to an end
		FrameSync.getFrame();
	}

	/**
	 * Clears the running game and the thread singleton, call when finished game
	 * or new game
	 */
	public static void destroySingletons()
	{
		mSingleton = null;
		mResources = null;
		mContext = null;
		mGamemode = null;
	}

	/**
	 * The int argument is not used; startArcade alone chooses the mode.
	 */
	public static void setGamemode(int gameMode, GL10 gl)
	{
		if (mSingleton.startArcade)
			mGamemode = new GamemodeArcade(gl);
		else
			mGamemode = new GamemodeVersus(gl);

		// Check if powerups are available
		Powerup.makeAvailable();
	}

	private boolean mIsAlive = true;

	public void run()
	{
		// Each pass updates with a step in seconds, for example 40 ms gives 0.04.
		while (mIsAlive)
		{
			/* run the gamemode update */
			long t = System.currentTimeMillis();

			if (mGamemode != null)
			{
				KeyHandler.onRun();
				mGamemode.update(RenderThread.frameT / 1000.f);
			}

			t = System.currentTimeMillis() - t;

			// put a frame and block until a GL frame has been received
			FrameSync.putFrame();
			// Each pass lasts at least frameT ms, the step it updates with.
			int limit = (int) RenderThread.frameT;

			// Frame rate limit
			if (t < limit)
			{
				try
				{
					Thread.sleep(limit - t);
				}
				catch (Exception ex)
				{
				}
			}
		}

		// Singletons are cleared only after the loop exits, so a new game can create fresh ones.
		destroySingletons();
	}

	public static boolean resumed = false;
	public static boolean paused = false;

	public void onPaint(GL10 gl)
	{
		// Drawing waits while textures need reloading; the loading screen is shown instead.
		if (mGamemode != null && resetTextures == false)
		{
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			mGamemode.draw(gl);

			if (mLoadingScreen != null)
			{
				// might be popped already (white screen), forcefully destroy
				TextureManager.removeTexture(gl, "loading.pvr", null);
				mLoadingScreen = null;
			}
		}
		else
		{
			// Loading path runs over several frames: first fetch the loading texture, then reload
			// textures or create the game mode, drawing the loading screen each time.
			if (mLoadingScreen == null)
				mLoadingScreen = TextureManager.getTexture("loading.pvr");
			else if (resetTextures)
			{
				TextureManager.reloadTextures(gl);
				resetTextures = false;
			}
			else
			{
				// We got no game yet, create the game mode
				setGamemode(0, gl);
			}

			// Perform loading screen
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();

			gl.glEnable(GL10.GL_TEXTURE_2D);
			mLoadingScreen.draw(gl);
			gl.glPopMatrix();
		}
	}

	/**
	 * Touch handlers assume a game mode exists; calling them earlier fails on null.
	 */
	public static void touchPressed(float x, float y)
	{
		mGamemode.touchesBegan(x, y);
	}

	public static void touchDragged(float lastX, float lastY, float x,
			float y)
	{
		mGamemode.touchesMoved(lastX, lastY, x, y);
	}

	public static void touchReleased(float x, float y)
	{
		mGamemode.touchesEnded(x, y);
	}

	public static void onSystemPause()
	{
		paused = true;
	}

	public static void onSystemResume()
	{
		paused = false;

		// resumed is only set with a running game, so texture reload is triggered only then.
		if (mGamemode != null)
			resumed = true;
	}

	public static void loadHighscore(Context context)
	{
		mHighscore = 0;

		DataInputStream recordStream = null;

		// Missing or short files leave the high score at 0.
		try
		{
			FileInputStream recordstore = context.openFileInput("highscore");
			recordStream = new DataInputStream(recordstore);
			mHighscore = recordStream.readInt();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				recordStream.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static boolean saveHighscore(int score)
	{
		// Ties also count as a new high score and return true, even when writing the file fails.
		if (score >= mHighscore)
		{
			// New high score (or at least it equals the recorded highscore)
			mHighscore = score;
			FileOutputStream recordstore = null;

			try
			{
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				DataOutputStream recordStream = new DataOutputStream(bStream);

				recordStream.writeInt(mHighscore);
				recordstore = mContext.openFileOutput("highscore",
						Context.MODE_PRIVATE);

				recordstore.write(bStream.toByteArray());
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					recordstore.close();
				}
				catch (Exception ex)
				{
				}
			}

			return true;
		}

		return false;
	}

}
