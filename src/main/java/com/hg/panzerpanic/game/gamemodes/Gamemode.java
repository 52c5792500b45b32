package com.hg.panzerpanic.game.gamemodes;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.game.object.classes.Physical;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Util;
import com.hg.panzerpanicfree.R;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;

public abstract class Gamemode
{
	
	private final static int LINE_UP = 0;
	private final static int LINE_RIGHT = 1;
	private final static int LINE_DOWN = 2;
	private final static int LINE_LEFT = 3;
	
	protected final static float GAMEMODE_POPUP_FADE_IN_TIME = 2.0f;
	protected final static float GAMEMODE_PLAY_AGAIN_FADE_IN_TIME = 1.5f;
	
	protected Battlefield mBattleField;
	
	public static boolean requestBox = false;
	//request wrapper
	public Tank requestPowerup = null;
	public Army currentArmy;
	
	// Game states:
	public int mGameState;
	public Army blue;
	public Army red;
	public Army neutral;
	
	public boolean mFlagRequestCloseGame = false;
	public boolean mFlagPaused = false;
	public boolean mFlagNextTank = false;
	
	protected Texture2D mButtonPause[];
	
	protected Texture2D mEnemyIndicator[];
	/**
	 * Computed once at class load from the display density, so Main.mInstance must exist before
	 * Gamemode is first touched.
	 */
	private final static int SPR_ENEMY_INDICATOR_FWIDTH = (int)( 32 * Main.mInstance.densityScaleValue );
	private final static int SPR_ENEMY_INDICATOR_FHEIGHT = (int)( 32 * Main.mInstance.densityScaleValue );
	
	protected Texture2D[] mButtons;
	protected Texture2D mPauseText;
	protected Texture2D mPlayAgain;
	
	protected CGPoint mPausePosition = new CGPoint( 0, 0 );
	protected CGPoint mPauseTargetPosition = new CGPoint( 0, 0 );
	
	protected CGPoint mPopupPosition = new CGPoint( 0, 0 );
	protected CGPoint mPopupTargetPosition = new CGPoint( 0, 0 );
	protected CGPoint mPopupStartPosition = new CGPoint( 0, 0 );
	protected float mInterpolationTimer;
	
	protected CGPoint mPlayAgainPosition = new CGPoint( 0, 0 );
	protected CGPoint mPlayAgainTargetPosition = new CGPoint( 0, 0 );
	protected CGPoint mPlayAgainStartPosition = new CGPoint( 0, 0 );
	
	/**
	 * Static, so the selection index is shared across every Gamemode instance and survives
	 * switching modes.
	 */
	protected static int mTankSelected = 0;
	
	protected CGPoint mPopupDiffMax = new CGPoint( 0,0); 
	
	/**
	 * Scratch vectors reused by drawIndicator to avoid allocating per object per frame.
	 */
	private Vec2 v1 = new Vec2( 0, 0 );
	private Vec2 v2 = new Vec2( 0, 100 );
	
	protected DecelerateInterpolator mDecInterpolator;
	protected AccelerateInterpolator mAccInterpolator;
	
	public Gamemode()
	{
		mDecInterpolator = new DecelerateInterpolator();
		mAccInterpolator = new AccelerateInterpolator();
	}
	
	/**
	 * The active mode is held statically in GameThread and read back through getGamemode.
	 */
	public static void setSingleton( Gamemode g )
	{
		GameThread.mGamemode = g;
	}
	
	public void update( float dt )
	{
		mBattleField.update( dt );
	}
	
	public void draw( GL10 gl )
	{
		mBattleField.draw( gl );
	}
	
	protected void drawPopupBackground( GL10 gl )
	{
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
		gl.glPushMatrix();
		
		gl.glTranslatef( mPopupPosition.x, mPopupPosition.y, 0 );
		gl.glPopMatrix();
		
	}
	
	protected void drawPauseButton( GL10 gl )
	{
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// mPausePosition marks the button's right edge, which is why its width is subtracted here.
		// The blue target of mWidth puts the button flush with the right side.
		gl.glTranslatef( mPausePosition.x - mButtonPause[0].pixelsWide, mPausePosition.y, 0 );
		gl.glColor4f( 1f, 1f, 1f, 1f );
		mButtonPause[0].draw( gl );

		 // draw glow
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
        // Same glow tint as the enemy indicator. The env mode and blend func must be reset before
        // the pop, because they are not part of the matrix stack.
        gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
        float baseRed,baseGreen,baseBlue;
        // A button on the right half belongs to blue (movePauseButton slides blue's button in on
        // the right), so it glows in blue's colour.
        if ( mPausePosition.x >= RenderThread.mSingleton.mWidth >> 1)
        {
        	baseRed = blue.boomRed;
        	baseGreen = blue.boomGreen;
        	baseBlue = blue.boomBlue;
        } else
        {
        	baseRed = red.boomRed;
        	baseGreen = red.boomGreen;
        	baseBlue = red.boomBlue;
        }
        gl.glColor4f( baseRed, baseGreen, baseBlue, 0.0f );
        mButtonPause[1].draw( gl );
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glPopMatrix();
	}
	
	// draws an edge-of-screen indicator for every object in the vector that is not visible on screen
	protected void drawIndicator( GL10 gl , Vector vec , float red, float green , float blue )
	{
		int vecCount = vec.size();
		
		float halfWidth = RenderThread.mSingleton.mWidth >> 1;
		float halfHeight = RenderThread.mSingleton.mHeight >> 1;
		
		CGPoint cam = Battlefield.getBattlefield().camera;
		float dispX, dispY, t;
		int intpos; //shortes Distance / line intersection position
		//----------------------- P E R F O R M    C A L C U L A T I O N S
		
		// initialise the array of intersections
		int[] dimensions = { 4, 2 };
		float[][] intersect = (float[][]) Array.newInstance( float.class, dimensions );
		
		for( int i = 0; i < vecCount; i++ )
		{
			Physical t2 = ( Physical ) vec.elementAt( i );
			if ( !t2.indicatorVisible( cam ))
			{
				dispX = t2.position.x - ( cam.x + halfWidth );
				dispY = t2.position.y - ( cam.y + halfHeight );
				
				// if the vertical displacement is zero, use the screen edges to prevent a division by zero
				if ( dispY != 0 )
				{
					// Intersections are computed relative to the screen centre. UP and DOWN hold
					// the x where the line from the centre towards the object crosses y =
					// -halfHeight and y = +halfHeight; LEFT and RIGHT hold the y where it crosses
					// x = -halfWidth and x = +halfWidth. The fixed coordinate of each line is
					// filled in below.
					intersect[LINE_UP][0] = -halfHeight * dispX / dispY; //shift axe about the halfWidth
					intersect[LINE_DOWN][0] = halfHeight * dispX / dispY;
				} else
				{
					intersect[LINE_UP][0] = -halfWidth;
					intersect[LINE_DOWN][0] = halfWidth;
				}
				
				// if the horizontal displacement is zero, use the screen edges to prevent a division by zero
				if ( dispX != 0 )
				{
					intersect[LINE_LEFT][1] = -halfWidth * dispY / dispX; //shift axe about the halfHeight
					intersect[LINE_RIGHT][1] = halfWidth * dispY / dispX;
				} else
				{
					intersect[LINE_LEFT][1] = -halfHeight;
					intersect[LINE_RIGHT][1] = halfHeight;
				}
				
				intersect[LINE_UP][1] = -halfHeight;
				intersect[LINE_RIGHT][0] = halfWidth;
				intersect[LINE_DOWN][1] = halfHeight;
				intersect[LINE_LEFT][0] = -halfWidth;
				
				float shortestLength = Float.MAX_VALUE;
				intpos = -1;
				
				// Pick the edge crossing nearest to the object that also lies on the screen
				// border. Example: halfWidth 400, halfHeight 240, disp (800, 240). UP and DOWN
				// give x = ∓800, which is outside the screen, so both are rejected. LEFT gives
				// (-400, -120) and RIGHT gives (400, 120). RIGHT is nearer at 400² + 120², so
				// intpos = RIGHT.
				for( int j = 0; j < 4; j++ )
				{
					float div_x = intersect[j][0] - dispX; //difference between the respective position of intersection x-position and tank x-position
					float div_y = intersect[j][1] - dispY; //difference between the respective position of intersection y-position and tank y-position
					
					t = (div_x * div_x) + (div_y * div_y); // = squared length
					// The <= lets a later edge win a tie, so a corner hit resolves to the higher
					// index.
					if ( t <= shortestLength )
					{
						if ( intersect[j][0] >= -halfWidth && intersect[j][0] <= halfWidth && intersect[j][1] >= -halfHeight
								&& intersect[j][1] <= halfHeight )
						{
							//smaller -> set new shortest
							shortestLength = t;
							intpos = j;
						}
					}
					
				}
				
				// Shift from centre-relative coordinates to screen pixels. In the example, RIGHT
				// becomes (800, 360), and the clamps below pull x back to mWidth -
				// SPR_ENEMY_INDICATOR_FWIDTH.
				intersect[intpos][0] += halfWidth;
				intersect[intpos][1] += halfHeight;
				
				// now compare the calculated positions of the nearest corner to the corners of our screen and limit the axe
				if ( intersect[intpos][0] < 0 )
				{
					intersect[intpos][0] = 0;
				}
				if ( intersect[intpos][0] > RenderThread.mSingleton.mWidth - SPR_ENEMY_INDICATOR_FWIDTH )
				{
					intersect[intpos][0] = RenderThread.mSingleton.mWidth - SPR_ENEMY_INDICATOR_FWIDTH;
				}
				// The top limit is half a sprite while the bottom limit is a full sprite, so the
				// bottom clamp leaves room for the half-sprite offset added at the translate
				// below.
				if ( intersect[intpos][1] < SPR_ENEMY_INDICATOR_FHEIGHT >> 1 )
				{
					intersect[intpos][1] = SPR_ENEMY_INDICATOR_FHEIGHT >> 1;
				}
				if ( intersect[intpos][1] > RenderThread.mSingleton.mHeight - SPR_ENEMY_INDICATOR_FHEIGHT )
				{
					intersect[intpos][1] = RenderThread.mSingleton.mHeight - SPR_ENEMY_INDICATOR_FHEIGHT;
				}
				
				if ( intpos == LINE_LEFT || intpos == LINE_RIGHT ) // if the shortest path is on left end or right end of the screen ..
				{
					if ( intersect[intpos][0] < RenderThread.mSingleton.mWidth >> 1 ) // if the position is on the left of the screen
					{
						intersect[intpos][0] += SPR_ENEMY_INDICATOR_FWIDTH >> 1; // correct the indicator's position so it will always appear on the inside of the screen
					} else
					{
						intersect[intpos][0] -= SPR_ENEMY_INDICATOR_FWIDTH >> 1; // correct the indicator's position so it will always appear on the inside of the screen
					}
				}
				if ( intpos == LINE_UP || intpos == LINE_DOWN ) // if the shortest path is on top end or bottom end of the screen ..
				{
					if ( intersect[intpos][1] > RenderThread.mSingleton.mHeight >> 1 ) // if the position is on the lower half of the screen
					{
						intersect[intpos][1] -= SPR_ENEMY_INDICATOR_FHEIGHT >> 1; // correct the indicator's position so it will always appear on the inside of the screen
					} else
					{
						// keep the indicator clear of the ad banner
						intersect[intpos][1] += Main.mInstance.getResources().getDimension( R.dimen.AD_BANNER_HEIGHT );
					}
				}
				
				v1.x = dispX;
				v1.y = dispY;
				
				// The angle is measured against v2, which is fixed at (0, 100), so the sprite
				// artwork is expected to point along +y when unrotated.
				float angle = Util.getVecAngle( v1, v2 );
				gl.glMatrixMode( GL10.GL_MODELVIEW );
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glTranslatef( intersect[intpos][0] + ( SPR_ENEMY_INDICATOR_FWIDTH >> 1 ), intersect[intpos][1]
						+ ( SPR_ENEMY_INDICATOR_FHEIGHT >> 1 ), 0 );
				gl.glRotatef( angle, 0.0f, 0.0f, 1.0f ); // rotate the indicator towards the object
				gl.glColor4f( 1f, 1f, 1f, 1f );
				mEnemyIndicator[0].draw( gl );
				 // draw glow
		        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
		        gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
			    gl.glColor4f(red, green, blue, 0.0f);
				mEnemyIndicator[1].draw( gl );
				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glPopMatrix();
			}
		}
	}
	
	// this method will update the position of the popup, moving it towards its target position
	protected boolean updatePopupPosition( float dt, boolean reverse )
	{
		// Clamping the timer keeps the interpolator input in [0, 1], so the popup stops exactly on
		// its target and never overshoots. Example: the timer is at 1.9 and dt is 0.3, so it is
		// capped at 2.0 and the ratio is 1.
		mInterpolationTimer = Math.min( mInterpolationTimer + dt, GAMEMODE_POPUP_FADE_IN_TIME );
		float interpolatorVal;
		// Sliding out accelerates away and sliding in decelerates onto the target.
		if ( reverse )
			interpolatorVal = mAccInterpolator.getInterpolation( mInterpolationTimer / GAMEMODE_POPUP_FADE_IN_TIME );
		else
			interpolatorVal = mDecInterpolator.getInterpolation( mInterpolationTimer / GAMEMODE_POPUP_FADE_IN_TIME );
		
		mPopupPosition.x = mPopupStartPosition.x + ( mPopupTargetPosition.x - mPopupStartPosition.x ) * interpolatorVal;
		mPopupPosition.y = mPopupStartPosition.y + ( mPopupTargetPosition.y - mPopupStartPosition.y ) * interpolatorVal;
		
		if ( mInterpolationTimer >= GAMEMODE_POPUP_FADE_IN_TIME )
			return true;
		else
			return false;
	}
	
	// this method initializes the popup to slide in from the bottom to the center, or out from the center to the top
	protected void initPopupPosition( boolean flagStartup )
	{
		// mInterpolationTimer is shared with the play-again animation, so the popup and play-again
		// slides must not run at the same time.
		mInterpolationTimer = 0;
		
		if ( flagStartup )
		{
			// Start and current position are set together so the first drawn frame matches the
			// interpolation origin.
			mPopupPosition.x = mPopupStartPosition.x = RenderThread.mSingleton.mWidth / 2.0f;
			
			mPopupPosition.y = mPopupStartPosition.y = RenderThread.mSingleton.mHeight;
			mPopupTargetPosition.x = mPopupPosition.x;
			mPopupTargetPosition.y = RenderThread.mSingleton.mHeight / 2.0f;
		} else
		{
			mPopupPosition.x = mPopupStartPosition.x = RenderThread.mSingleton.mWidth / 2.0f;
			mPopupPosition.y = mPopupStartPosition.y = RenderThread.mSingleton.mHeight / 2.0f;
			mPopupTargetPosition.x = mPopupPosition.x;
			mPopupTargetPosition.y = 0;
		}
		
	}
	
	// this method sets the start and target position of the pause button, sliding it in at the top left or top right corner depending on the current army, or out of the screen
	protected void movePauseButton( boolean flagGoingAway )
	{
		if ( flagGoingAway )
		{
			if ( mPausePosition.x >= RenderThread.mSingleton.mWidth >> 1 )
			{
				// Leave through the same side the button is on: right buttons exit past the right
				// edge and left buttons past the left, both above the top.
				mPauseTargetPosition.x = RenderThread.mSingleton.mWidth + 10 + mButtonPause[0].pixelsWide;
				mPauseTargetPosition.y = -mButtonPause[0].pixelsHigh;
			} else
			{
				mPauseTargetPosition.x = -10;
				mPauseTargetPosition.y = -mButtonPause[0].pixelsHigh;
			}
		} else
		{
			if ( currentArmy == blue )
			{
				// move from right to left
				mPausePosition.x = RenderThread.mSingleton.mWidth + 10 + mButtonPause[0].pixelsWide;
				mPausePosition.y = -mButtonPause[0].pixelsHigh;
				mPauseTargetPosition.x = RenderThread.mSingleton.mWidth;
				mPauseTargetPosition.y = 10;
			} else
			//move from left to right
			{
				mPausePosition.x = -10;
				mPausePosition.y = -mButtonPause[0].pixelsHigh;
				mPauseTargetPosition.x = mButtonPause[0].pixelsWide;
				mPauseTargetPosition.y = 10;
				
			}
		}
	}
	
	//this method will update the pause button position
	protected boolean updatePauseButton()
	{
		boolean returnVal = false;
		
		float xdiff = mPauseTargetPosition.x - mPausePosition.x;
		float ydiff = mPauseTargetPosition.y - mPausePosition.y;
		
		// Snap once within 1 pixel on both axes. Otherwise the 10% step below would approach the
		// target forever and never report completion.
		if ( xdiff <= 1 && xdiff >= -1 && ydiff <= 1 && ydiff >= -1 )
		{
			returnVal = true;
			mPausePosition.x = mPauseTargetPosition.x;
			mPausePosition.y = mPauseTargetPosition.y;
		} else
		{
			// The button covers a tenth of the remaining distance per call, independent of dt, so
			// its speed follows the frame rate.
			mPausePosition.x += xdiff * 0.1f;
			mPausePosition.y += ydiff * 0.1f;
		}
		
		return returnVal;
	}
	
	//this method will init the position for the "play again" box correctly for slide in
	protected void movePlayAgainDisplay()
	{
		mInterpolationTimer = 0;
		
		mPlayAgainPosition.x = mPlayAgainStartPosition.x = RenderThread.mSingleton.mWidth / 2.0f;
		// Starts fully above the screen, offset by the taller of the text and the button, so
		// neither is visible at the start.
		mPlayAgainPosition.y = mPlayAgainStartPosition.y = ( 0 - Math.max( mPlayAgain.pixelsHigh, mButtons[0].pixelsHigh ) );
		mPlayAgainTargetPosition.x = mPlayAgainPosition.x;
		mPlayAgainTargetPosition.y = 10;
	}
	
	//this method will update the "play again" box position
	protected boolean updatePlayAgainDisplay( float dt )
	{
		// Same clamping as the popup, but uses its own 1.5 s duration on the shared timer.
		mInterpolationTimer = Math.min( mInterpolationTimer + dt, GAMEMODE_PLAY_AGAIN_FADE_IN_TIME );
		float interpolatorVal = mDecInterpolator.getInterpolation( mInterpolationTimer / GAMEMODE_PLAY_AGAIN_FADE_IN_TIME );
		
		mPlayAgainPosition.x = mPlayAgainStartPosition.x + ( mPlayAgainTargetPosition.x - mPlayAgainStartPosition.x )
				* interpolatorVal;
		mPlayAgainPosition.y = mPlayAgainStartPosition.y + ( mPlayAgainTargetPosition.y - mPlayAgainStartPosition.y )
				* interpolatorVal;
		
		if ( mInterpolationTimer >= GAMEMODE_PLAY_AGAIN_FADE_IN_TIME )
			return true;
		else
			return false;
	}
	
	public void enterState( int newState )
	{
		// Subclasses override leaveState to tear down the state being left.
		leaveState( mGameState );
		
	}
	
	protected void leaveState( int state )
	{
	}
	
	public static Gamemode getGamemode()
	{
		return GameThread.mGamemode;
	}
	
	public abstract boolean isIngame();
	
	public abstract void onCloseGame();
	
	protected abstract void onInitGamemode();
	
	// -------------------
	// tank selection
	// -------------------
	
	protected void selectNextTank()
	{
		// The index wraps to 0 after the last tank. The modulo check also catches an index left
		// out of range when the tank list has shrunk.
		mTankSelected++;
		if ( mTankSelected >= currentArmy.tanks.size() )
		{
			mTankSelected = 0;
		}
		
		// cameraGoal is the top-left corner of the view, so half the screen is subtracted to
		// centre the tank.
		Battlefield.getBattlefield().cameraGoal.x = currentArmy.tanks.elementAt( mTankSelected ).position.x
				- ( RenderThread.mSingleton.mWidth / 2.0f );
		Battlefield.getBattlefield().cameraGoal.y = currentArmy.tanks.elementAt( mTankSelected ).position.y
				- ( RenderThread.mSingleton.mHeight / 2.0f );
		// Keep the view inside the battlefield, which is centred on the origin. Example: field
		// width 2000 and screen 800 give x in [-1000, 200]. The result is rounded to whole pixels.
		Battlefield.getBattlefield().cameraGoal.x = Math.round( Math.max(
				-Battlefield.getBattlefield().size.width / 2.0f,
				Math.min( Battlefield.getBattlefield().cameraGoal.x, Battlefield.getBattlefield().size.width / 2.0f
						- RenderThread.mSingleton.mWidth ) ) );
		Battlefield.getBattlefield().cameraGoal.y = Math.round( Math.max( -Battlefield
				.getBattlefield().size.height / 2.0f, Math.min( Battlefield.getBattlefield().cameraGoal.y, Battlefield
				.getBattlefield().size.height / 2.0f - RenderThread.mSingleton.mHeight ) ) );
	}
	
	// -------------------
	// touch handling
	// -------------------
	public void touchesBegan( float x, float y )
	{
		mBattleField.touchesBegan( x, y );
	}
	
	public void touchesMoved( float diffx, float diffy, float newx, float newy )
	{
		mBattleField.touchesMoved( diffx, diffy, newx, newy );
	}
	
	public void touchesEnded( float x, float y )
	{
		mBattleField.touchesEnded( x, y );
	}
	
	public void onTankDestroyed(Tank t)
	{
		
	}
	
	public void onTankSpawned(Tank t)
	{
		
	}
	
	public void checkTankFocus( Tank destroyedTank )
	{
		int tankID = -1;
		float distance = Float.MAX_VALUE;
		float d;
		
		// Searches only the current army's tanks and skips the destroyed one, since it can still
		// be in the list when this is called.
		Vector<Tank> tanks = currentArmy.tanks;
		Tank t;	
		int tankCount = tanks.size();
		CGPoint camera = Battlefield.getBattlefield().camera;
		
		for ( int i = 0; i < tankCount; i++ )
		{
			t = tanks.elementAt( i );
			if ( t != destroyedTank )
			{			
				// Distance is taken from the camera's top-left corner, not from the view centre.
				d = new Vec2( Math.abs( t.position.x - camera.x ), Math.abs( t.position.y - camera.y ) ).length();
				if ( d < distance )
				{
					distance = d;
					tankID = i;
				}
			}
		}
		// If no other tank remains, the camera goal is left unchanged.
		if ( tankID >= 0 )
		{
			// Same centring and clamping as selectNextTank.
			Battlefield.getBattlefield().cameraGoal.x = currentArmy.tanks.elementAt( tankID ).position.x
					- ( RenderThread.mSingleton.mWidth / 2.0f );
			Battlefield.getBattlefield().cameraGoal.y = currentArmy.tanks.elementAt( tankID ).position.y
					- ( RenderThread.mSingleton.mHeight / 2.0f );
			Battlefield.getBattlefield().cameraGoal.x = Math.round( Math.max(
					-Battlefield.getBattlefield().size.width / 2.0f,
					Math.min( Battlefield.getBattlefield().cameraGoal.x,
							Battlefield.getBattlefield().size.width / 2.0f - RenderThread.mSingleton.mWidth ) ) );
			Battlefield.getBattlefield().cameraGoal.y = Math.round( Math.max(
					-Battlefield.getBattlefield().size.height / 2.0f,
					Math.min( Battlefield.getBattlefield().cameraGoal.y,
							Battlefield.getBattlefield().size.height / 2.0f - RenderThread.mSingleton.mHeight ) ) );
		}
	}
	
	public void loadTextures( GL10 gl )
	{
	}
	
}
