package com.hg.panzerpanic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.host.HostMedia;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Main in Robolectric as Android does and walks it through its screens, waiting for what
 * the app's own threads post.
 */
public final class Harness
{
	public static ActivityController<Main> controller;

	public static Main start()
	{
		HostMedia.install();
		controller = Robolectric.buildActivity(Main.class).setup();
		return controller.get();
	}

	public static View screen()
	{
		// The first child of the content view is the screen shown.
		return ((ViewGroup) Main.mInstance.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static void idle()
	{
		// Runs the tasks the app's threads have posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(String what, BooleanSupplier condition)
	{
		// Polls every 20 ms and fails after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	public static void waitForScreen(final int id)
	{
		waitFor("screen " + id, () -> screen() != null && screen().findViewById(id) != null);
	}

	public static void pressBack()
	{
		Main.mInstance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void click(int id)
	{
		screen().findViewById(id).performClick();
		idle();
	}

	/** First start: the language list, then the sound question answered with off. */
	public static Main startToMainMenu()
	{
		Main main = start();
		waitForScreen(R.id.languagelist);
		ListView list = (ListView) screen().findViewById(R.id.languagelist);
		// Row 0 is the first language in LanguageListAdapter's order.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		click(R.id.sound_off);
		waitFor("main menu", () -> screen() == SplashView.mainMenu);
		return main;
	}

	/**
	 * Starts a game from the main menu and waits until the game mode runs (one player: in game;
	 * two players wait for a tap on the first player's popup).
	 */
	public static void startGame(boolean arcade)
	{
		click(arcade ? R.id.main_btn_one_player : R.id.main_btn_two_player);
		// A versus game is not in game until the popup is tapped, so only the game mode is awaited
		// there.
		waitFor("game mode", () -> GameThread.mGamemode != null && (!arcade || GameThread.mGamemode.isIngame()));
	}

	/** Waits until the game has run one more frame. */
	public static void nextFrame(Battlefield field)
	{
		float now = field.now;
		// field.now changes once per game frame.
		waitFor("a frame", () -> field.now != now);
	}

	/** Pauses the game and waits until its frame in progress has finished: the game then holds still. */
	public static void pause(Gamemode game, Battlefield field)
	{
		game.mFlagPaused = true;
		waitFor("the game paused", () -> {
			float now = field.now;
			// If now has not moved in 100 ms, the frame in progress has finished.
			LockSupport.parkNanos(100_000_000L);
			return field.now == now;
		});
	}

	/** A field of the game's own state that the game keeps private (a class: a static field). */
	public static Object get(Object o, String name)
	{
		try
		{
			// For a Class, the field is read on that class; a static field ignores the receiver
			// passed to get.
			Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, String name, Object value)
	{
		try
		{
			// getDeclaredField looks only in the object's own class, never in superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
