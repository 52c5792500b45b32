/*
 * Checks the sound question. With a language already stored, it comes straight after the splash.
 * Back there neither closes the app nor changes the screen. Choosing sound on enables sound, opens
 * the main menu and plays the main theme.
 */
package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundQuestionTest
{
	@Test
	public void soundOnOpensMainMenuWithMusicBackIgnored()
	{
		// commit() writes the preference at once, so Main finds a saved language when it starts
		// and skips the list.
		RuntimeEnvironment.getApplication().getSharedPreferences("options", 0).edit()
				.putInt("language", 0).commit();
		Main main = start();
		waitForScreen(R.id.sound_on);
		// The activity must not finish, and the question must stay on screen, with sound still
		// off.
		pressBack();
		assertFalse(main.isFinishing());
		assertEquals(R.layout.menu_ask_sound, main.viewID);
		assertNotNull(screen().findViewById(R.id.sound_on));
		assertFalse(Sound.getSound().soundEnabled);

		click(R.id.sound_on);
		assertTrue(Sound.getSound().soundEnabled);
		waitFor("main menu", () -> screen() == SplashView.mainMenu);
		assertEquals(R.layout.menu_main, main.viewID);
		assertTrue(Sound.mMainTheme.isPlaying());
	}
}
