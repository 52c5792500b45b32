/*
 * Keeps a process-wide cache of Texture2D objects keyed by resource name and loads a texture
 * through the render thread's GL only on a cache miss. Removing an entry deletes its GL texture
 * and clears its cached draw buffers. reloadTextures drops every cached entry except loading.pvr,
 * then has the battlefield, each game object class and the current game mode fetch their textures
 * again, which fills the cache with fresh loads.
 */
package com.hg.panzerpanic.gfx.util;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Blotch;
import com.hg.panzerpanic.game.object.Debris;
import com.hg.panzerpanic.game.object.PowerupBox;
import com.hg.panzerpanic.game.object.Projectile;
import com.hg.panzerpanic.game.object.Smoke;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.game.powerups.Powerup;

import java.nio.IntBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {
	/**
	 * Keys are resource names after any %d substitution.
	 */
	public static Hashtable<String, Texture2D> textures =
		new Hashtable<String, Texture2D>(50);

	public static Texture2D[] getTextures(String name, int firstIndex,
			int lastIndex) {
		return getTextures(name, firstIndex, lastIndex, false);
	}

	/**
	 * For example, "tank_%d.pvr" with 1 and 3 yields tank_1.pvr, tank_2.pvr and tank_3.pvr.
	 * lastIndex one below firstIndex gives an empty array.
	 */
	public static Texture2D[] getTextures(String name, int firstIndex,
			int lastIndex, boolean multipleResources) {
		Texture2D[] texes = new Texture2D[lastIndex - firstIndex + 1];
		for (int i = firstIndex, j = 0; i <= lastIndex; i++, j++) {
			String replaced = name.replace("%d", i + "");
			Texture2D texture = textures.get(replaced);
			if (texture == null) {
				// Because results are cached, multipleResources only has an effect on the first
				// load of a given name.
				texture = Texture2D.loadTexture(replaced, RenderThread.getGL(), multipleResources);
				textures.put(replaced, texture);
			}
			texes[j] = texture;
		}
		return texes;
	}

	public static Texture2D getTexture(String name) {
		return getTexture(name, false);
	}

	public static Texture2D getTexture(String name, boolean multipleResources) {
		Texture2D texture = textures.get(name);
		if (texture == null) {
			texture = Texture2D.loadTexture(name, RenderThread.getGL(), multipleResources);
			textures.put(name, texture);
		}
		return texture;
	}

	/**
	 * Callers may pass tmp so that one buffer is reused. An unknown key throws on texture.name,
	 * which is printed and leaves the map unchanged.
	 */
	public static void removeTexture(GL10 gl, String key, IntBuffer tmp) {
		try {
			Texture2D texture = textures.get(key);
			if (tmp == null) {
				tmp = IntBuffer.allocate(1);
			}
			tmp.put(texture.name);
			// Resets the position after put, so glDeleteTextures reads the name just written and
			// the next reuse of tmp writes at index 0 again.
			tmp.position(0);
			gl.glDeleteTextures(1, tmp);
			// Clearing these makes a later draw on this object rebuild its vertex and texture
			// coordinate buffers.
			texture.vertexBuffer = null;
			texture.textureBuffer = null;
			TextureManager.textures.remove(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void rebindTextures(GL10 gl) {
		// Copies the keys first because removeTexture deletes map entries during the loop.
		Object[] keys = TextureManager.textures.keySet().toArray();
		IntBuffer tmp = IntBuffer.allocate(1);
		for (int i = 0; i < keys.length; ++i) {
			try {
				String key = keys[i].toString();
				if (key.equals("loading.pvr") == true) {
					continue;
				}
				removeTexture(gl, key, tmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void removeAllTextures(GL10 gl) {
		Object[] keys = TextureManager.textures.keySet().toArray();
		IntBuffer tmp = IntBuffer.allocate(1);
		for (int i = 0; i < keys.length; ++i) {
			String key = keys[i].toString();
			removeTexture(gl, key, tmp);
		}
		// Also drops any entries whose removal failed above.
		TextureManager.textures.clear();
	}

	public static void reloadTextures(GL10 gl) {
		TextureManager.rebindTextures(gl);

		Battlefield b = Battlefield.getBattlefield();
		if (b != null) {
			// Repeat wrapping here overrides the clamp-to-edge that Texture2D sets on every newly
			// loaded texture.
			b.texture = TextureManager.getTexture("papier_a.pvr");
			gl.glBindTexture(GL10.GL_TEXTURE_2D, b.texture.name);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
			b.endzone = TextureManager.getTexture("bleistiftlinie_1.pvr");
			gl.glBindTexture(GL10.GL_TEXTURE_2D, b.endzone.name);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_REPEAT);
		}
		// Each of these calls loads again through the now-emptied cache.
		Tank.initTextures(gl);
		Blotch.initTextures(gl);
		Army.initTextures(gl);
		Debris.initTextures(gl);
		PowerupBox.initTextures(gl);
		Projectile.initTextures(gl);
		Smoke.initTextures(gl);
		Powerup.initTextures(gl);
		if (GameThread.mGamemode != null) {
			GameThread.mGamemode.loadTextures(gl);
		}
	}
}
