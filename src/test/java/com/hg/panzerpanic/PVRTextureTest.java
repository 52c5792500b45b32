/*
 * Checks how PVRTexture.loadFromResource handles a bad file. The test builds a small PVR file with
 * a chosen tag and type and writes it next to the game's textures on the classpath. After loading
 * it, it expects an empty texture (name 0, width 0) and reads the message of the exception the
 * loader logged under PVRTexture.TAG.
 */
package com.hg.panzerpanic;

import static org.junit.Assert.*;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.gfx.util.PVRTexture;
import com.hg.panzerpanic.host.GLDriver;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PVRTextureTest
{
	@Test
	public void badTagOrUnsupportedTypeIsLoggedAndGivesAnEmptyTexture() throws Exception
	{
		// GameThread.create sets up GameThread's static state, including its context, before any
		// texture is loaded.
		GameThread.create(RuntimeEnvironment.getApplication());
		assertEquals("Invalid PVR Texture", load("PVX!", PVRTexture.PVR_TYPE_OGL_8888));
		assertEquals("unsupported PVR texture type: PVR_TYPE_PVRTC_4", load("PVR!", PVRTexture.PVR_TYPE_PVRTC_4));
	}

	/** Loads a 2x2 PVR file with this tag and type; returns what the loader logged. */
	private static String load(String tag, int type) throws Exception
	{
		// The header is little-endian and fills the first 52 bytes. The 16 bytes after it stay
		// zero and serve as the pixel data.
		ByteBuffer b = ByteBuffer.allocate(52 + 16).order(ByteOrder.LITTLE_ENDIAN);
		// The first field is the header length, 52. The texture type goes in the fifth field.
		b.putInt(52).putInt(2).putInt(2).putInt(0).putInt(type).putInt(16).putInt(32);
		// The four-byte tag follows four zero fields. The loader rejects the file when the tag
		// does not match what it expects.
		b.putInt(0).putInt(0).putInt(0).putInt(0).put(tag.getBytes("US-ASCII")).putInt(1);
		// the loader reads /res/drawable/NAME from the classpath, where the game's textures are
		File dir = new File(GameThread.class.getResource("/res/drawable/loading.pvr").toURI()).getParentFile();
		// The type is part of the file name, so the two loads in the test use different files.
		File f = new File(dir, "test_" + type + ".pvr");
		Files.write(f.toPath(), b.array());
		// Clearing the log first makes get(0) below the entry from this load only.
		ShadowLog.clear();
		try
		{
			PVRTexture t = PVRTexture.loadFromResource(null, f.getName(), GLDriver.create(), false);
			// A GL name of 0 and a width of 0 show that nothing was uploaded for the rejected
			// file.
			assertEquals(0, t.getName());
			assertEquals(0, t.mWidth);
		}
		finally
		{
			// Deleting in finally keeps the test file out of the texture folder even if an
			// assertion fails.
			f.delete();
		}
		// If the loader logged nothing under its tag, get(0) throws, so silence also fails the
		// test.
		ShadowLog.LogItem log = ShadowLog.getLogsForTag(PVRTexture.TAG).get(0);
		// Only the logged exception's message is compared, so the loader must log a throwable and
		// not just text.
		return log.throwable.getMessage();
	}
}
