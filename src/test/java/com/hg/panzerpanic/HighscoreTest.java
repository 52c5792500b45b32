/*
 * Checks the highscore that GameThread keeps in the app's private file "highscore" as one int.
 * loadHighscore reads that file into mHighscore, and a missing file gives 0. saveHighscore returns
 * true and writes the file only when the score is at least the current one.
 */
package com.hg.panzerpanic;

import static org.junit.Assert.*;

import android.content.Context;

import com.hg.panzerpanic.game.GameThread;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighscoreTest
{
	private Context app;

	@Before
	public void context()
	{
		app = RuntimeEnvironment.getApplication();
		GameThread.mContext = app; // as GameThread.create sets it when a game starts
	}

	/**
	 * Reads the file's first four bytes as a big-endian int, which is what DataInputStream.readInt
	 * expects.
	 */
	private int stored() throws Exception
	{
		try (DataInputStream in = new DataInputStream(app.openFileInput("highscore")))
		{
			return in.readInt();
		}
	}

	@Test
	public void keptInFileAcrossStarts()
	{
		GameThread.loadHighscore(app);
		assertTrue(GameThread.saveHighscore(42));
		GameThread.mHighscore = 0; // a new start is a new process
		GameThread.loadHighscore(app);
		assertEquals(42, GameThread.mHighscore);
	}

	@Test
	public void missingFileIs0LowerScoreNotSavedTieCounts() throws Exception
	{
		// Starting from 9 makes sure the 0 checked below was written by the load and was not just
		// left over.
		GameThread.mHighscore = 9;
		GameThread.loadHighscore(app);
		assertEquals(0, GameThread.mHighscore);

		assertTrue(GameThread.saveHighscore(20));
		// Here 19 is below 20, so the call returns false, and the checks after it show that
		// neither the field nor the file changed.
		assertFalse(GameThread.saveHighscore(19));
		assertEquals(20, GameThread.mHighscore);
		assertEquals(20, stored());
		// A score equal to the highscore still counts as a save: the result is true and the file
		// still holds 20.
		assertTrue(GameThread.saveHighscore(20));
		assertEquals(20, stored());
	}
}
