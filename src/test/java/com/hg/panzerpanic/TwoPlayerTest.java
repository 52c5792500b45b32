package com.hg.panzerpanic;

import static android.view.MotionEvent.*;
import static com.hg.panzerpanic.GameFrames.*;
import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest
{
	// GamemodeVersus' states
	private static final int NEW_ROUND = 2, DISPLAY_PLAYER = 3, INGAME = 5, RESULT = 6, RESULT_GAME = 7;

	@Test
	public void inkEndsTurnsRoundsScoreFirstToThreeWinsThenPlayAgain()
	{
		startToMainMenu();
		startGame(false);
		take();
		Gamemode gm = GameThread.mGamemode;
		Battlefield bf = Battlefield.getBattlefield();
		// Taps the centre until the popups give way to the first turn.
		tapUntil(400, 240, "first turn", () -> gm.mGameState == INGAME);

		// ink: moving costs 0.15 a second, a shot 0.5, never below empty; the shown ink eases 10%
		// a frame toward that and snaps to empty below FUEL_TANK_EMPTY
		Army a = Army.initWithInkAndAmmoAndBoom(0, 0, 0);
		// From full ink 1, 2 s of moving at 0.15 a second leaves 0.7.
		a.update(2, Army.mMove);
		assertEquals(0.7f, a.fuelGoal, 1e-6f);
		// A shot takes 0.5: 0.7 - 0.5 = 0.2; the next shot stops at 0, not -0.3.
		a.update(0, Army.mFire);
		assertEquals(0.2f, a.fuelGoal, 1e-6f);
		a.update(0, Army.mFire);
		assertEquals(0, a.fuelGoal, 0);
		for (int i = 0; i < 43; i++)
			a.update(0.04f, Army.mIdle);
		assertTrue(a.fuel > Army.FUEL_TANK_EMPTY); // 0.9^43
		a.update(0.04f, Army.mIdle);
		assertEquals(0, a.fuel, 0);

		// Tank.canFire: a flick held still shrinks its aim until it is too short; the shot is
		// cancelled and the finger drags the tank again
		Army first = gm.currentArmy;
		Tank t = first.tanks.get(0);
		float[] p = at(t);
		touch(ACTION_DOWN, p[0], p[1]);
		step();
		touch(ACTION_MOVE, p[0] + 50, p[1]);
		step();
		assertSame(t, bf.shootee);
		steps(2);
		// Two frames held still shrink the aim below the shortest shot, so the flick is dropped
		// and the tank is dragged instead.
		assertNull(bf.shootee);
		assertSame(t, bf.movee);
		touch(ACTION_UP, p[0] + 50, p[1]);
		step();
		// and in versus an army with no ink shown cannot fire at all
		first.fuel = 0;
		flick(first.tanks.get(1), 200, 200);
		assertFalse(first.tanks.get(1).selected);

		// when the ink runs out the other army's turn begins, with full ink
		first.fuelGoal = 0;
		until("the other turn", () -> gm.currentArmy != first && gm.mGameState == DISPLAY_PLAYER);
		assertEquals(1, gm.currentArmy.fuel, 0);

		// a round ends when an army has no tanks; the army with more tanks scores
		String[] results = { "1 0 blau", "1 1 rot", "1 2 rot" };
		for (int round = 0; round < 3; round++)
		{
			kill((round == 0 ? gm.red : gm.blue).tanks.toArray(new Tank[0]));
			assertEquals(RESULT, gm.mGameState);
			assertEquals(results[round], shown());
			tapUntil(400, 240, "next round", () -> gm.mGameState == NEW_ROUND);
		}

		// a tie (both armies' last tanks go in one frame) scores player two, and the result
		// names red
		kill(gm.red.tanks.get(1), gm.red.tanks.get(2), gm.blue.tanks.get(1), gm.blue.tanks.get(2));
		kill(gm.red.tanks.get(0), gm.blue.tanks.get(0));
		String tie = shown();
		assertTrue(tie, tie.endsWith(" 3 rot"));

		// three wins the match, and the result names the winner; OK plays again from 0:0
		tapUntil(400, 240, "match result", () -> gm.mGameState == RESULT_GAME);
		until("the winner", () -> !shown().isEmpty());
		assertEquals("rot", shown());
		tapUntil(5, 5, "play again", () -> gm.mGameState == NEW_ROUND);
		assertEquals("0 0", shown());
	}

	/**
	 * Sets damage 2 on each tank and runs one frame so the game can remove them.
	 */
	private static void kill(Tank... tanks)
	{
		for (Tank t : tanks)
			t.damage = 2;
		step();
	}

	/** The next frame's score digits and the army a popup names, as "1 0 blau". */
	private static String shown()
	{
		step();
		String s = "";
		for (String n : drawn)
			if (n.matches("hs_zahlen_v2_\\d_p.pvr|(blau|rot)_p.pvr"))
				s += n.replaceAll("hs_zahlen_v2_|_p.pvr", "") + " ";
		return s.trim();
	}
}
