package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.object.classes.Physical;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;

/**
 * A shell on a bullet body. It flies until it hits something or its flight time is over, then
 * bursts into a crater with a small blast.
 */
public class Projectile extends Physical {

	/**
	 * Flight time in seconds. A shot at speed v (physics units per second) lands 3 v pixels away,
	 * which is what Tank.AI_RANGE_ESTIMATE assumes.
	 */
	public static final float FLIGHT_TIME = 0.3f;

	/** Blast impulse and radius (physics units), scaled by density like the tank's. */
	public static final float BLAST_IMPULSE = 200;
	/**
	 * Both are multiplied by densityScaleValue at the blast.
	 */
	public static final float BLAST_RADIUS = 8;

	/** Half size of the body in physics units, small enough to clear the tank at the muzzle. */
	public static final float BODY_HALF_SIZE = 0.3f;

	/** Distance in pixels between shell and shadow at the top of its arc. */
	public static final float ARC_HEIGHT = 12;

	static Texture2D bullet, shadow;

	/** True until the shell's first contact (BoxContactListener). */
	public boolean live;

	public Army army;

	Battlefield battlefield;

	float age;

	public static void initTextures(GL10 gl) {
		bullet = TextureManager.getTexture("geschoss_1.pvr");
		shadow = TextureManager.getTexture("geschoss_1s.pvr");
	}

	/** Same state as Tank's pipeline: the shell is tinted in GL_ADD mode. */
	public static void configRenderPipeline(GL10 gl) {
		Tank.configRenderPipeline(gl);
	}

	public static void revertRenderPipeline(GL10 gl) {
		Tank.revertRenderPipeline(gl);
	}

	private Projectile() {
	}

	/**
	 * The caller places it with setPosition.
	 * @param velocity in physics units per second
	 */
	public static Projectile initWithArmyAndVelocityAndBattlefield(Army anArmy, Vec2 velocity,
			Battlefield aBattlefield) {
		Projectile p = new Projectile();
		p._initWithArmyAndVelocityAndBattlefield(anArmy, velocity, aBattlefield);
		return p;
	}

	private void _initWithArmyAndVelocityAndBattlefield(Army anArmy, Vec2 velocity,
			Battlefield aBattlefield) {
		army = anArmy;
		battlefield = aBattlefield;
		live = true;
		age = 0;

		anchor = VCENTER | HCENTER;
		setSize(bullet.pixelsWide, bullet.pixelsHigh);
		position = new CGPoint(0, 0);
		// The texture's vertical axis points along the flight.
		angle = (float) (Math.atan2(velocity.y, velocity.x) * 180 / Math.PI) - 90;

		BodyDef bodyDef = new BodyDef();
		bodyDef.angle = (float) (angle * Math.PI / 180);
		// A bullet body gets continuous collision, so a fast shell does not pass through a thin
		// body between steps.
		bodyDef.isBullet = true;
		body = Battlefield.world().createBody(bodyDef);
		body.setUserData(this);
		PolygonDef polyDef = new PolygonDef();
		polyDef.setAsBox(BODY_HALF_SIZE, BODY_HALF_SIZE);
		polyDef.density = 1.0f;
		body.createShape(polyDef);
		body.setMassFromShapes();
		// A new vector, so the caller's velocity is not kept by the body.
		body.setLinearVelocity(new Vec2(velocity.x, velocity.y));
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		age += dt;
		// Keeps flying only while unhit and younger than FLIGHT_TIME; otherwise it bursts this
		// update.
		if (live && age < FLIGHT_TIME) {
			return;
		}
		// A hit already played its sound in the contact listener.
		if (live) {
			Sound.playSound(Sound.mProjectileHitGround);
		}
		burst();
	}

	private void burst() {
		Blotch crater = Blotch.initWithArmy(army);
		crater.position.x = position.x;
		crater.position.y = position.y;
		// The crater is left at the shell's last place.
		battlefield.blotches.add(crater);

		battlefield.projectiles.remove(this);
		// The body is gone before the blast is applied at the shell's position.
		Battlefield.world().destroyBody(body);
		battlefield.explosion(position, BLAST_IMPULSE * Main.mInstance.densityScaleValue,
				BLAST_RADIUS * Main.mInstance.densityScaleValue);
	}

	/** Shadow, then the shell raised above it on its arc, tinted with the army's ammo colour. */
	public void drawBullet(GL10 gl) {
		// sin of the flight fraction times π: 0 at launch, 12 at 0.15 s, back to 0 from 0.3 s.
		float height = (float) Math.sin(Math.min(age / FLIGHT_TIME, 1) * Math.PI) * ARC_HEIGHT;
		gl.glColor4f(0, 0, 0, 1);
		// The shadow sits 2 pixels off on the ground and up to 14 at the top of the arc.
		drawShadow(gl, shadow, 2 + height);

		gl.glPushMatrix();
		{
			this.applyTransform();
			gl.glColor4f(army.ammoRed, army.ammoGreen, army.ammoBlue, 1);
			bullet.draw(gl);
		}
		gl.glPopMatrix();
	}
}
