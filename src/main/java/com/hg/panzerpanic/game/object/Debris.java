package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.object.classes.Physical;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.dynamics.BodyDef;

/**
 * Scenery on the field: an obstacle on a static body, or a wreck piece of a destroyed tank that
 * explosions push around until the battlefield expires it.
 */
public class Debris extends Physical {

	/** Shadow offset in pixels, to the lower right like the tank's vignette. */
	public static final float SHADOW_OFFSET = 4;

	/**
	 * Filled by initTextures, which must run before any piece is made, since sizes come from these
	 * arrays.
	 */
	static Texture2D[] obstacles, obstacleShadows;
	static Texture2D[] wreckPapers, wreckLines, wreckShadows;

	/** True for a static obstacle, false for a wreck piece. */
	public boolean isObstacle;

	/** Game time of creation; Battlefield removes wrecks WRECKAGE_LIFETIME after it. */
	public float originTime;

	/** Index into the texture arrays, kept instead of the textures so a reload takes effect. */
	int itex;

	Army army;

	/** Angle last given to the static body of an obstacle. */
	private float bodyAngle;

	public static void initTextures(GL10 gl) {
		// Obstacle kinds are picked over obstacles.length, so the range given here sets how many
		// kinds can appear.
		obstacles = TextureManager.getTextures("hindernis_%d.pvr", 1, 8);
		obstacleShadows = TextureManager.getTextures("hindernis_%ds.pvr", 1, 8);
		wreckPapers = TextureManager.getTextures("wrack_%dp.pvr", 1, 6);
		wreckLines = TextureManager.getTextures("wrack_%dl.pvr", 1, 6);
		wreckShadows = TextureManager.getTextures("wrack_%ds.pvr", 1, 6);
	}

	private Debris() {
	}

	public static Debris initAsObstacle() {
		Debris d = new Debris();
		d._initAsObstacle(GameThread.mRandom.nextInt(obstacles.length));
		return d;
	}

	/**
	 * @param key "Wrack_1" .. "Wrack_6", the piece of the tank
	 */
	public static Debris initAsWreckWithKeyAndArmy(String key, Army anArmy) {
		Debris d = new Debris();
		// The number after the last underscore, less one: "Wrack_3" gives index 2. A key with no
		// number there throws NumberFormatException.
		int i = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1)) - 1;
		d._initAsWreck(i, anArmy);
		return d;
	}

	/** A new piece of the same kind, with its own body, at the same place. */
	public Debris copy() {
		Debris d = new Debris();
		if (isObstacle) {
			d._initAsObstacle(itex);
		} else {
			d._initAsWreck(itex, army);
		}
		d.originTime = originTime;
		// A new point, so the copy and this piece never share one position object.
		d.position = new CGPoint(position.x, position.y);
		// Through setAngle, so bodyAngle matches and an obstacle copy does not reapply it on its
		// first update.
		d.setAngle(angle);
		return d;
	}

	private void _initAsObstacle(int index) {
		isObstacle = true;
		itex = index;
		originTime = Battlefield.now();
		anchor = VCENTER | HCENTER;
		setSize(obstacles[itex].pixelsWide, obstacles[itex].pixelsHigh);
		position = new CGPoint(0, 0);

		// Without mass from shapes the body stays static.
		BodyDef bodyDef = new BodyDef();
		body = Battlefield.world().createBody(bodyDef);
		body.setUserData(this);
		PolygonDef polyDef = new PolygonDef();
		polyDef.setAsBox(getWidth() / 2 * Battlefield.PHYSICS_SCALE, getHeight() / 2 * Battlefield.PHYSICS_SCALE);
		polyDef.friction = 0.5f;
		polyDef.restitution = 0.3f;
		body.createShape(polyDef);
	}

	private void _initAsWreck(int index, Army anArmy) {
		isObstacle = false;
		itex = index;
		army = anArmy;
		originTime = Battlefield.now();
		anchor = VCENTER | HCENTER;
		setSize(wreckPapers[itex].pixelsWide, wreckPapers[itex].pixelsHigh);
		position = new CGPoint(0, 0);
		// Degrees here; the body takes radians below, e.g. 90 gives π/2.
		angle = GameThread.mRandom.nextInt(360);

		BodyDef bodyDef = new BodyDef();
		bodyDef.angle = (float) (angle * Math.PI / 180);
		// The damping brings pieces pushed by a blast back to rest.
		bodyDef.linearDamping = 3;
		bodyDef.angularDamping = 3;
		body = Battlefield.world().createBody(bodyDef);
		body.setUserData(this);
		PolygonDef polyDef = new PolygonDef();
		polyDef.setAsBox(getWidth() / 2 * Battlefield.PHYSICS_SCALE, getHeight() / 2 * Battlefield.PHYSICS_SCALE);
		// Divided by densityScaleValue, as for boxes; Projectile multiplies its blast by the same
		// value.
		polyDef.density = 1.0f / Main.mInstance.densityScaleValue;
		polyDef.friction = 0.5f;
		polyDef.restitution = 0.3f;
		body.createShape(polyDef);
		// Without this call the body keeps no mass and stays static like an obstacle.
		body.setMassFromShapes();
	}

	@Override
	public void update(float dt) {
		if (isObstacle) {
			// An obstacle never moves; the body follows an angle set on the field directly.
			if (angle != bodyAngle) {
				setAngle(angle);
			}
			return;
		}
		super.update(dt);
	}

	@Override
	public void setAngle(float ang) {
		super.setAngle(ang);
		bodyAngle = ang;
	}

	/**
	 * Only the body goes; taking the piece off the field's lists is left to the caller.
	 */
	public void delete() {
		Battlefield.world().destroyBody(body);
	}

	public void drawVignette(GL10 gl) {
		// itex is read from the array of its own kind: obstacle indices can run past the shorter
		// wreck arrays.
		drawShadow(gl, isObstacle ? obstacleShadows[itex] : wreckShadows[itex], SHADOW_OFFSET);
	}

	public void drawPaper(GL10 gl) {
		gl.glPushMatrix();
		{
			this.applyTransform();
			if (isObstacle) {
				obstacles[itex].draw(gl);
			} else {
				// Painted like a tank: paper first, then the lines multiplied in with the army
				// colour.
				Tank.configRenderPipeline(gl);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				// Black adds nothing under the pipeline's additive tint, so the paper shows as
				// textured.
				gl.glColor4f(0, 0, 0, 1);
				wreckPapers[itex].draw(gl);

				// Multiplies what is already drawn by the lines, so they darken the paper in the
				// army colour.
				gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
				gl.glColor4f(army.ammoRed, army.ammoGreen, army.ammoBlue, 1);
				wreckLines[itex].draw(gl);
				Tank.revertRenderPipeline(gl);
			}
		}
		gl.glPopMatrix();
	}
}
