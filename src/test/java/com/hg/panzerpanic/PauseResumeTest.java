package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanicfree.R;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest
{
	@Test
	public void pauseStopsSoundsResumeRestartsMusicAndReloadsTextures()
	{
		startToMainMenu();
		// Sound goes on here so the music can be seen to stop and restart.
		click(R.id.main_btn_sound);
		assertTrue(Sound.mMainTheme.isPlaying());

		// the menu's music stops with the app and plays again when it comes back
		controller.pause();
		assertFalse(Sound.mMainTheme.isPlaying());
		assertTrue(Sound.getSound().soundsPaused);
		controller.resume();
		assertTrue(Sound.mMainTheme.isPlaying());
		assertFalse(Sound.getSound().soundsPaused);

		// in a game: the stage jingle stops, the game thread is told, the GL surface goes
		startGame(true);
		assertTrue(Sound.mJingle5.isPlaying());
		Texture2D paper = Battlefield.getBattlefield().texture;
		// A different GL object after resume shows the surface was created again.
		GL10 gl = RenderThread.getGL();
		controller.pause();
		assertTrue(GameThread.paused);
		assertFalse(Sound.mJingle5.isPlaying());

		// a new surface: every texture is loaded again into it before the game draws on
		controller.resume();
		assertFalse(GameThread.paused);
		// Holds once the surface is new, the reset flag is cleared and the battlefield uses the
		// manager's new paper texture, not the one kept above.
		waitFor("textures reloaded", () -> RenderThread.getGL() != gl && !GameThread.mSingleton.resetTextures
				&& TextureManager.textures.get("papier_a.pvr") == Battlefield.getBattlefield().texture
				&& Battlefield.getBattlefield().texture != paper);
	}
}
