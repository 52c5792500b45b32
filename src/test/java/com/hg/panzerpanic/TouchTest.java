package com.hg.panzerpanic;

import static android.view.MotionEvent.*;
import static com.hg.panzerpanic.GameFrames.*;
import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Projectile;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
	@Test
	public void scrollDragFlickPauseNextTankAndBack()
	{
		startToMainMenu();
		startGame(true);
		take();
		Gamemode gm = GameThread.mGamemode;
		Battlefield bf = Battlefield.getBattlefield();
		steps(80); // the pause button and the score panel slide in

		// a drag off the tanks scrolls the view against the finger
		float goalX = bf.cameraGoal.x, goalY = bf.cameraGoal.y;
		touch(ACTION_DOWN, 150, 400);
		step();
		touch(ACTION_MOVE, 190, 370);
		step();
		touch(ACTION_UP, 190, 370);
		step();
		// The finger moved +40 in x and -30 in y; the goal moved -40 and +30.
		assertEquals(goalX - 40, bf.cameraGoal.x, 0);
		assertEquals(goalY + 30, bf.cameraGoal.y, 0);
		until("camera at its goal", () -> bf.camera.x == bf.cameraGoal.x && bf.camera.y == bf.cameraGoal.y);

		// a tank held and dragged slowly is selected and pulled after the finger
		Tank t = gm.blue.tanks.get(0);
		float[] p = at(t);
		touch(ACTION_DOWN, p[0], p[1]);
		step();
		assertSame(t, bf.movee);
		assertTrue(t.selected);
		touch(ACTION_MOVE, p[0] + 25, p[1]);
		step();
		touch(ACTION_MOVE, p[0] + 50, p[1]);
		steps(10);
		// The tank ended more than 5 px right of where it was touched, so it followed the finger.
		assertTrue(t.position.x - bf.camera.x > p[0] + 5);
		touch(ACTION_UP, p[0] + 50, p[1]);
		step();
		assertFalse(t.selected);

		// KeyHandler: press, drag and release before one frame arrive in that order, and a drag
		// with x growing as y shrinks is a drag: a flick, which arms a shot (the tank stays
		// selected until it fires) ...
		t = gm.blue.tanks.get(1);
		flick(t, 250, -250);
		assertEquals(Battlefield.TOUCH_STATE_IDLE, bf.touchState);
		assertTrue(t.selected);
		// ... and the tank turns its turret and fires; 0.3 of the 353 px flick is 106, a player's
		// shot goes at most 100
		until("a blue shell", () -> shell(bf, gm) != null);
		assertFalse(t.selected);
		assertEquals(100, shell(bf, gm).body.getLinearVelocity().length(), 0.01);
		// a release 40 px off gives 12, and a shot goes at least 20
		until("the shell gone", () -> shell(bf, gm) == null);
		flick(gm.blue.tanks.get(2), 0, 40);
		until("a blue shell", () -> shell(bf, gm) != null);
		assertEquals(20, shell(bf, gm).body.getLinearVelocity().length(), 0.01);

		// the pause button (bottom right) stops the game until tapped again
		tap(795, 5);
		assertTrue(gm.mFlagPaused);
		float now = bf.now;
		// Five frames with the game paused must not advance the game clock.
		steps(5);
		assertEquals(now, bf.now, 0);
		tap(795, 5);
		assertFalse(gm.mFlagPaused);
		assertTrue(bf.now > now);

		// the score panel (top right), then the search key, centre the view on the next tank
		tap(795, 475);
		assertCentredOn(bf, gm.blue.tanks.get(1));
		Main.mInstance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		step();
		assertCentredOn(bf, gm.blue.tanks.get(2));

		// Back asks the game to close, and it returns to the main menu
		pressBack();
		assertTrue(gm.mFlagRequestCloseGame);
		until("main menu", () -> screen() == SplashView.mainMenu);
		assertEquals(R.layout.menu_main, Main.mInstance.viewID);
	}

	/**
	 * The first blue projectile on the field, or null if blue has none.
	 */
	private static Projectile shell(Battlefield bf, Gamemode gm)
	{
		for (Projectile p : bf.projectiles)
			if (p.army == gm.blue)
				return p;
		return null;
	}

	/**
	 * The camera goal is the view's lower left corner, so a tank centred in the 800x480 view lies
	 * 400 and 240 from it, within 3 px.
	 */
	private static void assertCentredOn(Battlefield bf, Tank t)
	{
		assertEquals(t.position.x, bf.cameraGoal.x + 400, 3);
		assertEquals(t.position.y, bf.cameraGoal.y + 240, 3);
	}
}
