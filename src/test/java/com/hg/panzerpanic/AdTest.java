/*
 * Checks where the banner's keywords and publisher ID come from: each config call packs an
 * assets/config entry into a temporary apk and adds it as an asset path, then a started game is
 * read through AdManager.
 */
package com.hg.panzerpanic;

import static com.hg.panzerpanic.Harness.*;
import static org.junit.Assert.*;

import android.view.View;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.views.SplashView;
import com.hg.panzerpanicfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest
{
	/** Serves an asset "config" holding line: Robolectric reads assets only from apks. */
	private static void config(String line) throws Exception
	{
		File apk = File.createTempFile("config", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("assets/config"));
			zip.write(("# ads\n" + line + "\n").getBytes());
		}
		Main.mInstance.getAssets().addAssetPath(apk.getPath());
	}

	@Test
	public void bannerKeywordsHiddenWithoutAdPublisherFromManifestOrConfig() throws Exception
	{
		Main main = startToMainMenu();
		// With this line the publisher ID is expected to stay the manifest's and the banner to be
		// gone.
		config("publisher=a0123456789");
		startGame(true);
		AdView ad = (AdView) main.findViewById(R.id.ad);
		assertEquals(main.getString(R.string.T_KEYWORDS_ADMOB), ad.getKeywords());
		waitFor("no ad", () -> ad.getVisibility() == View.GONE);
		assertEquals("a14c0d1e2f3a4b5", AdManager.getPublisherId(main)); // the manifest's

		pressBack();
		// Waiting for the game thread singleton to clear makes the next startGame begin a new game
		// with the second config.
		waitFor("menu", () -> screen() == SplashView.mainMenu && GameThread.mSingleton == null);
		// The spaces around the value are expected to be dropped, as the assertion compares the
		// bare ID.
		config("publisher= b00000000000042 ");
		startGame(true);
		assertEquals("b00000000000042", AdManager.getPublisherId(main));
	}
}
