package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.GamemodeArcade;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnePlayerTest
{
	/**
	 * GamemodeArcade's state numbers for the new-stage popup and the result.
	 */
	private static final int NEW_STAGE = 2, RESULT = 5;

	@Test
	public void stagesOfAiTanksUntilBlueIsGoneThenResultPlayAgainAndCancel() throws Exception
	{
		startToMainMenu();
		click(R.id.main_btn_one_player);
		// now > 0 waits for the battlefield's clock to have advanced.
		waitFor("stage popup", () -> GameThread.mGamemode instanceof GamemodeArcade
				&& GameThread.mGamemode.mGameState == NEW_STAGE && Battlefield.getBattlefield().now > 0);
		GamemodeArcade game = (GamemodeArcade) GameThread.mGamemode;
		Battlefield field = Battlefield.getBattlefield();
		assertEquals(1, (int) get(game, "mStage"));
		assertEquals(1, game.red.tanks.size());
		Tank red = game.red.tanks.get(0);
		// Red's 0 hitpoints mean a damage of 1 is enough to destroy it, as used below.
		assertEquals(0, red.hitpoints, 0);
		assertEquals(3, game.blue.tanks.size());
		for (Tank t : tanks(game.blue.tanks))
			assertEquals(5, t.hitpoints, 0);

		// in game the native AI drives the red tank towards blue
		waitFor("in game", game::isIngame);
		// each frame steps the game 40 ms and lasts at least as long
		long wall = System.nanoTime();
		float now = field.now;
		LockSupport.parkNanos(1_000_000_000L);
		// The 0.1 s margin allows for frames already under way when timing began.
		assertTrue(field.now - now <= (System.nanoTime() - wall) / 1e9f + 0.1f);
		float start = nearestBlue(game, red);
		waitFor("red tank closing in", () -> nearestBlue(game, red) < start - 20);

		// a powerup box drops when its timer runs out, and lands
		waitFor("powerup box", () -> {
			// Only while no box exists, so the timer is not reset again after a drop.
			if (field.boxes.isEmpty())
				set(game, "mPowerupTimer", 0f);
			return !field.boxes.isEmpty();
		});
		waitFor("box landed", () -> field.boxes.get(0).body != null);

		// the red wave destroyed: the next stage's popup
		red.damage = 1;
		waitFor("stage 2 popup", () -> game.mGameState == NEW_STAGE && (int) get(game, "mStage") == 2);

		// all blue tanks destroyed: the result, stage 2 not survived
		destroy(game.blue.tanks);
		waitFor("result", () -> game.mGameState == RESULT);
		// One more frame runs before the highscore, 1 for the one stage survived, is checked.
		nextFrame(field);
		assertEquals(1, GameThread.mHighscore);
		try (DataInputStream in = new DataInputStream(Main.mInstance.openFileInput("highscore")))
		{
			assertEquals(1, in.readInt());
		}
		waitFor("waves survived", () -> (int) get(game, "mFlagWinnerDisplayState") == 2);
		set(game, "mFlagWinnerDisplayState", 4);
		waitFor("OK and Cancel", () -> (boolean) get(game, "mFlagTouchActive"));

		// OK (bottom left) plays again from stage 1
		GameFrames.touch(MotionEvent.ACTION_DOWN, 5, 5);
		GameFrames.touch(MotionEvent.ACTION_UP, 5, 5);
		waitFor("new game", () -> game.mGameState == NEW_STAGE && (int) get(game, "mStage") == 1);
		assertEquals(3, game.blue.tanks.size());

		// the blue tanks and the red wave destroyed in one frame, red updated last: the result
		pause(game, field);
		// With the game paused, the reorder and both destroys take effect in the same frame once
		// it runs again.
		field.tanks.removeAll(game.red.tanks);
		field.tanks.addAll(0, game.red.tanks);
		destroy(game.red.tanks);
		destroy(game.blue.tanks);
		game.mFlagPaused = false;
		waitFor("all tanks gone", () -> game.blue.tanks.isEmpty());
		nextFrame(field);
		assertEquals(RESULT, game.mGameState);
		set(game, "mFlagWinnerDisplayState", 4);
		waitFor("OK and Cancel", () -> (boolean) get(game, "mFlagTouchActive"));

		// Cancel (bottom right) ends the game threads and shows the main menu
		GameThread thread = GameThread.mSingleton;
		GameFrames.touch(MotionEvent.ACTION_DOWN, Main.mInstance.mGLSurfaceView.getWidth() - 5, 5);
		GameFrames.touch(MotionEvent.ACTION_UP, Main.mInstance.mGLSurfaceView.getWidth() - 5, 5);
		waitFor("main menu", () -> screen() == SplashView.mainMenu && !thread.isAlive());
		assertNull(GameThread.mGamemode);
		assertEquals(R.layout.menu_main, Main.mInstance.viewID);
	}

	/**
	 * A copy, so the game thread removing tanks cannot break a loop over the list.
	 */
	private static List<Tank> tanks(List<Tank> list)
	{
		return new ArrayList<>(list);
	}

	/** Damage beyond the hitpoints: the game thread blows the tanks up in their next update. */
	private static void destroy(List<Tank> list)
	{
		for (Tank t : tanks(list))
			t.damage = t.hitpoints + 1;
	}

	/**
	 * Smallest straight-line distance from red to any blue tank, Float.MAX_VALUE if blue has none.
	 */
	private static float nearestBlue(GamemodeArcade game, Tank red)
	{
		float min = Float.MAX_VALUE;
		for (Tank t : tanks(game.blue.tanks))
			min = Math.min(min, (float) Math.hypot(t.position.x - red.position.x, t.position.y - red.position.y));
		return min;
	}
}
