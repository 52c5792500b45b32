package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.GamemodeArcade;
import com.hg.panzerpanic.game.gamemodes.GamemodeVersus;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.game.powerups.Powerup;
import com.hg.panzerpanic.game.powerups.PowerupInk;
import com.hg.panzerpanic.game.powerups.PowerupRepair;
import com.hg.panzerpanic.game.powerups.PowerupTank;
import com.hg.panzerpanic.game.powerups.PowerupTurbo;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jbox2d.common.Vec2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of a running game: powerups per mode, the turbo's end, the AI's step and aim, the stage table. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest
{
	@Test
	public void powerupsTurboAiStepAndStageTable() throws Exception
	{
		startToMainMenu();
		startGame(true);
		GamemodeArcade game = (GamemodeArcade) GameThread.mGamemode;
		Battlefield field = Battlefield.getBattlefield();
		// ink only exists in versus
		assertEquals(Arrays.asList(PowerupRepair.class, PowerupTurbo.class, PowerupTank.class), available());

		// the game holds still while paused, so its tanks stay put
		pause(game, field);

		// the native AI steps a kamikaze or hit-and-run tank towards its target on any side;
		// the step is packed as (di & 0xFF) | ((dj & 0xFF) << 8)
		Tank red = game.red.tanks.get(0), blue = game.blue.tanks.get(0);
		set(red, "aiMoveTarget", blue);
		// The blue tank's AI cell; the red tank is placed in the cells next to it.
		int i = cell(blue.position.x, field.size.width), j = cell(blue.position.y, field.size.height);
		// 0x00FF is di = -1, dj = 0; 0xFF00 is dj = -1.
		assertEquals(0x00FF, step(red, Tank.sKamikaze, i + 1, j));
		assertEquals(0x0001, step(red, Tank.sHitAndRun, i - 1, j));
		assertEquals(0x0100, step(red, Tank.sKamikaze, i, j - 1));
		assertEquals(0xFF00, step(red, Tank.sHitAndRun, i, j + 1));

		// a red tank aims at its target with its gun level, and keeps that aim to fire with once
		// the target is gone
		set(red, "shouldFire", false);
		red.position.x = blue.position.x + 50;
		red.position.y = blue.position.y;
		red.think();
		assertEquals(red.aiGunLevel, ((Vec2) get(red, "aim")).length(), 0.01f);
		// Far out of reach, the aim length must still equal aiGunLevel.
		red.position.x = blue.position.x + 10000;
		red.think();
		assertEquals(red.aiGunLevel, ((Vec2) get(red, "aim")).length(), 0.01f);

		// a turbo boosts every tank of the army, and its end clears the boost on all of them
		List<Tank> blues = new ArrayList<>(game.blue.tanks);
		PowerupTurbo turbo = new PowerupTurbo();
		Method create = PowerupTurbo.class.getDeclaredMethod("onCreate", Tank.class);
		create.setAccessible(true);
		create.invoke(turbo, blues.get(0));
		for (Tank t : blues)
			assertEquals(PowerupTurbo.POWERUP_TURBO_BOOST, t.turbo, 0);
		// An update of the full lifetime ends the turbo at once.
		turbo.onUpdate(PowerupTurbo.POWERUP_TURBO_LIFETIME);
		for (Tank t : blues)
			assertEquals(0, t.turbo, 0);
		// Unpaused again, so the stages below can run.
		game.mFlagPaused = false;

		// the red tanks of each stage get the stats of the last stage table row begun by then
		int[] first = { 0, 2, 5, 8, 12, 15 }, hitpoints = { 0, 0, 0, 1, 1, 1 };
		int[] engine = { 250, 300, 350, 400, 500, 600 }, gun = { 30, 35, 40, 45, 50, 60 };
		for (int stage = 1, row = 0; stage <= 16; stage++)
		{
			final int s = stage;
			if (row + 1 < first.length && first[row + 1] <= stage)
				row++;
			// A stage has floor(sqrt(stage)) red tanks: 4 gives 2, 9 gives 3.
			waitFor("stage " + s, () -> (int) get(game, "mStage") == s && game.red.tanks.size() == (int) Math.sqrt(s));
			nextFrame(field);
			assertEquals("row of stage " + s, row, get(game, "stageTableIndex"));
			for (Tank t : new ArrayList<>(game.red.tanks))
			{
				assertEquals(hitpoints[row], t.hitpoints, 0);
				assertEquals(engine[row], t.aiEngineLevel, 0);
				assertEquals(gun[row], t.aiGunLevel, 0);
				// Damage above the hitpoints destroys each red tank, so the stage can end.
				t.damage = t.hitpoints + 1;
			}
		}

		// back to the menu, then a versus game: all four powerups
		GameThread thread = GameThread.mSingleton;
		pressBack();
		// The old game thread must have ended before the versus game starts.
		waitFor("main menu", () -> screen() == SplashView.mainMenu && !thread.isAlive());
		click(R.id.main_btn_two_player);
		waitFor("versus", () -> GameThread.mGamemode instanceof GamemodeVersus && Battlefield.getBattlefield().now > 0);
		assertEquals(Arrays.asList(PowerupInk.class, PowerupRepair.class, PowerupTurbo.class, PowerupTank.class),
				available());
	}

	private static List<?> available()
	{
		// A copy of the static list, so later games cannot change what was read.
		return new ArrayList<>((List<?>) get(Powerup.class, "mAvailablePowerupTypes"));
	}

	/** The AI grid cell of a coordinate, as Tank.think computes it. */
	private static int cell(float p, float size)
	{
		// Coordinates are centred on the field; adding half the resolution shifts cell indices to
		// start at 0.
		return Math.round(p * Tank.AI_RESOLUTION / size + Tank.AI_RESOLUTION / 2);
	}

	private static int step(Tank tank, int strategy, int x, int y) throws Exception
	{
		set(tank, "aiStrategy", strategy);
		Method m = Tank.class.getDeclaredMethod("updateThreat", Battlefield.class, int.class, int.class, int.class);
		m.setAccessible(true);
		// The tank's own id is passed as the last argument.
		return (int) m.invoke(tank, Battlefield.getBattlefield(), x, y, tank.id);
	}
}
