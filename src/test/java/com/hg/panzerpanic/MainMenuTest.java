package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.hg.panzerpanic.util.Sound;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	/**
	 * Gets the resource id that the ImageView's drawable was created from, using Robolectric's
	 * shadow of the drawable.
	 */
	private static int image(int id)
	{
		return shadowOf(((ImageView) screen().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void highscoreSoundCopyrightLanguageBuyAndHelp() throws Exception
	{
		// The file is written before the start so that the menu finds the highscore when it is
		// built. writeInt stores four big-endian bytes, which matches how the file is read back.
		try (DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("highscore", 0)))
		{
			out.writeInt(123);
		}
		Main main = startToMainMenu();
		// 123 is split into its digits: hundreds 1, tens 2, ones 3, and each picks the matching
		// hs_ image.
		assertEquals(R.drawable.hs_1, image(R.id.hs_hundred));
		assertEquals(R.drawable.hs_2, image(R.id.hs_ten));
		assertEquals(R.drawable.hs_3, image(R.id.hs_one));

		// Sound starts disabled here, so the first click turns it on and starts the main theme,
		// and the second click stops both.
		assertEquals(R.drawable.btn_sound_off, image(R.id.main_btn_sound));
		click(R.id.main_btn_sound);
		assertTrue(Sound.getSound().soundEnabled);
		assertEquals(R.drawable.btn_sound_on, image(R.id.main_btn_sound));
		assertTrue(Sound.mMainTheme.isPlaying());
		click(R.id.main_btn_sound);
		assertFalse(Sound.getSound().soundEnabled);
		assertEquals(R.drawable.btn_sound_off, image(R.id.main_btn_sound));
		assertFalse(Sound.mMainTheme.isPlaying());

		click(R.id.main_btn_copyright);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		// The dialog's single message must include each of these five strings.
		for (int text : new int[] { R.string.T_COPYRIGHT_01, R.string.T_VENDOR, R.string.T_APPNAME_FREE,
				R.string.T_VERSION, R.string.T_COPYRIGHT_JBOX2D })
			assertTrue(message.contains(main.getString(text)));
		// The positive button closes the dialog. idle() lets the dismissal run before it is
		// checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		click(R.id.main_btn_language);
		assertEquals(R.layout.menu_language_selection, main.viewID);
		assertNotNull(screen().findViewById(R.id.languagelist));
		// Back from the language list returns to the main menu here, because this is not a first
		// start.
		pressBack();
		click(R.id.main_btn_buy);
		assertEquals(R.layout.menu_purchase, main.viewID);
		pressBack();
		click(R.id.main_btn_help);
		assertEquals(R.layout.menu_help, main.viewID);
		// The help screen is the shared SplashView.helpMenu instance, and it is now the one on
		// screen.
		assertSame(SplashView.helpMenu, screen());
	}
}
