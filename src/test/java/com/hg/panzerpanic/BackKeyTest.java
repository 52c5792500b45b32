package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest
{
	@Test
	public void backReturnsFromMenusAndFinishesOnMainMenuAndSplash()
	{
		Main main = startToMainMenu();
		// Each submenu must lead back to the same main menu view.
		for (int button : new int[] { R.id.main_btn_help, R.id.main_btn_buy, R.id.main_btn_language })
		{
			click(button);
			assertNotSame(SplashView.mainMenu, screen());
			pressBack();
			assertSame(SplashView.mainMenu, screen());
			// viewID must also be back on the main menu layout.
			assertEquals(R.layout.menu_main, main.viewID);
		}
		assertFalse(main.isFinishing());
		pressBack();
		// Back on the main menu finishes the activity.
		assertTrue(main.isFinishing());

		// a second start: the splash is up for 3 s now that nothing is left to load
		Main splash = start();
		pressBack();
		assertTrue(splash.isFinishing());
		waitForScreen(R.id.sound_on); // lets the splash thread end
	}
}
