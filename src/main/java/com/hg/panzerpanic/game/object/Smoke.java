/*
 * Smoke puff that copies a start point and picks a random texture and rotation. Each update rises,
 * grows from half to one and a half scale and ages toward the two-second lifetime, at which it
 * removes itself from the battlefield's smoke list. draw derives the alpha from the same age,
 * fading from 0.8 toward zero.
 */
package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.object.classes.Anchored;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Util;

import javax.microedition.khronos.opengles.GL10;

/**
 * A puff of smoke from a damaged tank: it rises, grows and fades, then leaves the battlefield.
 */
public class Smoke extends Anchored {

	public static final float LIFETIME = 2.0f;

	/** Rising speed in pixels per second. */
	public static final float RISE_SPEED = 15;

	public static final float SCALE_START = 0.5f;
	public static final float SCALE_END = 1.5f;
	public static final float ALPHA_START = 0.8f;

	static Texture2D[] puffs;

	int itex;
	float age;

	public static void initTextures(GL10 gl) {
		puffs = TextureManager.getTextures("rauch_b%d.pvr", 1, 5);
	}

	private Smoke() {
	}

	public static Smoke initWithPosition(CGPoint pos) {
		Smoke s = new Smoke();
		s._initWithPosition(pos);
		return s;
	}

	private void _initWithPosition(CGPoint pos) {
		// A copy, since the tank keeps moving its own point.
		position = new CGPoint(pos.x, pos.y);
		itex = GameThread.mRandom.nextInt(puffs.length);
		anchor = VCENTER | HCENTER;
		setSize(puffs[itex].pixelsWide, puffs[itex].pixelsHigh);
		setScale(SCALE_START, SCALE_START);
		angle = GameThread.mRandom.nextInt(360);
		age = 0;
	}

	public void update(float dt) {
		age += dt;
		// Returning right after removal leaves the removed puff's position and scale untouched.
		if (age >= LIFETIME) {
			Battlefield.getBattlefield().smoke.remove(this);
			return;
		}
		// The pixel speed is scaled by screen density: at a density value of 2 it rises 30 pixels
		// a second.
		position.y += RISE_SPEED * Main.mInstance.densityScaleValue * dt;
		float s = Util.lerp(SCALE_START, SCALE_END, age, LIFETIME);
		setScale(s, s);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		{
			gl.glColor4f(1, 1, 1, Util.lerp(ALPHA_START, 0, age, LIFETIME));
			this.applyTransform();
			puffs[itex].draw(gl);
		}
		gl.glPopMatrix();
		// Resets the colour to opaque white so this puff's alpha does not fade whatever is drawn
		// next.
		gl.glColor4f(1, 1, 1, 1);
	}
}
