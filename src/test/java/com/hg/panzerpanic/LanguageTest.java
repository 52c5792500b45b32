/*
 * Checks the language choice. On a first start the list has no back button and ignores Back.
 * Tapping a row sets the default Locale and the resources' locale, stores the row index under
 * "language" in the "options" preferences, and opens the sound question. When the list is opened
 * later from the main menu, Back is shown and returns to the menu, and a choice goes straight back
 * to the menu.
 */
package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest
{
	/**
	 * All three places must agree: the JVM default, the resources' first locale, and the saved
	 * index. A missing key would read as -1 and fail.
	 */
	private static void assertLanguage(Locale locale, int stored)
	{
		assertEquals(locale, Locale.getDefault());
		assertEquals(locale, Main.mInstance.getResources().getConfiguration().getLocales().get(0));
		assertEquals(stored, Main.mInstance.getSharedPreferences("options", 0).getInt("language", -1));
	}

	private static void tap(int position)
	{
		ListView list = (ListView) screen().findViewById(R.id.languagelist);
		// The position is passed as both the row position and the row id. idle() then lets the UI
		// thread run whatever the click posted.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void tapSetsLocaleSavesItAndMovesOnBackOnlyAfterFirstStart()
	{
		Main main = start();
		waitForScreen(R.id.languagelist);
		assertEquals(View.INVISIBLE, screen().findViewById(R.id.back).getVisibility());
		pressBack(); // nothing to go back to on a first start
		assertEquals(R.layout.menu_language_selection, main.viewID);

		tap(2);
		assertLanguage(Locale.GERMAN, 2);
		assertEquals(R.layout.menu_ask_sound, main.viewID);
		click(R.id.sound_off);
		waitFor("main menu", () -> screen() == SplashView.mainMenu);

		click(R.id.main_btn_language);
		assertEquals(View.VISIBLE, screen().findViewById(R.id.back).getVisibility());
		click(R.id.back);
		assertSame(SplashView.mainMenu, screen());
		click(R.id.main_btn_language);
		tap(3);
		assertLanguage(Locale.FRENCH, 3);
		assertSame(SplashView.mainMenu, screen());
		assertEquals(R.layout.menu_main, main.viewID);
	}

	@Test
	public void indexOutside0To7FallsBackToEnglishStoredAs0()
	{
		// The activity is built but not created, which is enough for setLanguage to use as the
		// singleton.
		Main.setSingleton(Robolectric.buildActivity(Main.class).get());
		// Here 8 is one past the highest valid index (7) and -2 is below 0, so both ends of the
		// range are tested.
		for (int index : new int[] { 8, -2 })
		{
			// Switching to German first shows that the bad index actively resets the language to
			// English, rather than leaving an earlier value in place.
			Main.setLanguage(2);
			Main.setLanguage(index);
			assertLanguage(Locale.ENGLISH, 0);
			assertEquals(0, Main.mInstance.mLanguageID);
		}
	}
}
