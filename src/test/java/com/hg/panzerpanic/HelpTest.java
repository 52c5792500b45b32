/*
 * Checks the help screens reached from the main menu. The test walks through the four pages in
 * order, using both the next button and a tap on the page itself to turn them. It expects exactly
 * one page to be visible at each step. After the last page it expects the main menu, and it
 * expects a later visit to begin again at the first page.
 */
package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import android.view.View;

import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
	private static final int[] PAGES = { R.id.help_cam, R.id.help_move, R.id.help_shoot, R.id.help_boxes };

	/**
	 * Each check covers all four pages, so any wrongly shown page fails it. The given page must be
	 * VISIBLE and the other three must be INVISIBLE; GONE counts as a failure.
	 */
	private static void assertPage(int page)
	{
		for (int id : PAGES)
			assertEquals(id == page ? View.VISIBLE : View.INVISIBLE, screen().findViewById(id).getVisibility());
	}

	@Test
	public void pagesCamMoveShootBoxesThenMenuNextVisitAtCam()
	{
		Main main = startToMainMenu();
		click(R.id.main_btn_help);
		assertPage(R.id.help_cam);
		click(R.id.help_next);
		assertPage(R.id.help_move);
		click(R.id.help_move); // a tap on the page turns it too
		assertPage(R.id.help_shoot);
		click(R.id.help_next);
		assertPage(R.id.help_boxes);
		click(R.id.help_next);
		// The next button on the last page leaves help without opening a further page.
		assertSame(SplashView.mainMenu, screen());
		assertEquals(R.layout.menu_main, main.viewID);

		// The help screen opens at the first page again, so the page position does not carry over
		// from the last visit.
		click(R.id.main_btn_help);
		assertPage(R.id.help_cam);
	}
}
