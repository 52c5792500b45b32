package com.hg.panzerpanic.game.powerups;

import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.util.CGPoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract Powerup class.
 *
 * The known Powerup classes are registered with registerType() in the static
 * initializer of this class.
 *
 * All Powerup classes SHOULD provide the method initTextures(GL10). If this
 * method is provided, it is called once the GL10 initialization takes place
 * and should set the icon textures returned by getLineIcon() and
 * getBackgroundIcon().
 *
 * All Powerup classes SHOULD provide the boolean method isAvailable(). If this
 * method is provided and returns false, the powerup is not included in the
 * list of available powerups.
 */
public abstract class Powerup
{

    protected static final float POWERUP_DEFAULT_LIFETIME = 5.0f;

    /**
     * Constant indicating a powerup that is usable by just walking over it.
     */
    public final static int POWERUP_TYPE_PASSIVE = 1;
    /**
     * Constant indicating a powerup that can only be used when the button is
     * pressed.
     */
    public final static int POWERUP_TYPE_ACTIVE = 2;
    
    /* tag for debugging */
    protected static final String TAG = "Powerup";

    /* vectors containing all powerups and all available powerups */
    private static Vector<Class<Powerup>> mPowerupTypes = new Vector<Class<Powerup>>( 5 );
    private static Vector<Class<Powerup>> mAvailablePowerupTypes = new Vector<Class<Powerup>>( 5 );

    protected static final int POWERUP_DRAWING_STATE_COLLECT = 1;
    protected static final int POWERUP_DRAWING_STATE_TO_CORNER = 2;
    protected static final int POWERUP_DRAWING_STATE_IN_CORNER = 3;

    /**
     * Registration order is the index order used by makeAvailable and initTextures.
     */
    static
    {
        registerType(PowerupInk.class);
        registerType(PowerupRepair.class);
        registerType(PowerupTurbo.class);
        registerType(PowerupTank.class);
    }
    
    /**
     * Registers a powerup of the given class to the types.
     *
     * Registered classes must have a default constructor with no arguments and
     * they must be concrete classes.
     *
     * @param clazz Type class of a powerup
     */
    protected static void registerType(Class<? extends Powerup> clazz)
    {
        // Unchecked cast so every type fits one vector; newInstance later relies on a
        // public-reachable no-argument constructor.
        mPowerupTypes.add((Class<Powerup>) clazz);
    }

    /**
     * Scans all registered powerups and adds all the available ones to the
     * vector. The registered powerups must have a static method isAvailable()
     * that returns true if it is available.
     */
    public static void makeAvailable()
    {
        int size;

        // Rebuilt from scratch each call, so it should run again whenever conditions behind
        // isAvailable change.
        mAvailablePowerupTypes.removeAllElements();
        size = mPowerupTypes.size();

        for( int ind = 0; ind < size; ind++ )
        {
            Class<Powerup> pt = mPowerupTypes.elementAt( ind );
            Boolean available = false;

            try
            {
                // getMethod also finds Powerup.isAvailable, so a subclass without its own version
                // is always available.
                Method isAvailable = pt.getMethod( "isAvailable" );
                available = (Boolean) isAvailable.invoke( pt );
            }
            catch( NoSuchMethodException | IllegalAccessException | InvocationTargetException e )
            {
            }

            if( available )
            {
                mAvailablePowerupTypes.add( pt );
            }
        }
    }

    /**
     * Initializes the textures for the powerups using the given GL10. The
     * registered powerups must have a static method initTextures(GL10).
     * 
     * @param gl The GL10 the textures are to be loaded into
     */
    public static void initTextures( GL10 gl )
    {
        int ind, size;

        size = mPowerupTypes.size();

        for( ind = 0; ind < size; ind++ )
        {
            Class<?> pt = mPowerupTypes.elementAt( ind );

            try
            {
                // getMethod also finds public inherited statics; Powerup has no initTextures, so
                // types without one are skipped silently.
                Class[] argsClass = new Class[]{ GL10.class };
                Method initTextures = pt.getMethod( "initTextures", argsClass );
                initTextures.invoke( pt, gl );
            }
            catch( NoSuchMethodException | IllegalAccessException | InvocationTargetException e )
            {
            }
        }
    }

    /**
     * This method returns a pseudo randomly chosen Powerup type, instantiates
     * it with the default constructor, lets the collector pick it up and
     * returns the new Powerup.
     *
     * @return A newly created powerup
     */
    public static Powerup createPowerup(Tank collector) throws IllegalStateException
    {
        Powerup p;
        Random r;
        int availableCount = mAvailablePowerupTypes.size();

        if( availableCount == 0 )
        {
            throw new IllegalStateException(
                    "No powerups have been made available. Go and fix your code before you call me again." );
        }

        // A fresh Random per call; each available type is equally likely.
        r = new Random();
        Class<Powerup> pt = mAvailablePowerupTypes.elementAt( r
                                                                      .nextInt( availableCount ) );

        try
        {
            p = pt.newInstance();
            // onCreate registers the powerup with the collector's army, so a created powerup is
            // already live when returned.
            p.onCreate(collector);
        }
        catch( InstantiationException | IllegalAccessException e )
        {
            // Instantiation failure returns null instead of throwing; callers must check for it.
            p = null;
        }

        return p;
    }

    /**
     * Default method for availability. Hidden in subclasses to return false
     * when it's impossible to use that powerup (e.g. powerup ink outside of
     * versus mode).
     */
    public static boolean isAvailable()
    {
        return true;
    }

    protected CGPoint position = null;
    protected Tank mOwner;
    protected int mDrawingState = POWERUP_DRAWING_STATE_COLLECT;
    protected float mDrawingStateScale = 1.0f;
    /**
     * Stays 0 unless a subclass onCreate sets it, which would destroy the powerup on its first
     * update.
     */
    protected float mLifeTimeLeft;
    protected float mDrawingStateAlpha = 1.0f;

    protected Powerup()
    {
    }

    protected void onCreate(Tank collector)
    {
        mOwner = collector;
        position = new CGPoint(collector.position.x, collector.position.y);
        collector.army.addPowerup(this);
    }

    protected void onDestroy()
    {
        mOwner.army.removePowerup(this);
    }

    /**
     * Decreases the lifetime of the powerup. If the lifetime is 0 or smaller
     * the powerup is destroyed.
     */
    public void onUpdate(float dt)
    {
        mLifeTimeLeft -= dt;

        if( mLifeTimeLeft <= 0 )
        {
            this.onDestroy();
        }
    }

    /**
     * Draws the icon and advances its animation one step per frame; returns the background width
     * so a caller can lay out the next icon.
     */
    public int onDraw( GL10 gl, float translateGoalX, float translateGoalY )
    {
        Texture2D background = getBackgroundIcon();
        gl.glMatrixMode( GL10.GL_MODELVIEW );
        // Matrix is pushed and identity loaded so the drawing is in screen pixels and leaves the
        // caller's matrix untouched.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        CGPoint camera = Battlefield.getBattlefield().camera;
        float translateX, translateY;
        Army army = mOwner.army;
        
        if( army == Gamemode.getGamemode().red )
        {
        	// The red army's goal is shifted left by half an icon width.
        	translateGoalX -= (float) getLineIcon().pixelsWide / 2;
        }

        //If we're in corner mode the position is set absolutely. Otherwise
        //the position is the relative position in the level.
        if( mDrawingState == POWERUP_DRAWING_STATE_IN_CORNER )
        {
            translateX = position.x;
            translateY = position.y;
        }
        else
        {
            // Subtracting half the scaled background size centres the icon on its world position
            // while it grows.
            translateX = camera.x * -1 + position.x - ( background.pixelsWide >> 1 ) * mDrawingStateScale;
            translateY = camera.y * -1 + position.y - ( background.pixelsHigh >> 1 ) * mDrawingStateScale;
        }
        
        //Draw the background
        gl.glTranslatef( translateX, translateY, 0.0f );
        gl.glScalef( mDrawingStateScale, mDrawingStateScale, 1f );
        gl.glColor4f( 1f, 1f, 1f, mDrawingStateAlpha );
        background.draw( gl );
        // Line icon is multiplied onto the background (destination colour times source) in add
        // mode; both are reset below for later draws.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD );
        gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
        
        // Fading blends the army tint toward white: at alpha 1 the colour is the army's, at alpha
        // 0 it is white.
        float rDiff = ( ( 1 - army.boomRed ) * ( 1 - mDrawingStateAlpha ) );
        float gDiff = ( ( 1 - army.boomGreen ) * ( 1 - mDrawingStateAlpha ) );
        float bDiff = ( ( 1 - army.boomBlue ) * ( 1 - mDrawingStateAlpha ) );
        
        float r = army.boomRed+rDiff, g = army.boomGreen+gDiff, b = army.boomBlue+bDiff;
        
        gl.glColor4f(r, g, b, mDrawingStateAlpha);
        
        //Draw the icon
        getLineIcon().draw( gl );
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        switch( mDrawingState )
        {
            case POWERUP_DRAWING_STATE_COLLECT:
                float targetScale = 3f;
                // Eases 10% of the remaining gap each frame, e.g. from scale 1 the step is 0.2; it
                // snaps to 3 once the step would be at most 0.1.
                float diffScale = ( ( targetScale - mDrawingStateScale ) * 10.0F ) / 100.0f;

                if( diffScale <= 0.1f )
                {
                	mDrawingStateScale = 3f;
                    mDrawingState = POWERUP_DRAWING_STATE_TO_CORNER;
                }
                else
                {
                	mDrawingStateScale += diffScale;
                }
                break;

            case POWERUP_DRAWING_STATE_TO_CORNER:
                float targetPositionX = translateGoalX;
                float targetPositionY = translateGoalY;
                // Moves 10% of the remaining distance per frame and snaps within 1 pixel, since
                // the step limit 0.1 is 10% of 1.
                float diffX = ( ( targetPositionX - translateX ) * 10.0f ) / 100.0f;
                float diffY = ( ( targetPositionY - translateY ) * 10.0f ) / 100.0f;

                /*
                 * While moving to the corner, shrink the scale until it
                 * reaches 1.0
                 */
                if( mDrawingStateScale != 1.0f )
                {
                    targetScale = 1f;
                    diffScale = ( ( targetScale - mDrawingStateScale ) * 10.0f ) / 100.0f;
                    mDrawingStateScale += diffScale;

                    // Clamp to 1 because the 10% easing alone would approach 1 without reaching
                    // it.
                    if( mDrawingStateScale < 1f )
                    {
                    	mDrawingStateScale = 1f;
                    }
                }

                if( diffX <= 0.1f && diffX >= -0.1f && diffY <= 0.1f && diffY >= -0.1f )
                {
                    position.x = targetPositionX;
                    position.y = targetPositionY;
                    mDrawingState = POWERUP_DRAWING_STATE_IN_CORNER;
                }
                else
                {
                    position.x += diffX;
                    position.y += diffY;
                }
                break;
            // Keeps tracking the goal in case it moves, as later icons shift when earlier ones go
            // away.
            case POWERUP_DRAWING_STATE_IN_CORNER:
                targetPositionX = translateGoalX;
                targetPositionY = translateGoalY;
                diffX = ( ( targetPositionX - translateX ) * 10.0f ) / 100.0f;
                diffY = ( ( targetPositionY - translateY ) * 10.0f ) / 100.0f;

                if( diffX <= 0.1f && diffX >= -0.1f && diffY <= 0.1f && diffY >= -0.1f )
                {
                    position.x = targetPositionX;
                    position.y = targetPositionY;
                    mDrawingState = POWERUP_DRAWING_STATE_IN_CORNER;
                }
                else
                {
                    position.x += diffX;
                    position.y += diffY;
                }

                // Alpha follows the last second of lifetime, fading the icon out.
                if( mLifeTimeLeft <= 1.0f )
                {
                    mDrawingStateAlpha = mLifeTimeLeft;
                }

                break;
            default:
                break;
        }

        gl.glPopMatrix();

        return background.pixelsWide;
    }

    public abstract Texture2D getLineIcon();
    public abstract Texture2D getBackgroundIcon();
    public abstract int getType();
}
