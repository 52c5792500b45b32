/*
 * Models one tank as a Box2D body with a turret, scrolling tracks and a simple AI. update advances
 * physics through Physical, turns heavy damage into smoke or an explosion, lets red tanks in
 * arcade mode call think, then turns the turret toward aim and fires once it is lined up and the
 * delay has passed. think chooses a strategy, a fire target within range and a steering force from
 * the native threat result. The static textures must be loaded by initTextures before any draw
 * call, and drawing expects configRenderPipeline before and revertRenderPipeline after.
 */
package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.gamemodes.GamemodeVersus;
import com.hg.panzerpanic.game.object.classes.Physical;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.Segment;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.RaycastResult;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.controllers.TensorDampingController;
import org.jbox2d.dynamics.controllers.TensorDampingControllerDef;

/**
 * A Tank is a Physical object that represents a tank,
 * moves the tracks according to the movement, etc.
 */
public class Tank extends Physical {

	/** (AI) No strategy. */
    public static final int sNone = 0;

    /**
     * Strategy transitions in think: sNone becomes sHitAndRun for any unselected tank, sHitAndRun
     * becomes sRunForCover after the first damage, sRunForCover becomes sKamikaze after
     * AI_FEAR_TIME seconds, and sKamikaze never changes.
     */
    public static final int sKamikaze = 1;

    public static final int sHitAndRun = 2;

    public static final int sRunForCover = 3;

	/** Projectile velocity multiplier, capped at 1. */
    public static final float GUN_BUFF = 1.5f;

	/** Angle tolerance in degrees within which the turret is considered aimed and may fire. */
    public static final float FIRE_ANGLE_THRESHOLD = 1.5f;

	/** (AI) Length of the retreat. */
    public static final float AI_FEAR_TIME = 3;

	/** (AI) Number of samples per row. */
    public static final int AI_RESOLUTION = 16;

    public static final float BASE_WEIGHT = 0.8f;

    public static final float OCCUPIED_WEIGHT = 0.3f;

    public static final float BLOCKED_WEIGHT = 0.2f;

    public static final float CLUTTERED_WEIGHT = 0.6f;

    /**
     * Compared with the squared aim length in canFire, so the aim must be longer than about 31.6
     * units for a shot.
     */
    public static final int TANK_FIRE_THRESHOLD = 1000;

    public static final float WEAK_SEED = 0.25f;

    public static final float STRONG_SEED = 2;

	/** (AI) Distance estimate for single range. */
    public static final float AI_RANGE_ESTIMATE = 3;

    public static final float AI_GUN_LEVEL_INCREMENT = 2;

    public static final float AI_ENGINE_LEVEL_INCREMENT = 25;
    
	/** The speed at which the tower rotates. (Player and AI). */
	public static final float TOWER_SPEED = 360;
    
	/** This defines a recoil impulse for a projectile. */
	public static final float RECOIL_BOOST = 2 * Main.mInstance.densityScaleValue;

	/** This defines the blast impulse. */
	public static final float BLASTIMPULSE = 1200 * Main.mInstance.densityScaleValue;
	
	/** This defines the blast radius. */
	public static final float BLASTRADIUS  = 40 * Main.mInstance.densityScaleValue;

	/** Minimum time between the last shot and a player's next shot. */
    public static final float PLAYER_FIRE_DELAY = 0.5f;

	/** (AI) Fire delay, divided by the gun level. */
    public static final float AI_FIRE_DELAY = 90;

	static int[][] textureMatrix = new int[AI_RESOLUTION][AI_RESOLUTION];

	/**
	 * Time of the last shot, or for the AI the time it decided to fire; update measures the fire
	 * delay from this value.
	 */
	float fireTime;

	/** Red, green and blue color of army. */
	float r, g, b;

	/**
	 * Set while a player steers this tank; it makes the turret follow aim, animates the textures
	 * and is cleared after each shot.
	 */
	public boolean selected;

	/**
	 * Pending fire request; update fires only after the turret is within FIRE_ANGLE_THRESHOLD of
	 * the aim.
	 */
	boolean shouldFire;
	/**
	 * Aim vector in battlefield units; its direction steers the turret and its length becomes the
	 * projectile speed in fire.
	 */
	Vec2 aim;

	static Texture2D[] chassisPapers, chassisLines;
	static Texture2D[] towerPapers, towerLines;
	static Texture2D[] trackPapers, trackLines;
	static Texture2D trackThread;
	static Texture2D vignette;

	/** ID of Tank. */
    public int id;

	/** The army that this tank belongs to. */
	public Army army;

	public float damage;

	/**
	 * Hitpoints indicate how many times this tank can be hit before it gets destroyed. 
	 */
	public float hitpoints;

    /** Tower angle in degrees. */
	float towerAngle;

	boolean arrowRendered;
	boolean arrowRendered2;

	/**
	 * Texture-space scroll offsets of the two tracks, kept within plus or minus
	 * trackThread.pixelsHigh by update.
	 */
	float leftTrackOffset;
	float rightTrackOffset;

	/**
	 * Loads the shared textures; paper and line arrays each hold two frames that drawBody and
	 * drawTurret alternate between while the tank is selected.
	 */
	public static void initTextures(GL10 gl)
	{
		vignette = TextureManager.getTexture("schatten.pvr");
		
		// tank textures
		trackPapers = TextureManager.getTextures("kette_%dp.pvr", 1, 2);
		chassisPapers = TextureManager.getTextures("rumpf_%dp.pvr", 1, 2);
		towerPapers = TextureManager.getTextures("turm_%dp.pvr", 1, 2);
		trackLines = TextureManager.getTextures("kette_%dl.pvr", 1, 2);
		chassisLines = TextureManager.getTextures("rumpf_%dl.pvr", 1, 2);
		towerLines = TextureManager.getTextures("turm_%dl.pvr", 1, 2);
		
		trackThread = TextureManager.getTexture("glieder_l.pvr");
		// The track texture is bound here so that its wrap mode can be set to repeat, letting
		// drawTracks scroll it through the texture matrix without clamping at the edges.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, trackThread.name);
		trackThread.maxT = 0.78125f;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	}
	/**
	 * With GL_ADD the glColor set in drawPainted is added to the texel color, so the army color
	 * tints the line texture.
	 */
	public static void configRenderPipeline(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
	}
	/**
	 * Restores modulate mode, standard alpha blending and white color after all tanks are drawn,
	 * so that later drawing is not tinted.
	 */
	public static void revertRenderPipeline(GL10 gl) {
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(1, 1, 1, 1);
	}

	private TensorDampingController tankdampener = null;

	/**
	 * Countdown of think calls until the threat direction is recomputed; setID seeds it with the
	 * tank id so that tanks recompute on different frames.
	 */
	private int threatTicker;

	/**
	 * Packed direction from updateThreat, low byte x and second byte y; -1 forces a recomputation
	 * on the next think.
	 */
	private int threatDirection = -1;
	
	/**
	 * Seconds until the next smoke puff while the tank is damaged.
	 */
	private float mSmokeTimeout;

	public static Tank initWithArmyAndBattlefield(
			Army anArmy,
			Battlefield aBattlefield) {
		Tank t = new Tank();
		t._initWithArmyAndBattlefield(anArmy, aBattlefield);
		return t;
	}

	/**
	 * Creates the damping controller and the physics body, then sets the starting AI levels and
	 * the hitpoints chosen by game mode.
	 */
	private void _initWithArmyAndBattlefield(Army anArmy, Battlefield aBattlefield) {
		if ( tankdampener == null ) {
			TensorDampingControllerDef tdcdef = new TensorDampingControllerDef();
			tdcdef.setAxisAligned(16, 4);
			tankdampener = (TensorDampingController) Battlefield.world().createController(tdcdef);			
		}
		this.army = anArmy;
		this.r = army.ammoRed;
		this.g = army.ammoGreen;
		this.b = army.ammoBlue;
		this.damage = 0;

		anchor = VCENTER | HCENTER;
		setSize(32 * Main.mInstance.densityScaleValue, 64 * Main.mInstance.densityScaleValue);
		position = new CGPoint(100, 100);
		angle = 0;

		towerAngle = 0;
		
		BodyDef bodyDef = new BodyDef();
		// Screen position is converted to physics units via PHYSICS_SCALE and the density scale
		// before the body is created.
		bodyDef.position.set(position.x * Battlefield.PHYSICS_SCALE * Main.mInstance.densityScaleValue, position.y * Battlefield.PHYSICS_SCALE * Main.mInstance.densityScaleValue);
		bodyDef.angle = angle;
		bodyDef.angularDamping = 8;
		this.body = Battlefield.world().createBody(bodyDef);
		this.body.setUserData(this);
		PolygonDef polyDef = new PolygonDef();
		// setAsBox takes half extents, so the collision box measures 4.2 by 5.6 physics units
		// before density scaling.
		polyDef.setAsBox(2.1000001f * Main.mInstance.densityScaleValue, 2.8f * Main.mInstance.densityScaleValue);
		polyDef.density = 1.0f / Main.mInstance.densityScaleValue;
		polyDef.friction = 0.3f / Main.mInstance.densityScaleValue;
		polyDef.restitution = 0.8f / Main.mInstance.densityScaleValue;
		body.createShape(polyDef);
		body.setMassFromShapes();
		
		// The tensor damping controller slows motion along the two body axes by different amounts.
		tankdampener.addBody(body);
		this.aiEngineLevel = 900;
		this.aiGunLevel = 60;
		// In versus every tank dies from its first hit; otherwise blue tanks take four and all
		// others one.
		if ( GameThread.mGamemode instanceof GamemodeVersus ) {
			this.hitpoints = 1;
		} else {
			this.hitpoints = GameThread.mGamemode.blue == this.army ? 4 : 1;
		}
		this.aiStrategy = sNone;
		aiDebug = false;
	}

	public void drawVignette(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		{
			// Offsets the shadow down and right before applying the tank transform, then shifts it
			// left in the rotated frame.
			gl.glTranslatef(8, -8, 0);
			this.applyTransform();
			gl.glTranslatef(-16, 0, 0);
			vignette.draw(gl);
		}
		gl.glPopMatrix();
	}

	public void drawBody(GL10 gl) {
		gl.glPushMatrix();
		{
			this.applyTransform();
			drawTracks(gl);
			drawChassis(gl);
		}
		gl.glPopMatrix();
	}

	public void drawTurret(GL10 gl) {
		// A selected tank cycles frames eight times a second, so with two textures it flickers
		// between them; an unselected tank always shows frame 0.
		int frame = this.selected ? (int) (Battlefield.now() * 8) : 0;
		Texture2D paper = towerPapers[frame % towerPapers.length];
		Texture2D line = towerLines[frame % towerLines.length];
		gl.glPushMatrix();
		{
			this.applyTransform();
			gl.glTranslatef(0, 20 * Main.mInstance.densityScaleValue, 0);

			gl.glTranslatef(16*Main.mInstance.densityScaleValue, 14*Main.mInstance.densityScaleValue, 0);
			// applyTransform already rotated by the hull angle, so only the difference is applied
			// here, pivoting about the turret base at 16, 14.
			gl.glRotatef(towerAngle - this.angle, 0, 0, 1);
			gl.glTranslatef(-16* Main.mInstance.densityScaleValue, -14*Main.mInstance.densityScaleValue, 0);

			drawPainted(gl, paper, line);
		}
		gl.glPopMatrix();
	}

	/**
	 * The paper is drawn as plain texture (black added), then the line texture plus army color is
	 * multiplied into the framebuffer by the DST_COLOR, ZERO blend.
	 */
	private void drawPainted(GL10 gl, Texture2D paper, Texture2D line) {
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(0, 0, 0, 1);
		paper.draw(gl);

		gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
		gl.glColor4f(this.r, this.g, this.b, 1);
		line.draw(gl);
	}

	private void drawTracks(GL10 gl) {
		int frame = this.selected ? (int) (Battlefield.now() * 8) : 0;
		Texture2D paper = trackPapers[frame % trackPapers.length];
		Texture2D line = trackLines[frame % trackLines.length];
		gl.glPushMatrix();
		gl.glTranslatef(-9 * Main.mInstance.densityScaleValue, 6 * Main.mInstance.densityScaleValue, 0);
		drawPainted(gl, paper, line);

		// The scroll is applied to the texture matrix, so the thread pattern slides along the
		// track while the geometry stays fixed.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, this.leftTrackOffset, 0);
		trackThread.draw(gl);
		gl.glPopMatrix();
		// Matrix mode must return to modelview before the pop, or the pop would act on the texture
		// stack.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();

		gl.glPushMatrix();
		gl.glTranslatef(23 * Main.mInstance.densityScaleValue, 6 * Main.mInstance.densityScaleValue, 0);
		drawPainted(gl, paper, line);

		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, this.rightTrackOffset, 0);
		trackThread.draw(gl);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	private void drawChassis(GL10 gl) {
		int frame = this.selected ? (int) (Battlefield.now() * 8) : 0;
		Texture2D paper = chassisPapers[frame % chassisPapers.length];
		Texture2D line = chassisLines[frame % chassisLines.length];
		drawPainted(gl, paper, line);
	}

	@Override
	public void update(float delta) {
		float oldAngle = this.angle;
		// oldAngle is taken before the physics update so that the hull rotation of this step can
		// be passed on to the turret below.
		super.update(delta);

		// Strictly greater: a tank with hitpoints 1 and damage 1 survives; explode removes the
		// body, so update stops here.
		if ( damage > hitpoints ) {
			explode();
			return;
		}
		if ( hitpoints > 0 ) {
			// Example: hitpoints 4 and damage 2 give 0.5, so a puff spawns every 1.15 seconds;
			// below 0.3 no smoke appears.
			float relDamage = damage / hitpoints;
			if ( relDamage >= 0.3f ) {
				mSmokeTimeout -= delta;
				if ( mSmokeTimeout <= 0 ) {
					Battlefield.getBattlefield().smoke.add( Smoke.initWithPosition(this.position) );
					if ( relDamage >= 0.75f ) {
						mSmokeTimeout = 0.75f;
					} else if ( relDamage >= 0.5f ) {
						mSmokeTimeout = 1.15f;
					} else {
						mSmokeTimeout = 1.5f;
					}
				}
			}
		}
		
		// AI option 
		if ( ( army == Gamemode.getGamemode().red ) && ( GameThread.mSingleton.startArcade ) ) {
			this.think();
		}
		
		float deltaAngle = this.angle - oldAngle;
		// Adding the hull rotation keeps the turret angle relative to the hull unchanged as the
		// tank turns.
		this.towerAngle += deltaAngle;

		if (this.selected || aiStrategy != sNone) {
			
			// atan2 gives degrees from the x axis; the minus 90 matches the tank art, whose zero
			// angle points along y.
			float targetAngle = (float) (Math.atan2(aim.y, aim.x) * 180.0 / Math.PI) - 90;

			// Wrapping to -180..180 makes the turret take the shorter way round, so 350 degrees
			// becomes -10.
			float relativeTargetAngle = targetAngle - this.towerAngle;
			while (relativeTargetAngle > 180) {
				relativeTargetAngle -= 360;
			}
			while (relativeTargetAngle < -180) {
				relativeTargetAngle += 360;
			}

			if (Math.abs(relativeTargetAngle) > FIRE_ANGLE_THRESHOLD) {
				if (relativeTargetAngle > 0) {
					// The step is capped at TOWER_SPEED times delta, for example 6 degrees at
					// delta 1/60, and never overshoots the target.
					this.towerAngle += Math.min(relativeTargetAngle, TOWER_SPEED * delta);
				} else if (relativeTargetAngle < 0) {
					this.towerAngle += Math.max(relativeTargetAngle, -TOWER_SPEED * delta);
				}
				while (this.towerAngle > 180) {
					this.towerAngle -= 360;
				}
				while (this.towerAngle < -180) {
					this.towerAngle += 360;
				}
			} else {
				if (aiStrategy == sNone) {
					if (shouldFire && Battlefield.now() - fireTime > PLAYER_FIRE_DELAY ) {
						this.fire();
					}
				} else {
					// The AI delay shrinks as the gun level grows: level 60 gives 90 / 60 = 1.5
					// seconds since think set fireTime.
					if ( shouldFire && Battlefield.now() - fireTime > AI_FIRE_DELAY/aiGunLevel ) {
						this.fire();
					}
				}
			}

		} else {
			// A tank that is neither selected nor AI-driven loses a pending shot, unless it is the
			// battlefield's current shootee.
			if (Battlefield.getBattlefield().shootee != this) {
				// remove any firing instruction
				if (shouldFire) {
					shouldFire = false;
				}
			}
		}
		// Velocities at local points two units left and right of center, turned into the body
		// frame, give each track's forward speed along local y.
		Vec2 right = body.getLinearVelocityFromLocalPoint(new Vec2(2, 0));
		Vec2 left = body.getLinearVelocityFromLocalPoint(new Vec2(-2, 0));
		right = body.getLocalVector(right);
		left = body.getLocalVector(left);
		this.rightTrackOffset += right.y * delta / Battlefield.PHYSICS_SCALE / this.getHeight();
		this.leftTrackOffset += left.y * delta / Battlefield.PHYSICS_SCALE / this.getHeight();

		// Offsets are wrapped into plus or minus one texture height so they stay small; the repeat
		// wrap hides the jump.
		while (this.rightTrackOffset > trackThread.pixelsHigh) {
			this.rightTrackOffset -= trackThread.pixelsHigh;
		}
		while (this.rightTrackOffset < -trackThread.pixelsHigh) {
			this.rightTrackOffset += trackThread.pixelsHigh;
		}
		while (this.leftTrackOffset > trackThread.pixelsHigh) {
			this.leftTrackOffset -= trackThread.pixelsHigh;
		}
		while (this.leftTrackOffset < -trackThread.pixelsHigh) {
			this.leftTrackOffset += trackThread.pixelsHigh;
		}
	}

	public void repair() {
		this.damage = 0;
	}

	/**
	 * Rejects picks while a shot is pending; otherwise the point is moved into the body frame and
	 * tested against the scaled width and height.
	 */
	public boolean pick(Vec2 location) {
		// retranslate the location into the local frame
		if ( shouldFire ) return false;
		Vec2 pick = this.body.getLocalPoint(location);
		return Math.abs(pick.x) < this.getWidth() * Battlefield.PHYSICS_SCALE
				&& Math.abs(pick.y) < this.getHeight() * Battlefield.PHYSICS_SCALE;
	}

	public boolean canFire() {
		// Versus mode needs fuel in the army before any shot.
		if ( ( GameThread.mGamemode instanceof GamemodeVersus ) && ( this.army.fuel == 0 ) ) {
			// no fuel left in versus mode
			return false;
		}
		
		Vec2 velocity = new Vec2(this.aim.x, this.aim.y);
		if ( velocity.lengthSquared() > TANK_FIRE_THRESHOLD ) {
			return true;
		} else {
			// A too-short aim is reduced to unit length and the pending shot is dropped, so the
			// player must drag again.
			aim.normalize();
			shouldFire = false;
			return false;
		}
	}

	public void fire() {
		army.update(0, Army.mFire);

		Vec2 velocity = new Vec2(this.aim.x, this.aim.y);

		// clamp velocity length
		float adjustedLength = velocity.length();
		// Players are capped at speed 100, while AI shots keep their length; any aim shorter than
		// 20 is raised to 20.
		if (adjustedLength > 100 && this.aiStrategy == sNone) {
			velocity.normalize();
			velocity.mulLocal(100);
		} else if (adjustedLength < 20) {
			velocity.normalize();
			velocity.mulLocal(20);
		}
		// Math.min(1.0f, GUN_BUFF) is 1 with GUN_BUFF at 1.5, so this leaves the speed unchanged.
		velocity.mulLocal(Math.min(1.0f, GUN_BUFF));

		aim.normalize();
		// The shot starts 40 density-scaled pixels along the unit aim, in front of the barrel.
		CGPoint origin = new CGPoint(this.position.x + aim.x * 40 * Main.mInstance.densityScaleValue,
				this.position.y + aim.y * 40 * Main.mInstance.densityScaleValue);

		Projectile proj = Projectile
				.initWithArmyAndVelocityAndBattlefield(
						this.army, 
						velocity,
						Battlefield.getBattlefield());
		proj.setPosition(origin);
		Battlefield.getBattlefield().projectiles.add(proj);
		Blotch blotch = Blotch.initWithVectorAndArmy(new CGPoint(aim.x * Main.mInstance.densityScaleValue, aim.y * Main.mInstance.densityScaleValue),
				this.army);
		blotch.position.x = origin.x;
		blotch.position.y = origin.y;
		Battlefield.getBattlefield().blotches.add(blotch);

		// Recoil pushes against the aim at the muzzle point, so an off-center shot also turns the
		// tank.
		Vec2 recoil = aim.clone();
		recoil.mulLocal(-RECOIL_BOOST);

		body.applyImpulse(recoil.mulLocal(Main.mInstance.densityScaleValue), new Vec2(origin.x * Battlefield.PHYSICS_SCALE, origin.y * Battlefield.PHYSICS_SCALE));
		
		if (GameThread.mRandom.nextInt(2) == 0) {
			Sound.playSound(Sound.mTankFire1);
		}
		else {
			Sound.playSound(Sound.mTankFire2);
		}

		// Resetting these ends the shot: a new delay starts, and the player must select the tank
		// again.
		this.fireTime = Battlefield.now();
		shouldFire = false;
		this.selected = false;
	}

	public void explode() {
		Battlefield.world().destroyBody(this.body);
		// Six debris pieces keyed by index 1 to 6 get origin times staggered by 2 and positions
		// jittered by -25 to 24 pixels.
		for ( int i = 0; i < 6; i++ ) {
			String key = "Wrack_" + (i + 1);
			Debris debbie = Debris.initAsWreckWithKeyAndArmy(key, army);
			debbie.originTime += i * 2;
			debbie.setPosition(new CGPoint(
					this.position.x + GameThread.mRandom.nextInt(50) - 25,
					this.position.y + GameThread.mRandom.nextInt(50) - 25));
			Battlefield.getBattlefield().wreckage.add(debbie);			
		}
		Blotch bolly = Blotch.initHugeWithArmy(army);
		bolly.position.x = this.position.x;
		bolly.position.y = this.position.y;
		Battlefield.getBattlefield().blotches.add(bolly);
		
		// The tank leaves the battlefield and its army before the blast and the gamemode callback,
		// so neither sees it as alive.
		Battlefield.getBattlefield().removeTank(this);
		this.army.tanks.removeElement(this);
		Battlefield.getBattlefield().explosion(this.position, BLASTIMPULSE, BLASTRADIUS);

		if (GameThread.mRandom.nextInt(2) == 0) {
			Sound.playSound(Sound.mTankExplodes1);
		}
		else {
			Sound.playSound(Sound.mTankExplodes2);
		}
		Gamemode.getGamemode().onTankDestroyed(this);
	}
	
	/**
	 * Removes the tank like explode, but without debris, blast, sound or the gamemode callback.
	 */
	public void delete() {
		Battlefield.world().destroyBody(this.body);
		Battlefield.getBattlefield().removeTank(this);
		this.army.tanks.removeElement(this);
	}

	@Override
	public void setAngle(float ang) {
		super.setAngle(ang);
		// Resets the turret to point along the hull.
		this.towerAngle = ang;
	}

	/**
	 * Sets the id.
	 * @param ID id
	 */
	public void setID(int ID) {
		this.id = ID;
		threatTicker = ID;
	}

	int aiStrategy;
	public float aiGunLevel;
	public float aiEngineLevel;
	Tank aiFireTarget;

	// Threat movement types
	float aiTimeStamp;
	float aiX;
	float aiY;
	Tank aiMoveTarget;

	static boolean aiDebug;
	static int debug_texture = 0;

	public static void drawAiDebugOverlay(GL10 gl) {
		if ( debug_texture != 0 ) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, debug_texture);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glColor4f(1, 0, 0, 0.5f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	public void think() {
		// strategy transitions
		switch (this.aiStrategy) {
		case sKamikaze:
			break;
		case sHitAndRun:
			if (this.damage > 0) {
				this.aiStrategy = sRunForCover;
				aiTimeStamp = Battlefield.now();
			}
			break;
		case sRunForCover:
			if (Battlefield.now() - aiTimeStamp > AI_FEAR_TIME) {
				this.aiStrategy = sKamikaze;
			}
			break;
		default:
			if (!this.selected) {
				this.aiStrategy = sHitAndRun;
			}
			break;
		}

		if (this.aiStrategy != sNone) {
			// Squared range, to match the squared distances below: gun level 60 gives 180 units,
			// compared as 32400.
			float range = this.aiGunLevel * AI_RANGE_ESTIMATE * 
				(this.aiGunLevel * AI_RANGE_ESTIMATE);
			this.aiFireTarget = null;
			// find the nearest enemy tank within range
			Army enemy = Gamemode.getGamemode().red;
			// Red targets blue, and every other army targets red.
			if ( army == Gamemode.getGamemode().red ) {
				enemy = Gamemode.getGamemode().blue;
			}
			for (Tank tank : enemy.tanks) {
					float distance = (tank.position.x - this.position.x)
							* (tank.position.x - this.position.x)
							+ (tank.position.y - this.position.y)
							* (tank.position.y - this.position.y);
					if (distance < range) {
						// Shrinking range to each closer hit leaves aiFireTarget as the nearest
						// enemy inside the initial range, or null if none is.
						range = distance;
						this.aiFireTarget = tank;
					}
			}

			if (this.aiFireTarget != null) {
				// aim at the target with the gun level as length
				Vec2 v = new Vec2(this.aiFireTarget.position.x
						- this.position.x, this.aiFireTarget.position.y
						- this.position.y);
				v.normalize();
				this.aim = v.clone();
				// The aim length is the gun level, which fire uses as projectile speed, so a
				// higher level shoots faster.
				this.aim.mulLocal(this.aiGunLevel);

				if (!this.shouldFire) {
					// only fire if the line of sight hits an enemy tank
					Segment seg = new Segment();
					seg.p1 = this.body.getPosition();
					// A 100-unit ray from the body center in physics space; only the first shape
					// it hits decides whether to shoot.
					v.mulLocal(100);
					seg.p2 = seg.p1.add(v);
					RaycastResult result = new RaycastResult();
					Shape shape = Battlefield.world().raycastOne(seg, result, false, null);
					if (shape != null && shape.getBody().getUserData() instanceof Tank) {
						Tank hit = (Tank) shape.getBody().getUserData();
						if (hit.army != this.army) {
							// fireTime set here starts the AI fire delay from the moment of
							// decision.
							this.fireTime = Battlefield.now();
							this.shouldFire = true;
						}
					}
				}
			}
		}

		// Cells per screen unit of the 16 by 16 grid; with width 480, x = 120 maps to round(4 + 8)
		// = 12, and x = -240 maps to 0, clamped to 1.
		float AI_RESOLUTION_X = (float)AI_RESOLUTION / Battlefield.getBattlefield().size.width;
		float AI_RESOLUTION_Y = (float)AI_RESOLUTION / Battlefield.getBattlefield().size.height;
		switch (this.aiStrategy) {
		case sHitAndRun:
			if ( !this.shouldFire ) {
				// find the nearest enemy tank
				float min = Float.MAX_VALUE;
				this.aiMoveTarget = null;
				Army enemy = Gamemode.getGamemode().red;
				if ( army == Gamemode.getGamemode().red ) {
					enemy = Gamemode.getGamemode().blue;
				}
				for (Tank p : enemy.tanks) {
						float d = (p.position.x - this.position.x)
								* (p.position.x - this.position.x)
								+ (p.position.y - this.position.y)
								* (p.position.y - this.position.y);
						if (d < min) {
							min = d;
							this.aiMoveTarget = p;
						}
					
				}

				// initiate movement logic
				int ai_x = Math.min(Math.max(1, Math.round( this.position.x * AI_RESOLUTION_X + 8) ), AI_RESOLUTION - 2);
				int ai_y = Math.min(Math.max(1, Math.round( this.position.y * AI_RESOLUTION_Y + 8) ), AI_RESOLUTION - 2);
				
				// Recomputing only on a zero ticker or a reset direction limits the native call to
				// every seventh think per tank.
				if ( threatTicker <= 0 || threatDirection == -1 ) 
					threatDirection = updateThreat(Battlefield.getBattlefield(), ( ai_x ), ( ai_y ), id);
				
				byte max_i, max_j;
				// Casting to byte makes values 128 to 255 negative, so each component can point
				// either way.
				max_i = (byte) ((threatDirection) & 0xFF);
				max_j = (byte) ((threatDirection >> 8) & 0xFF);
				Vec2 incident = new Vec2(max_i, max_j);
				incident.normalizeAndFix();
				incident.mulLocal(this.aiEngineLevel);
				// The force is applied at a point 2.5 units forward in the body, so it tugs the
				// tank from its front.
				body.applyForce(incident.mulLocal(Main.mInstance.densityScaleValue), body.getWorldLocation(new Vec2(0, 2.5f)));
			} else {
				// Clearing to 0 rather than -1 keeps the old schedule: no new threat query is
				// forced once firing ends.
				threatDirection = 0;
			}
			break;
		case sRunForCover:
		case sKamikaze:
			// initiate movement logic
			// x and y are limited to 1 .. resolution - 2
			int ai_x = Math.min(Math.max(1, Math.round( this.position.x * AI_RESOLUTION_X + 8) ), AI_RESOLUTION - 2);
			int ai_y = Math.min(Math.max(1, Math.round( this.position.y * AI_RESOLUTION_Y + 8) ), AI_RESOLUTION - 2);
			
			if ( threatTicker <= 0 || threatDirection == -1 ) 
				threatDirection = updateThreat(Battlefield.getBattlefield(), ( ai_x ), ( ai_y ), id);
			
			// low byte holds the x direction, second byte the y direction
			byte max_i, max_j;
			max_i = (byte) ((threatDirection) & 0xFF);
			max_j = (byte) ((threatDirection >> 8) & 0xFF);
			Vec2 incident = new Vec2(max_i, max_j);
			incident.normalizeAndFix();
			incident.mulLocal(this.aiEngineLevel);
			body.applyForce(incident.mulLocal(Main.mInstance.densityScaleValue), body.getWorldLocation(new Vec2(0, 2.5f)));
			break;
		default:
			break;
		}
		// Trace: ticker 0 recomputes, drops to -1 and resets to 6, then counts 6 down to 0 over
		// the next seven calls.
		threatTicker--;

		if (threatTicker < 0) {
			threatTicker = 6;
		}
	}

	private native int updateThreat(Battlefield battlefield, int x, int y, int id);

	public float turbo = 0;

	public void setTurbo(float value) {
		this.turbo = value;
	}

	public float getSpeed( float baseValue ) {
		// turbo is a percent boost: base 10 with turbo 50 gives 15, and turbo 0 returns the base.
		return turbo * baseValue / 100f + baseValue;
	}


}
