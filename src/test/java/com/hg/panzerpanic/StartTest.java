/*
 * Checks the first screens after a start. The splash view comes first. Without a saved language
 * the language list follows. With language 2 saved, a new start skips the list, opens the sound
 * question and loads 2 as the language id.
 */
package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashThenLanguageListOnFirstStartElseSoundQuestion()
	{
		start();
		assertTrue(screen() instanceof SplashView);
		assertEquals(R.layout.splash, Main.mInstance.viewID);
		waitForScreen(R.id.languagelist);
		assertEquals(R.layout.menu_language_selection, Main.mInstance.viewID);

		// a language saved by an earlier start skips the list
		Main.mInstance.getSharedPreferences("options", 0).edit().putInt("language", 2).commit();
		// A second start reads the saved "language" value, which the first start did not have.
		start();
		waitForScreen(R.id.sound_on);
		assertEquals(R.layout.menu_ask_sound, Main.mInstance.viewID);
		assertEquals(2, Main.mInstance.mLanguageID);
	}
}
