package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.object.classes.Anchored;
import com.hg.panzerpanic.game.object.classes.Physical;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.dynamics.BodyDef;

/**
 * A box dropped onto the field. It gets its body when it lands; a moving tank of the army whose
 * turn it is collects it (BoxContactListener) and the game mode hands out a powerup.
 */
public class PowerupBox extends Physical {

	/** Seconds from the drop to the landing. */
	public static final float FALL_TIME = 1.5f;

	/** Scale of the box at the start of its fall, shrinking to 1 as it comes down. */
	public static final float DROP_SCALE = 3;

	/** Shadow offset in pixels on the ground and added at the start of the fall. */
	public static final float SHADOW_OFFSET = 4;
	/**
	 * The shadow is 4 + 40 = 44 pixels off at the drop and 4 once landed.
	 */
	public static final float DROP_SHADOW_OFFSET = 40;

	/** Distance of the end lines from the field's left and right edges, in dp. */
	public static final float END_LINE_INSET = 100;

	/** Random places tried before the box is dropped on the last one anyway. */
	public static final int PLACE_TRIES = 20;

	static Texture2D box, falling, shadow;

	/** True until a tank collects it. */
	public boolean live;

	/** Seconds until it lands; its body exists once this is over. */
	float fallTime;

	public static void initTextures(GL10 gl) {
		box = TextureManager.getTexture("box_1.pvr");
		falling = TextureManager.getTexture("box_2.pvr");
		shadow = TextureManager.getTexture("box_s.pvr");
	}

	private PowerupBox() {
	}

	/** Drops a new box at a random free place between the end lines. */
	public static PowerupBox init() {
		PowerupBox p = new PowerupBox();
		p._init();
		return p;
	}

	private void _init() {
		Battlefield bf = Battlefield.getBattlefield();
		Random random = GameThread.mRandom;
		live = true;
		fallTime = FALL_TIME;
		anchor = VCENTER | HCENTER;
		setSize(box.pixelsWide, box.pixelsHigh);
		angle = random.nextInt(360);

		// The margin keeps the whole box inside the area, whatever its angle.
		float margin = Math.max(getWidth(), getHeight());
		// Example: field 960 wide, scale 1, box 40 gives 480 - 100 - 40 = 340, so x falls in
		// (-340, 340).
		float halfWidth = bf.size.width / 2 - END_LINE_INSET * Main.mInstance.densityScaleValue - margin;
		float halfHeight = bf.size.height / 2 - margin;
		// If all tries fail, the last place is kept even though something is there.
		for (int i = 0; i < PLACE_TRIES; i++) {
			position = new CGPoint((random.nextFloat() * 2 - 1) * halfWidth, (random.nextFloat() * 2 - 1) * halfHeight);
			// This box is not in bf.boxes yet, so it is never tested against itself.
			if (isFree(bf.tanks) && isFree(bf.scenery) && isFree(bf.wreckage) && isFree(bf.boxes)) {
				break;
			}
		}
		bf.boxes.add(this);
	}

	/** True if no object of the list comes near this box's place. */
	private boolean isFree(Vector<? extends Anchored> objects) {
		for (Anchored o : objects) {
			float dx = o.position.x - position.x;
			float dy = o.position.y - position.y;
			// Half the sum of both larger sides: 40 and 60 give 50.
			float d = (Math.max(o.getWidth(), o.getHeight()) + Math.max(getWidth(), getHeight())) / 2;
			if (dx * dx + dy * dy < d * d) {
				return false;
			}
		}
		return true;
	}

	private void land() {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(position.x * Battlefield.PHYSICS_SCALE, position.y * Battlefield.PHYSICS_SCALE);
		bodyDef.angle = (float) (angle * Math.PI / 180);
		bodyDef.linearDamping = 5;
		bodyDef.angularDamping = 5;
		body = Battlefield.world().createBody(bodyDef);
		body.setUserData(this);
		PolygonDef polyDef = new PolygonDef();
		polyDef.setAsBox(getWidth() / 2 * Battlefield.PHYSICS_SCALE, getHeight() / 2 * Battlefield.PHYSICS_SCALE);
		polyDef.density = 1.0f / Main.mInstance.densityScaleValue;
		polyDef.friction = 0.5f;
		body.createShape(polyDef);
		body.setMassFromShapes();
		Sound.playSound(Sound.mPowerupBoxLanded);
	}

	@Override
	public void update(float dt) {
		// No body while falling, so nothing on the field can touch or collect it in the air.
		if (body == null) {
			fallTime -= dt;
			if (fallTime <= 0) {
				// Clamped, so the draw switches to the landed box and the shadow offset settles at
				// exactly 4.
				fallTime = 0;
				land();
			}
			return;
		}
		super.update(dt);
		// A collected box is only removed on its next update.
		if (!live) {
			Sound.playSound(Sound.mCollectPowerup);
			delete();
		}
	}

	public void delete() {
		// A box can be deleted before it lands and has a body.
		if (body != null) {
			Battlefield.world().destroyBody(body);
			body = null;
		}
		Battlefield.getBattlefield().removeBox(this);
	}

	public void drawVignette(GL10 gl) {
		drawShadow(gl, shadow, SHADOW_OFFSET + DROP_SHADOW_OFFSET * fallTime / FALL_TIME);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();
		{
			if (fallTime > 0) {
				// Halfway down (fallTime 0.75) the scale is 1 + 2 * 0.5 = 2.
				this.applyTransformWithScale(1 + (DROP_SCALE - 1) * fallTime / FALL_TIME);
				falling.draw(gl);
			} else {
				this.applyTransform();
				box.draw(gl);
			}
		}
		gl.glPopMatrix();
	}
}
