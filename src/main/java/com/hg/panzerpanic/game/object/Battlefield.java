/*
 * Holds the single active playing field: a Box2D world bounded by an edge loop around a rectangle
 * centered on the origin, plus vectors of tanks, projectiles, smoke, blotches, scenery, wreckage
 * and powerup boxes. The constructor registers the instance as the static singleton that helpers
 * such as now(), world() and spawnTank read, and reset() lays out obstacles for the current game
 * mode. update(dt) advances the clock and camera, turns the touch state into forces on the steered
 * tank, steps physics and then updates each object list, while draw(g) paints those lists in
 * layers under a camera translation. The touch callbacks move between idle, scroller, mover and
 * shooter states through the movee and shootee fields, which update reads on the next tick.
 */
package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.BoxContactListener;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.gamemodes.GamemodeArcade;
import com.hg.panzerpanic.game.gamemodes.GamemodeVersus;
import com.hg.panzerpanic.game.powerups.Powerup;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.CGSize;
import com.hg.panzerpanic.util.Sound;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.EdgeChainDef;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.Joint;

/**
 * The playing field: the paper canvas, ink blotches, tanks, scenery,
 * projectiles and the box2d world, plus touch handling and camera scrolling.
 **/
public class Battlefield {
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final float FORCE = 100.0f;
    /**
     * Reference frame rate; update scales the camera easing by dt relative to one frame at this
     * rate.
     */
    public static final float kDefaultFPS = 60.0f;
    /**
     * Seconds for fb_fade to climb from 0 to 1, since update adds dt divided by this value each
     * tick.
     */
    public static final float FB_FADE_SPEED = 30.0f;
    /**
     * Weight of the new drag step when blending the shooter's aim in touchesMoved; 0.3 keeps 70%
     * of the previous aim.
     */
    public static final float SHOT_FILTER = 0.3f;
    /**
     * Scale from the screen-space release offset to the aim vector in touchesEnded.
     */
    public static final float SHOT_SCALE = 0.3f;
    /**
     * Converts field pixels to physics units: 10 pixels make one Box2D unit, so a point at x = 300
     * maps to 30.
     */
    public static final float PHYSICS_SCALE = (1.0f / 10.0f);
    /**
     * Compared with the squared length of one drag step, so a step longer than about 31.6 pixels
     * turns a move into a shot.
     */
    public static final int TANK_FIRE_THRESHOLD = 1000;

    public static final float WRECKAGE_INTERVAL = 2.0f;
    /**
     * Seconds a non-obstacle wreck survives, measured as now minus the wreck's originTime.
     */
    public static final float WRECKAGE_LIFETIME = 35.0f;

    public static final int DRY_BLOTCH_PRESERVE_COUNT = 4;
    public static final int DRY_BLOTCH_COMMIT_THRESHOLD = 8;
    public static final int DRY_BLOTCH_COMMIT_FORCE_THRESHOLD = 12;
    public static final float DRY_BLOTCH_COMMIT_DELAY = 0.5f;

    /**
     * Passed to world.step on every tick.
     */
    public static final int PHYSICS_ITERATIONS = 10;
    public static final int BLACK_BLOTCH_DENSITY = 0;

    /**
     * Versus mode places obstacles as mirrored pairs, so only half this count is drawn at random.
     */
    public static final int OBSTACLE_COUNT_VERSUS = 10;
    public static final int OBSTACLE_COUNT_ARCADE = 20;

    // ----------------------------------------------------------------------
    // STATE
    // ----------------------------------------------------------------------
    public static final int TOUCH_STATE_IDLE = 0;
    public static final int TOUCH_STATE_SCROLLER = 1;
    public static final int TOUCH_STATE_MOVER = 2;
    public static final int TOUCH_STATE_SHOOTER = 3;
    /**
     * While true, update raises fb_fade toward 1; while false it holds fb_fade at 0.
     */
    boolean fb_fading;
    /**
     * Field size in density-scaled pixels, centered on the origin.
     */
    public CGSize size;
    /**
     * Direct, native-order buffers, because GL reads them as client-side vertex and
     * texture-coordinate arrays.
     */
    FloatBuffer vertices;
    FloatBuffer coordinates;

    FloatBuffer linevertices;
    FloatBuffer linecoordinates;
    // ----------------------------------------------------------------------
    // RESOURCES
    // ----------------------------------------------------------------------
    public Texture2D texture;
    public Texture2D endzone;
    public Vector<Blotch> blotches;
    public Vector<Smoke> smoke;
    public Vector<Projectile> projectiles;
    public Vector<Tank> tanks;
    public Vector<Debris> scenery; // non-moving objects
    public Vector<Debris> wreckage; // non-moving objects
    /**
     * Field coordinate of the screen origin: adding it to a touch point gives a field point, and
     * draw translates by its negative.
     */
    public CGPoint camera;
    /**
     * Target that camera eases toward in update; touchesMoved shifts and clamps it while
     * scrolling.
     */
    public CGPoint cameraGoal;
    public World world;
    public Vector<PowerupBox> boxes;
    // ----------------------------------------------------------------------
    // TEMP
    // ----------------------------------------------------------------------
    float fb_age;
    /**
     * Sum of each dt passed to update; wreck ages and fb_age are read against it.
     */
    public float now; // current game time
    FloatBuffer fbcoordinates;
    boolean gritty;
    /**
     * Previous and latest touch points in screen coordinates; update steers movee toward mTouchX
     * and mTouchY each tick.
     */
    public float mTouchLastX;
    public float mTouchLastY;
    public float mTouchX;
    public float mTouchY;
    /**
     * Set when a shot drag starts or ends; the aim decay in update skips a tick on which it is
     * set.
     */
    boolean shotMoved = false;
    int obo = 0;
    int fbo = 0; // frame buffer object
    int fbt = 0; // frame buffer texture
    float fb_fade = 0.0f;

    /**
     * Tank steered by the finger; update applies force to it while it is set.
     */
    public Tank movee = null;
    /**
     * Tank whose shot is being aimed by a drag; touchesEnded fires or drops it.
     */
    public Tank shootee = null;

    /**
     * Allocated in reset, not in the constructor.
     */
    public Vector<Blotch> dried;

    private Gamemode mGamemode = null;

    // ----------------------------------------------------------------------
    // TOUCH PROCESSING
    // ----------------------------------------------------------------------

    private static Battlefield mBattlefield = null;

    /**
     * Holds one of the TOUCH_STATE values; changed by the three touch callbacks, update and
     * removeTank.
     */
    public int touchState = TOUCH_STATE_IDLE;

    // ----------------------------------------------------------------------
    // UTILITY
    // ----------------------------------------------------------------------

    public long lastTouchEvent = 0;
    /**
     * Reciprocal of the milliseconds between the last two move events, and 0 after a touch ends; a
     * 20 ms gap gives 0.05.
     */
    public float lastTouchDelta = 0.0f;

    /**
     * Returns null before any Battlefield has been built and after clear().
     */
    public static Battlefield getBattlefield()
    {
    	return mBattlefield;
    }
    
    /**
     * Drops the game mode, walks the body list destroying each body's shapes and then the body,
     * walks the joint list, and finally releases the singleton so a new Battlefield can take its
     * place.
     */
    public static void clear() {
    	if( mBattlefield != null ) {
	    	mBattlefield.mGamemode = null;
	    	
	    	if( mBattlefield.world != null ) {
		    	Body b;
				for (b = world().getBodyList(); b != null; b = b.getNext()) {  
					Shape s;
					for( s = b.getShapeList(); s != null; s = s.getNext() ) {
						b.destroyShape(s);
					}
					world().destroyBody(b);
				}
				Joint j;
				for (j = world().getJointList(); j != null; j = j.getNext()) {
					world().destroyJoint(j);
				}
				mBattlefield.world = null;
	    	}
    	}
    	
    	mBattlefield = null;
    }
    
    /**
     * Reads the singleton, so it needs a constructed Battlefield that has not been cleared.
     */
    public static float now() {
        return getBattlefield().now;
    }

    /**
     * Same precondition as now(): the singleton must exist.
     */
    public static World world() {
        return mBattlefield.world;
    }

    // ----------------------------------------------------------------------
    // INIT ROUTINE
    // ----------------------------------------------------------------------

    // constructor

    public Battlefield(GL10 g, Gamemode gamemode, CGSize playingfield) {

        int i;
        // Registers this instance first, so getBattlefield() returns it from here on.
        this.setSingleton(this);
        mGamemode = gamemode;
        fb_fading = true;

        // Scales the caller's CGSize object in place by the screen density: a 480 x 320 field at
        // density 1.5 becomes 720 x 480, and the caller sees the change too.
        playingfield.width *= Main.mInstance.densityScaleValue;
        playingfield.height *= Main.mInstance.densityScaleValue;
        size = playingfield;

        // build and configure the background paper texture

        texture = TextureManager.getTexture("papier_a.pvr");
        // Repeat wrapping lets texture coordinates above 1 tile the paper across the field.
        g.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);
        g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // Tile counts per axis: a 960-pixel-wide field with a 256-pixel texture repeats the paper
        // 3.75 times across.
        float vstretch = size.height / texture.pixelsHigh;
        float ustretch = size.width / texture.pixelsWide;

        // Quad centered on the origin, ordered for a triangle strip: bottom-left, bottom-right,
        // top-left, top-right.
        float vertex[] = {
                -size.width / 2, -size.height / 2,
                size.width / 2, -size.height / 2,
                -size.width / 2, size.height / 2,
                size.width / 2, size.height / 2
        };

        vertices = ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(vertex);
        vertices.position(0);

        // The v coordinate runs from vstretch on the bottom row to 0 on the top row, matching the
        // vertex order above.
        float bgcoord[] = {
                0.0f, vstretch,
                ustretch, vstretch,
                0.0f, 0.0f,
                ustretch, 0.0f
        };

        coordinates = ByteBuffer.allocateDirect(bgcoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        coordinates.put(bgcoord);
        coordinates.position(0);

        // set up the endzone line texture

        endzone = TextureManager.getTexture("bleistiftlinie_1.pvr");
        g.glBindTexture(GL10.GL_TEXTURE_2D, endzone.name);
        // Clamped horizontally so one copy of the line spans the quad width, repeated vertically
        // along the field height.
        g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // Quad as wide as the line texture and as tall as the field, centered on the origin; draw
        // translates it to each end.
        float linevertex[] = {
                -endzone.pixelsWide / 2.0f, -size.height / 2,
                endzone.pixelsWide / 2.0f, -size.height / 2,
                -endzone.pixelsWide / 2.0f, size.height / 2,
                endzone.pixelsWide / 2.0f, size.height / 2
        };

        linevertices = ByteBuffer.allocateDirect(linevertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        linevertices.put(linevertex);
        linevertices.position(0);

        // v spans height / pixelsHigh so the line texture tiles vertically instead of stretching.
        float linecoord[] = {
                0.0f, size.height / endzone.pixelsHigh,
                1.0f, size.height / endzone.pixelsHigh,
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        linecoordinates = ByteBuffer.allocateDirect(linecoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        linecoordinates.put(linecoord);
        linecoordinates.position(0);

        // Texture setup for each object type runs with this GL context next to the empty vectors
        // for those objects.
        Blotch.initTextures(g);
        blotches = new Vector<Blotch>(50);
        Smoke.initTextures(g);
        smoke = new Vector<Smoke>(10);
        Projectile.initTextures(g);
        projectiles = new Vector<Projectile>(50);
        Tank.initTextures(g);
        tanks = new Vector<Tank>(6);
        Powerup.initTextures(g);
        PowerupBox.initTextures(g);
        Debris.initTextures(g);
        scenery = new Vector<Debris>(50);
        wreckage = new Vector<Debris>(50);

        // Starts with the field origin at the screen center: half the surface size negated, e.g.
        // (-240, -160) on a 480 x 320 surface.
        camera = new CGPoint(-(RenderThread.mSingleton.mWidth >> 1), -(RenderThread.mSingleton.mHeight >> 1));
        cameraGoal = new CGPoint(-(RenderThread.mSingleton.mWidth >> 1), -(RenderThread.mSingleton.mHeight >> 1));

        // initialize box2d

        AABB worldAABB = new AABB();
        worldAABB.lowerBound.set(-size.width / 2.0f - 0.010000001f, -size.height / 2.0f - 0.010000001f);
        worldAABB.upperBound.set(size.width / 2.0f * PHYSICS_SCALE + 0.1f, size.height / 2.0f * PHYSICS_SCALE + 0.1f);
        // Zero gravity, so bodies move only through applied forces and impulses; sleeping lets
        // Box2D skip bodies at rest.
        Vec2 gravity = new Vec2(0.0f, 0.0f);
        boolean doSleep = true;
        world = new World(worldAABB, gravity, doSleep);
        // Contacts found during world.step are reported to BoxContactListener.
        world.setContactListener(new BoxContactListener());

        // build the world bounds (box2d)

        float verts[] = new float[8];
        // Field corners in physics units, walked bottom-left, top-left, top-right, bottom-right; a
        // 960 x 640 field gives x = ±48 and y = ±32.
        verts[0] = -size.width / 2.0f * PHYSICS_SCALE;
        verts[1] = -size.height / 2.0f * PHYSICS_SCALE;
        verts[2] = -size.width / 2.0f * PHYSICS_SCALE;
        verts[3] = size.height / 2.0f * PHYSICS_SCALE;
        verts[4] = size.width / 2.0f * PHYSICS_SCALE;
        verts[5] = size.height / 2.0f * PHYSICS_SCALE;
        verts[6] = size.width / 2.0f * PHYSICS_SCALE;
        verts[7] = -size.height / 2.0f * PHYSICS_SCALE;

        // static body holding the boundary edge loop
        BodyDef bd = new BodyDef();
        Body body = world.createBody(bd);

        EdgeChainDef chain = new EdgeChainDef();
        // A closed loop joins the last corner back to the first, so the four edges fence the whole
        // field.
        chain.setIsLoop(true);

        Vec2 vec;
        for (i = 0; i < 4; ++i) {
            vec = new Vec2();
            vec.set(verts[i * 2], verts[i * 2 + 1]);

            chain.addVertex(vec);
        }
        body.createShape(chain);

        // powerup boxes

        boxes = new Vector<PowerupBox>(5);
    }

    // ----------------------------------------------------------------------
    // RENDERING
    // ----------------------------------------------------------------------

    // Draw the paper surface

    public void drawBlotchCanvas(GL10 g) {

        // modulate blotches and paper

        g.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        g.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // draw the paper

        g.glEnable(GL10.GL_TEXTURE_2D);
        g.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);

        // Modulate multiplies the paper texture by the current color, which draw sets to opaque
        // white.
        g.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        g.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordinates);
        g.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);

        // Four vertices as a triangle strip give the two triangles of the paper quad.
        g.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        g.glDisable(GL10.GL_TEXTURE_2D);
        // Leaves texture unit 0 active for the drawing that follows.
        g.glActiveTexture(GL10.GL_TEXTURE0);
        g.glClientActiveTexture(GL10.GL_TEXTURE0);
    }

    // ----------------------------------------------------------------------
    // UTILITY
    // ----------------------------------------------------------------------

    public static void setSingleton(Battlefield b) {
        mBattlefield = b;
    }

    /**
     * Prepares a round: recenters the camera goal, replaces both blotch lists, deletes scenery and
     * wreckage, calls delete() on each tank and box, then places obstacles for the mode.
     */
    public void reset() {
        cameraGoal = new CGPoint(-(RenderThread.mSingleton.mWidth >> 1), -(RenderThread.mSingleton.mHeight >> 1));

        blotches = new Vector<Blotch>(50);
        dried = new Vector<Blotch>(50);

        int i;

        // Walks from the end, so removing an element does not shift entries still to be visited.
        for (i = scenery.size(); --i >= 0;) {
            scenery.elementAt(i).delete();
            scenery.removeElementAt(i);
        }

        for (i = wreckage.size(); --i >= 0;) {
            wreckage.elementAt(i).delete();
            wreckage.removeElementAt(i);
        }

        // For tanks and boxes, delete() is the only call made here.
        for (i = tanks.size(); --i >= 0;) {
            tanks.elementAt(i).delete();
        }

        for (i = boxes.size(); --i >= 0;) {
            boxes.elementAt(i).delete();
        }

        Random random = GameThread.mRandom;

        if (mGamemode instanceof GamemodeArcade) {
            for (int j = 0; j < OBSTACLE_COUNT_ARCADE; j++) {
                Debris d = Debris.initAsObstacle();

                // Magnitude is (15 to 84) / 200 of the unscaled size with a random sign per axis;
                // an unscaled width of 480 gives |x| from 36 to 201.6.
                d.setPosition(new CGPoint((random.nextInt(70) + 15) * (size.width / Main.mInstance.densityScaleValue)
                        / 200 * (random.nextInt(2) != 0 ? 1 : -1), (random.nextInt(70) + 15)
                        * (size.height / Main.mInstance.densityScaleValue) / 200 * (random.nextInt(2) != 0 ? 1 : -1)));
                // Multiplies back by the density to land in scaled field pixels.
                d.setPosition(new CGPoint(d.position.x * Main.mInstance.densityScaleValue, d.position.y
                        * Main.mInstance.densityScaleValue));
                d.angle = random.nextInt(360);

                scenery.addElement(d);
            }
        } else if (mGamemode instanceof GamemodeVersus) {
            for (int j = 0; j < OBSTACLE_COUNT_VERSUS / 2; j++) {
                Debris d = Debris.initAsObstacle();
                // nextInt of half the size gives 0 up to half the width or height; dividing x by 3
                // and y by 2 keeps x in [0, 160) and y in [0, 160) for a 960 x 640 field.
                d.setPosition(new CGPoint(random.nextInt((int) (size.width - size.width / 2)), random.nextInt((int) (size.height - size.height / 2))));
                d.setPosition(new CGPoint(d.position.x / 3, d.position.y / 2));

                // A point within 60 density-pixels of |x| = 200 and within 90 of the horizontal
                // center line has x and y swapped to move it out of that band.
                if (Math.abs(Math.abs(d.position.x) - 200 * Main.mInstance.densityScaleValue) < 60 * Main.mInstance.densityScaleValue
                        && Math.abs(d.position.y) < 90 * Main.mInstance.densityScaleValue) {
                    d.setPosition(new CGPoint(d.position.y, d.position.x));
                }

                d.setAngle(random.nextInt(360));

                // mirrored counterpart for the opposing side
                Debris obstacle1 = d.copy();
                obstacle1.setPosition(new CGPoint(-d.position.x, -d.position.y));
                obstacle1.setAngle(((int) d.angle + 180) % 360);

                scenery.addElement(d);
                scenery.addElement(obstacle1);
            }
        }

        // distribute blotches across the battlefield

        float vstretch = size.height / texture.pixelsHigh;
        float ustretch = size.width / texture.pixelsWide;
        Blotch b;

        for (; blotches.size() < BLACK_BLOTCH_DENSITY * ustretch * vstretch; blotches.add(b)) {

            // About half the blotches get a direction vector of (1, 0), the rest use the plain
            // constructor.
            if (random.nextInt(2) == 1) {
                b = Blotch.initWithVectorAndArmy(new CGPoint(1, 0), mGamemode.neutral);
            } else {
                b = Blotch.initWithArmy(mGamemode.neutral);
            }

            b.angle = random.nextInt(360);

            // The absolute value of a number in [-size/2, size/2) puts each blotch at non-negative
            // x and y.
            b.position =
                    new CGPoint(Math.abs(random.nextInt((int) size.width) - size.width / 2), Math.abs(random.nextInt((int) size.height) - size.height / 2));
        }
    }

    /*
     * call this method every game loop increment
     */
    public void update(float dt) {
        // expire old wreckage
        int i;
        // Walks backwards so removal skips nothing; obstacles stay, other wrecks go after
        // WRECKAGE_LIFETIME seconds, judged by the clock before this tick's dt is added.
        for (i = wreckage.size() - 1; i >= 0; i--) {
            Debris wreck = wreckage.elementAt(i);
            if (!wreck.isObstacle && now - wreck.originTime > WRECKAGE_LIFETIME) {
                wreck.delete();
                wreckage.remove(wreck);
            }
        }

        // naive frame buffer fading

        if (fb_fading) {
            // After 15 s of fading fb_fade is 0.5; after 30 s it reaches 1 and stays there.
            fb_fade += dt / FB_FADE_SPEED;
            if (fb_fade > 1.0f) fb_fade = 1.0f;
        } else {
            fb_fade = 0.0f;
        }

        // ----------------------------------------
        // TANK & ARMY UPDATE
        // ----------------------------------------
        now += dt;

        // Each 1/60 s keeps 85% of the old position: dt = 1/60 gives 0.85 and dt = 1/30 gives
        // 0.85^2 = 0.7225, so the camera covers the same ground per second at either rate.
        float CAMERA_FILTER = (float) Math.pow(0.85f, (dt / (1.0f / kDefaultFPS)));
        camera.x = camera.x * CAMERA_FILTER + cameraGoal.x * (1.0f - CAMERA_FILTER);
        camera.y = camera.y * CAMERA_FILTER + cameraGoal.y * (1.0f - CAMERA_FILTER);

        // Snapping within half a pixel ends the exponential approach, which otherwise would never
        // reach the goal exactly.
        if (Math.abs(camera.x - cameraGoal.x) < 0.5f) {
            camera.x = cameraGoal.x;
        }

        if (Math.abs(camera.y - cameraGoal.y) < 0.5f) {
            camera.y = cameraGoal.y;
        }

        // drop blotches that have dried

        for (i = blotches.size() - 1; i >= 0; --i) {
            Blotch b = blotches.elementAt(i);

            // fb_age records the game time at which the latest dried blotch left the list.
            if (b.isDry()) {
                fb_age = now;
                blotches.removeElementAt(i);
            }
        }
        
        // A held shot whose drag did not move this tick loses 30% of its aim; once the tank can no
        // longer fire it falls back to being steered.
        if (shootee != null && !shootee.shouldFire && !shotMoved) {
            shootee.aim = new Vec2(shootee.aim.x * 0.7f, shootee.aim.y * 0.7f);

            if (!shootee.canFire()) {
                shootee.shouldFire = false;
                movee = shootee;
                shootee = null;
                touchState = TOUCH_STATE_MOVER;
            }
        }

        // Touch callbacks that run between ticks set this flag, and the aim decay above has
        // already read it by this point.
        shotMoved = false;

        if (movee != null && !shotMoved) {
            // Screen touch plus camera gives the field point under the finger, scaled to physics
            // units for pick().
            CGPoint global = new CGPoint(mTouchX + camera.x, mTouchY + camera.y);

            Vec2 globalvec = new Vec2(global.x * PHYSICS_SCALE, global.y * PHYSICS_SCALE);

            // While the finger rests on the tank itself no force is applied and both engine sounds
            // stop.
            if (movee.pick(globalvec)) {
                Sound.stopSound(Sound.mTankDrive);
                Sound.stopSound(Sound.mTankDriveFast);
            } else {
                // A positive turbo switches to the fast drive loop.
                if (movee.turbo <= 0.0f) {

                    Sound.stopSound(Sound.mTankDriveFast);
                    Sound.playSound(Sound.mTankDrive);

                } else {
                    Sound.stopSound(Sound.mTankDrive);
                    Sound.playSound(Sound.mTankDriveFast);
                }

                // Force grows with the distance from tank to finger: a finger 50 pixels ahead
                // gives a 5-unit vector before speed and density scale it. It acts at local point
                // (0, 2.5), off the body center, so it can also turn the tank.
                Vec2 incident = new Vec2((global.x - movee.position.x) * PHYSICS_SCALE, (global.y - movee.position.y)
                        * PHYSICS_SCALE);

                movee.aim = incident;
                incident = incident.mulLocal(movee.getSpeed(FORCE));
                movee.body.applyForce(incident.mulLocal(Main.mInstance.densityScaleValue),
                        movee.body.getWorldLocation(new Vec2(0.0f, 2.5f)));
                
                // The current army gets a move update only on ticks where its tank is steered away
                // from the finger.
                Army army = mGamemode.currentArmy;
                
                army.update(dt, Army.mMove);
            }
        } else {
            Sound.stopSound(Sound.mTankDrive);
            Sound.stopSound(Sound.mTankDriveFast);
        }

        
        // The current army also gets an idle update and a plain update on each tick where one is
        // set.
        if( mGamemode.currentArmy != null ) {
        	Army army = mGamemode.currentArmy;
            army.update(dt, Army.mIdle);
            army.update(dt);
        }
        
        // ----------------------------------------
        // box2d simulation step
        // ----------------------------------------

        world.step(dt, PHYSICS_ITERATIONS);

        // ----------------------------------------
        // body updates
        // ----------------------------------------

        for (i = tanks.size() - 1; i >= 0; --i) {
            // Object updates run after the physics step has integrated this tick's forces.
            tanks.elementAt(i).update(dt);
        }

        for (Debris scenery1 : scenery) {
            scenery1.update(dt);
        }

        for (Debris aWreckage : wreckage) {
            aWreckage.update(dt);
        }

        for (i = smoke.size() - 1; i >= 0; --i) {
            smoke.elementAt(i).update(dt);
        }

        for (i = projectiles.size() - 1; i >= 0; --i) {
            projectiles.elementAt(i).update(dt);
        }

        for (i = boxes.size(); --i >= 0;) {
            boxes.elementAt(i).update(dt);
        }

        // Cleared again at the end of the tick as well.
        shotMoved = false;
    }

    /**
     * Paints back to front under one pushed modelview matrix: paper, wet blotches, end lines,
     * vignettes, paper layers and boxes, tank bodies, turrets, smoke, then projectiles.
     */
    public void draw(GL10 g) {
        // initialize GL activity for this frame

        g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        g.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        g.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        g.glMatrixMode(GL10.GL_MODELVIEW);
        g.glPushMatrix();


        // Shifts the scene so the camera point lands on the screen origin.
        g.glTranslatef(-camera.x, -camera.y, 0);

        // render the paper canvas to the 2d scene

        drawBlotchCanvas(g);

        // draw dynamic blotches

        Blotch.configRenderPipeline(g);
        {
            for (Blotch blotch : blotches) {
                blotch.draw(g);
            }

        }
        Blotch.revertRenderPipeline(g);

        // draw ends of playfield

        g.glPushMatrix();
        g.glEnable(GL10.GL_BLEND);
        // Multiplicative blend: the destination color is scaled by the line texture, so the lines
        // darken the paper beneath without using alpha.
        g.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
        g.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        g.glVertexPointer(2, GL10.GL_FLOAT, 0, linevertices);
        g.glTexCoordPointer(2, GL10.GL_FLOAT, 0, linecoordinates);
        g.glBindTexture(GL10.GL_TEXTURE_2D, endzone.name);

        // Lines sit 100 density-pixels inside each end: for a 960-wide field at density 1 the
        // first is at x = -380, and translating by 760 puts the second at 380.
        g.glTranslatef(-size.width / 2 + 100 * Main.mInstance.densityScaleValue, 0, 0);
        g.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        g.glTranslatef(size.width - 200 * Main.mInstance.densityScaleValue, 0, 0);
        g.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Restores the normal alpha blend for the later layers.
        g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        g.glPopMatrix();

        // vignettes

        for (Debris scenery1 : scenery) {
            if (scenery1.isVisible(camera)) {
                scenery1.drawVignette(g);
            }
        }

        for (Debris aWreckage : wreckage) {
            if (aWreckage.isVisible(camera)) {
                aWreckage.drawVignette(g);
            }
        }

        // Boxes are drawn without a visibility test.
        for (PowerupBox box : boxes) {
            box.drawVignette(g);
        }

        for (Tank tank : tanks) {
            if (tank.isVisible(camera)) {
                tank.drawVignette(g);
            }
        }

        for (Debris scenery1 : scenery) {
            if (scenery1.isVisible(camera)) {
                scenery1.drawPaper(g);
            }
        }

        for (Debris aWreckage : wreckage) {
            if (aWreckage.isVisible(camera)) {
                aWreckage.drawPaper(g);
            }
        }

        for (PowerupBox box : boxes) {
            box.draw(g);
        }

        // army tank bodies

        Tank.configRenderPipeline(g);
        {

            // Bodies of visible tanks come before any turret, so no turret lies under a
            // neighboring tank's body.
            for (Tank tank : tanks) {
                if (tank.isVisible(camera)) {
                    tank.drawBody(g);
                }
            }

        }
        Tank.revertRenderPipeline(g);

        // army tank turrets

        Tank.configRenderPipeline(g);
        {


            for (Tank tank : tanks) {
                if (tank.isVisible(camera)) {
                    tank.drawTurret(g);
                }
            }
        }
        Tank.revertRenderPipeline(g);

        // smoke

        for (int i = smoke.size() - 1; i >= 0; --i) {
            Smoke s = smoke.elementAt(i);
            if (s.isVisible(camera)) {
                s.draw(g);
            }
        }

        // projectiles

        Projectile.configRenderPipeline(g);
        {
            for (Projectile projectile : projectiles) {
                if (projectile.isVisible(camera)) {
                    projectile.drawBullet(g);
                }
            }
        }
        Projectile.revertRenderPipeline(g);

        // Pops the matrix pushed at the start, undoing the camera translation.
        g.glPopMatrix();
    }

    /**
     * Pushes each body that is neither static nor a bullet away from pos, which is in field
     * pixels, when it lies within radius physics units of it.
     */
    public void explosion(CGPoint pos, float pow, float radius) {
        // brute force explosion

        Vec2 ground_zero = new Vec2(pos.x * PHYSICS_SCALE, pos.y * PHYSICS_SCALE);

        for (Body b = world.getBodyList(); b != null; b = b.getNext()) {
            if (b.isBullet() || b.isStatic()) {
                continue;
            }
            Vec2 obstacle = b.getPosition();

            Vec2 incident = obstacle.sub(ground_zero);

            float length = incident.length();
            incident.normalize();

            // A body exactly at ground zero has no direction and is skipped. Distances under one
            // unit are clamped to 1 so pow / length stays bounded: pow 10 gives 2.5 at length 4
            // and 10 at length 0.2.
            if (length > 0.0f && length < radius) {
                if (length < 1) {
                    length = 1;
                }

                incident = incident.mulLocal(pow / length);

                Random random = GameThread.mRandom;
                // The impulse point is offset randomly by -1.0 to 0.9 units on each axis, so the
                // blast also spins the body.
                b.applyImpulse(incident.mulLocal(Main.mInstance.densityScaleValue),
                        new Vec2(obstacle.x + (random.nextInt(20) - 10) * 0.1f, obstacle.y + (random.nextInt(20) - 10) * 0.1f));
            }
        }
    }

    /**
     * Clears any steering or aiming link to the tank and sets a matching move or shot gesture to
     * idle before dropping it from the field list; the army's list is not changed here.
     */
    public void removeTank(Tank tank) {
        if (movee == tank) {
            movee = null;
            if (touchState == TOUCH_STATE_MOVER) {
                touchState = TOUCH_STATE_IDLE;
            }
        }
        if (shootee == tank) {
            shootee = null;
            if (touchState == TOUCH_STATE_SHOOTER) {
                touchState = TOUCH_STATE_IDLE;
            }
        }

        tanks.removeElement(tank);
    }

    public void removeBox(PowerupBox box) {
        boxes.removeElement(box);
    }

    /**
     * Records the touch point, then looks in field coordinates for a tank of the current army
     * under the finger; a hit makes it the movee and enters mover state.
     */
    public void touchesBegan(float x, float y) {
        mTouchLastX = x;
        mTouchX = x;
        mTouchLastY = y;
        mTouchY = y;

        boolean picked = false;
        boolean reShoot = false;

        x += camera.x;
        y += camera.y;

        Vec2 globalvec = new Vec2(x * PHYSICS_SCALE, y * PHYSICS_SCALE);


        for (Tank tank : tanks) {

            if (tank.army != mGamemode.currentArmy) continue;

            // Set by any scanned tank of the current army that still has a pending shot; scanning
            // stops at the first pick.
            if (tank.shouldFire) {
                reShoot = true;
            }

            if (tank.pick(globalvec)) {
                Main.mInstance.buttonFeedback(Main.mInstance.mGLSurfaceView);

                movee = tank;
                touchState = TOUCH_STATE_MOVER;
                picked = true;

                movee.selected = true;
                break;
            }

        }

        // With neither a pick nor a pending shot the drag scrolls; otherwise touchState keeps its
        // earlier value.
        if ((!picked) && (!reShoot)) {
            touchState = TOUCH_STATE_SCROLLER;
        }
    }

    public void touchesEnded(float x, float y) {

        lastTouchDelta = 0.0f;

        if (movee != null) {
            movee.selected = false;
            movee = null;
        }

        // A released shot aims along the release point minus the tank's screen position, times
        // SHOT_SCALE: tank at (100, 100) on screen and release at (200, 140) give aim (30, 12).
        if (touchState == TOUCH_STATE_SHOOTER) {
            float dx = x - (shootee.position.x - camera.x);
            float dy = y - (shootee.position.y - camera.y);

            CGPoint delta = new CGPoint(dx, dy);

            shotMoved = true;


            // A tank that can no longer fire is deselected instead of firing.
            if (shootee.canFire()) {
                shootee.aim = new Vec2(delta.x * SHOT_SCALE, delta.y * SHOT_SCALE);
                shootee.shouldFire = true;
            } else {
                shootee.shouldFire = false;
                shootee.selected = false;
            }

            shootee = null;
        }
        // Each release ends the gesture.
        touchState = TOUCH_STATE_IDLE;
    }

    /**
     * diffX and diffY come from the caller; only the shooter branch uses them.
     */
    public void touchesMoved(float diffX, float diffY, float x, float y) {

        mTouchLastX = mTouchX;
        mTouchLastY = mTouchY;

        mTouchX = x;
        mTouchY = y;

        // Reciprocal of the gap in milliseconds between this event and the last one.
        lastTouchDelta = 1.f / (System.currentTimeMillis() - lastTouchEvent);

        lastTouchEvent = System.currentTimeMillis();

        if (touchState == TOUCH_STATE_SCROLLER) {
            // The camera moves opposite to the finger so the field follows the drag.
            cameraGoal.x -= (mTouchX - mTouchLastX);
            cameraGoal.y -= (mTouchY - mTouchLastY);

            // Keeps the screen inside the field: with width 960 and a 480-pixel surface,
            // cameraGoal.x stays in [-480, 0], rounded to whole pixels.
            cameraGoal.x = Math.round(Math.max(-size.width / 2.0f, Math.min(cameraGoal.x, size.width / 2.0f - RenderThread.mSingleton.mWidth)));
            cameraGoal.y = Math.round(Math.max(-size.height / 2.0f, Math.min(cameraGoal.y, size.height / 2.0f - RenderThread.mSingleton.mHeight)));
        } else if (touchState == TOUCH_STATE_MOVER) {
            Vec2 delta = new Vec2(mTouchX - mTouchLastX, mTouchY - mTouchLastY);
            float distance = delta.lengthSquared();

            // A step of (30, 15) has squared length 1125 and starts a shot; (20, 20) gives 800 and
            // keeps steering.
            if (distance > TANK_FIRE_THRESHOLD) {
                shootee = movee;
                movee = null;

                // The drag step itself becomes the first aim, and the tank stops being steered.
                shootee.aim = delta;
                shotMoved = true;
                touchState = TOUCH_STATE_SHOOTER;
            }
        } else if (touchState == TOUCH_STATE_SHOOTER) {
            Vec2 delta = new Vec2(mTouchX - mTouchLastX, mTouchY - mTouchLastY);

            // make sure the vectors are pointing roughly the same way

            float dot = delta.x * shootee.aim.x + delta.y * shootee.aim.y;

            if (dot > 0.0f) {
                shootee.aim = new Vec2(shootee.aim.x * (1 - SHOT_FILTER) + diffX * (SHOT_FILTER), shootee.aim.y * (1 - SHOT_FILTER) + diffY * (SHOT_FILTER));

                shotMoved = false;
            } else {
                shotMoved = false;
            }
        }
    }

    /**
     * Spawns through the overload below, then replaces the random angle with heading in degrees
     * and rebuilds aim as that angle's unit vector; heading 90 gives roughly (0, 1).
     */
    public static Tank spawnTank(CGPoint location, float heading, Army army, int wave) {
        Tank tank = spawnTank(location, army, wave);
        tank.setAngle(heading);
        tank.aim = new Vec2((float) Math.cos(tank.angle / 180.0f * Math.PI), (float) Math.sin(tank.angle / 180.0f * Math.PI));
        return tank;
    }
    
    /**
     * Creates a tank bound to the singleton field, places it, and registers it with the army, the
     * field's tank list and the game mode.
     */
    public static Tank spawnTank(CGPoint location, Army army, int wave) {
        Tank tank = Tank.initWithArmyAndBattlefield(army, Battlefield.getBattlefield());
        tank.setPosition(location);
        // nextInt() % 360 can be negative, so the start angle lies between -359 and 359 degrees.
        tank.setAngle(GameThread.mRandom.nextInt() % 360);
        tank.aim = new Vec2((float) Math.cos(tank.angle / 180.0f * Math.PI), (float) Math.sin(tank.angle / 180.0f * Math.PI));

        // Both AI levels rise linearly with the wave, then scale by density times 0.5 for the
        // engine and 0.8 for the gun.
        tank.aiEngineLevel = (tank.aiEngineLevel + wave * Tank.AI_ENGINE_LEVEL_INCREMENT) * Main.mInstance.densityScaleValue * 0.5f;
        tank.aiGunLevel = (tank.aiGunLevel + wave * Tank.AI_GUN_LEVEL_INCREMENT) * Main.mInstance.densityScaleValue * 0.8f;

        army.tanks.add(tank);
        Battlefield.getBattlefield().tanks.add(tank);
        GameThread.mGamemode.onTankSpawned(tank);

        return tank;
    }

    private native void doDraw1();


	/**
	 * Deletes the army's current tanks, then spawns floor(sqrt(wave)) tanks near the edges with
	 * random AI strategies: waves 1 to 3 give one tank, waves 4 to 8 two, wave 9 three.
	 */
	public static void spawnWave(int wave, Army army) {
		army.deleteTanks();
		
		// Mob from edge of battlefield
		
		int tank_count = (int)Math.sqrt(wave);
		
		int i;
		for (i = 0; i < tank_count; i++) {
			// x is a signed random fraction of 0.45 × width, and y of 0.45 × height.
			// Whichever one is larger decides whether the tank snaps to a vertical or a horizontal
			// edge at 45% of the field.
			CGPoint pos =
				new CGPoint(GameThread.mRandom.nextInt() % (int) Battlefield.getBattlefield().size.width * 0.45f, GameThread.mRandom.nextInt() % (int) Battlefield.getBattlefield().size.height * 0.45f);
			
			// Choose an edge (x or y) and place the tank on it
			if (pos.x > pos.y) {
				// If x exceeds y the tank goes to a side edge at 45% of the width, otherwise to
				// the top or bottom edge at 45% of the height; the next lines randomize the signs.
				pos.x = Battlefield.getBattlefield().size.width * 0.45f;
			} else {
				pos.y = Battlefield.getBattlefield().size.height * 0.45f;
			}
			
			pos.x *= GameThread.mRandom.nextInt(2) > 0 ? 1 : -1;
			pos.y *= GameThread.mRandom.nextInt(2) > 0 ? 1 : -1;
			
			
			// A camera y above -60 forces the spawn to negative y, and below -260 to positive y;
			// in between, the random sign stands.
			if( Battlefield.getBattlefield().camera.y > -60f )
				pos.y = -Math.abs(pos.y);
			if( Battlefield.getBattlefield().camera.y < -260f )
				pos.y = Math.abs(pos.y);
			
			Tank tank = null;
			tank = Battlefield.spawnTank(pos, army, wave);
			
			// Overall odds are kamikaze 1/9, hit-and-run 5/9 and run-for-cover 1/3; in arcade mode
			// before wave 10 that last third becomes kamikaze, giving 4/9.
			switch (GameThread.mRandom.nextInt(3)) {
				case 0:
					if (GameThread.mRandom.nextInt(3) == 0) {
						tank.aiStrategy = Tank.sKamikaze;
					} else {
						tank.aiStrategy = Tank.sHitAndRun;
					}
					break;
				case 1:
					tank.aiStrategy = Tank.sHitAndRun;
					break;
				case 2:
					if (GameThread.mGamemode instanceof GamemodeArcade && wave < 10) {
						tank.aiStrategy = Tank.sKamikaze;
					} else {
						tank.aiStrategy = Tank.sRunForCover;
					}
					break;
			}
            
            tank.setID(i);
            
            // Runs once for each spawned tank, inside the loop.
            army.fillInk();
		}
	}
}
