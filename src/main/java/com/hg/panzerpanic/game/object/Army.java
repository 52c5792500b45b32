/*
 * Keeps one side's state for a match: its three packed colours, the ink level and the tanks it
 * owns, plus a HUD that slides on and off the screen edge. Moving and firing lower `fuelGoal`. An
 * idle `update` eases the drawn `fuel` toward that goal, and the cartridge quad is sized from
 * `fuel`. `createTanks` must run before `drawHud` shows anything, since it sets `mPlayer`; while
 * it is still 0 (`sArcade`) no HUD is drawn. `initTextures` must run before the first cartridge
 * draw, because the shared texture-coordinate buffer is built from `cartridgeContents` on first
 * use.
 */
package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.Main;
import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.gamemodes.Gamemode;
import com.hg.panzerpanic.game.powerups.Powerup;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;

public class Army
{	
	// The constant motion state for the ArmyState-StateMachine 
	public static final int mIdle = 0;
	public static final int mMove = 1;
	public static final int mFire = 2;
	
	// The constant gamemode for the GamemodeState-StateMachine
	public static final int gArcade = 0;
	public static final int gVersus = 1;
	
	// The constant start type for the StartState-StateMachine
	public static final int sArcade = 0;
	public static final int sOne = 1;
	public static final int sTwo = 2;
	
	/**
	 * Pixel sizes scaled by screen density; the filled height of the contents quad is
	 * `CARTRIDGE_SPACE + CARTRIDGE_INNER * fuel`.
	 */
	public static final float CARTRIDGE_SPACE		= 3.f * Main.mInstance.densityScaleValue;
	public static final float CARTRIDGE_INNER		= 64.f * Main.mInstance.densityScaleValue;
	public static final float CARTRIDGE_FULL		= 128.f * Main.mInstance.densityScaleValue;
	public static final float CARTRIDGE_WIDTH		= 22.f * Main.mInstance.densityScaleValue;
	public static final float FUEL_TANK_EMPTY 		= 0.01f;
	
	/**
	 * With both ratios at zero the `MIN` term always wins in `update`, so costs are flat: 0.15 ink
	 * per second of movement and 0.5 per shot, which means two shots from full empty the goal.
	 */
	public static final float MOVE_COST_RATIO 		= 0.00f;
	public static final float MOVE_COST_MIN 		= 0.15f;
	public static final float FIRE_COST_RATIO 		= 0.00f;
	public static final float FIRE_COST_MIN 		= 0.5f;
	
	/**
	 * Smoothing weight: each idle update keeps 90% of `fuel` and takes 10% from `fuelGoal`.
	 */
	public static final float FUEL_FILTER 			= 0.9f;
	
	private static Texture2D cartridgeShadow;
	private static Texture2D cartridge;
	private static Texture2D cartridgeContents;
	
	/**
	 * Static and built once, so every army shares the texture coordinates of the same contents
	 * texture.
	 */
	private static FloatBuffer textureBuffer;
	
	public float fuel;
	public float fuelGoal;
	/**
	 * Fuel value the vertex buffer was last built for, compared in `drawInkCartridgeContents` to
	 * decide whether to refill it.
	 */
	private float mFuelInVertexBuffer;
	
	public float tankRed, tankGreen, tankBlue;
	public float ammoRed, ammoGreen, ammoBlue;
	public float boomRed, boomGreen, boomBlue;
	public Vector<Tank> tanks = new Vector<Tank>( 8 );
	public int mPlayer;
	private FloatBuffer vertexBuffer;
	private CGPoint mHUDPosition = new CGPoint( 0.0f, 0.0f );
	private CGPoint mHUDTargetPosition = new CGPoint( 0.0f, 0.0f );
	private Vector<Powerup> mPassivePowerups = new Vector<Powerup>( 3 );
	
	public static void initTextures(GL10 gl)
	{
		cartridgeShadow = TextureManager.getTexture("tintenpatrone_s.pvr");
		cartridge = TextureManager.getTexture("tintenpatrone_1.pvr");
		cartridgeContents = TextureManager.getTexture("tintenpatrone_2.pvr");
	}
	
	public static Army initWithInkAndAmmoAndBoom( int ink, int ammo, int boom )
	{
		Army a = new Army();
		a._initWithInkAndAmmoAndBoom( ink, ammo, boom );
		return a;
	}
	private void _initWithInkAndAmmoAndBoom( int ink, int ammo, int boom )
	{
		// Colours arrive packed as 0xRRGGBB; for example 0xFF8000 gives red 1.0, green 128/255 ≈
		// 0.502 and blue 0.
		this.tankRed = ((ink >> 16) & 0xFF) / 255.f;
		this.tankGreen = ((ink >> 8) & 0xFF) / 255.f;
		this.tankBlue = ((ink >> 0) & 0xFF) / 255.f;
		
		this.ammoRed = ((ammo >> 16) & 0xFF) / 255.f;
		this.ammoGreen = ((ammo >> 8) & 0xFF) / 255.f;
		this.ammoBlue = ((ammo >> 0) & 0xFF) / 255.f;
		
		this.boomRed = ((boom >> 16) & 0xFF) / 255.f;
		this.boomGreen = ((boom >> 8) & 0xFF) / 255.f;
		this.boomBlue = ((boom >> 0) & 0xFF) / 255.f;
		
		fuel = fuelGoal = 1.0f;
	}

	/**
	 * The shadow translation is popped, but the (2, 4) translation stays in force for the contents
	 * quad, so callers such as `drawHud` must bound this with their own push and pop. The
	 * cartridge uses `GL_ADD` tinted with the ammo colour, then the contents use `GL_MODULATE`
	 * with the boom colour.
	 */
	public synchronized void drawInkCartridgeContents( GL10 gl )
	{
		// Draw shadow
		gl.glPushMatrix();
		{
			gl.glTranslatef( 6, 0, 0 );
			cartridgeShadow.draw( gl );
		}
		gl.glPopMatrix();
	    
	    // Draw stencil
	    gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD );
	    gl.glColor4f( ammoRed, ammoGreen, ammoBlue, 1 );
		gl.glTranslatef( 2, 4, 0 );
	    cartridge.draw( gl );
	    
	    // Draw contents
	    gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
	    gl.glColor4f( boomRed, boomGreen, boomBlue, 1 );
	    
	    if ( textureBuffer == null )
	    {
	    	float[] textureCoordinates = {
					cartridgeContents.maxS,	cartridgeContents.maxT,
							0,				cartridgeContents.maxT,
					cartridgeContents.maxS, 0,
							0, 				0
			};
			
			// a float is 4 bytes, therefore we multiply the number if vertices with 4.
			ByteBuffer vbb = ByteBuffer.allocateDirect( textureCoordinates.length * 4 );
			vbb.order( ByteOrder.nativeOrder() );
			textureBuffer = vbb.asFloatBuffer();
			textureBuffer.put( textureCoordinates );
			((Buffer) textureBuffer).position( 0 );
	    }
		
		// The quad's top edge follows `fuel`; at fuel 0.5 it sits at `CARTRIDGE_SPACE +
		// CARTRIDGE_INNER / 2`. The buffer is allocated once and refilled in place afterwards.
		if ( mFuelInVertexBuffer != fuel || vertexBuffer == null )
		{
	    	float cartridgeWidth = cartridgeContents.pixelsWide * cartridgeContents.maxS;
	    	float[] vertices = {
					cartridgeWidth, CARTRIDGE_SPACE,
							   0, CARTRIDGE_SPACE,
					cartridgeWidth, (CARTRIDGE_SPACE + CARTRIDGE_INNER * fuel),
							   0, (CARTRIDGE_SPACE + CARTRIDGE_INNER * fuel)
			};
		
			// a float is 4 bytes, therefore we multiply the number if vertices with 4.
			if ( vertexBuffer == null )
			{
				ByteBuffer vbb = ByteBuffer.allocateDirect( vertices.length * 4 );
				vbb.order( ByteOrder.nativeOrder() );
				vertexBuffer = vbb.asFloatBuffer();
			}
			vertexBuffer.put( vertices );
			((Buffer) vertexBuffer).position( 0 );
		}
		
		gl.glBindTexture( GL10.GL_TEXTURE_2D, cartridgeContents.name );
		// Four vertices drawn as a triangle strip form the rectangle; the vertex order must match
		// the order of the texture coordinates above.
		gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, vertexBuffer );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, textureBuffer );
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
	}
	
	public void drawHud( GL10 gl )
	{
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		gl.glPushMatrix();
		{
			// Loading the identity places the HUD in screen space, independent of any camera
			// transform already on the stack.
			gl.glLoadIdentity();
			gl.glColor4f( 1, 1, 1, 1 );
			
			gl.glTranslatef( mHUDPosition.x, mHUDPosition.y, 0 );

			switch ( mPlayer )
			{
			case sTwo:
				drawInkCartridgeContents( gl );
				drawPowerups( gl );
				break;
			case sOne:
				// In arcade mode player one has no ink cartridge
				if ( !GameThread.mSingleton.startArcade )
				{
					drawInkCartridgeContents( gl );
				}
				drawPowerups( gl );
				break;
			// Covers `sArcade` (0), which is also the default before `createTanks` assigns a
			// player, so nothing is drawn.
			default:
				break;
			}
		}
		gl.glPopMatrix();
	}
	
	/**
	 * `mMove` and `mFire` only lower `fuelGoal`; any other type, such as `mIdle`, runs the
	 * smoothing step. For example, fuel 1.0 with goal 0.5 becomes 0.95 after one idle call. Values
	 * under `FUEL_TANK_EMPTY` snap to 0 so the level does not approach zero forever.
	 */
	public void update( float dt, int type )
	{
		switch ( type )
		{
		case mMove:
			fuelGoal = Math.max( 0, fuelGoal - Math.max( fuelGoal * dt * MOVE_COST_RATIO, MOVE_COST_MIN * dt ));
			break;
		case mFire:
			fuelGoal = Math.max( 0, fuelGoal - Math.max( fuelGoal * FIRE_COST_RATIO, FIRE_COST_MIN ));
			break;
		default:
			fuel = fuel * FUEL_FILTER + fuelGoal *( 1.0f - FUEL_FILTER );
			if ( fuel < FUEL_TANK_EMPTY )
			{
				fuel = 0.f;
			}
			break;
		}
	}

	public void update(float dt)
	{
		// Walking from the end means a removal of the current powerup during `onUpdate` does not
		// shift the elements still to be visited.
		for(int i = mPassivePowerups.size(); --i >= 0;)
		{
			Powerup p = mPassivePowerups.elementAt(i);
			p.onUpdate(dt);
		}
	}
	
	public void deleteTanks()
	{
		// `i` is never advanced, so the loop ends only once the vector has become empty through
		// the `delete` calls.
		for ( int i = 0; i < tanks.size(); )
		{
			tanks.elementAt( i ).delete();
		}
	}
	
	/**
	 * Replaces this army's tanks with three new ones and records `player` for HUD layout. Player
	 * `sOne` is mirrored to negative x and gets IDs 0–2; any other player gets IDs 3–5. Each tank
	 * is added both to this army and to the battlefield, and the gamemode is told about it. Ending
	 * with `fillInk` raises only the goal, so the gauge refills gradually through the idle
	 * updates.
	 */
	public void createTanks( int player, Battlefield battlefield )
	{
		this.mPlayer = player;
		
		int direction = 1;
		int tankID = 3;
		
		if ( player == sOne )
		{
			// Flippside, tanks mirrored on the x axis
			direction = -1;
			tankID = 0;
		}
		
		Tank tank;
		
		deleteTanks();
		
		tank = Tank.initWithArmyAndBattlefield( this, battlefield );
		tanks.addElement( tank );
		battlefield.tanks.addElement( tank );
		tank.setPosition( new CGPoint( direction * 200 * Main.mInstance.densityScaleValue, -30.0f * Main.mInstance.densityScaleValue ));
		tank.aim = new Vec2( -1.f, 0.f );
		if ( player == sOne )
		{
			tank.setAngle( 225.f );
		}
		else
		{
			tank.setAngle( 135 );
		}
		tank.aiStrategy = Tank.sNone;
		tank.setID( tankID++ );
		GameThread.mGamemode.onTankSpawned( tank );
		
		tank = Tank.initWithArmyAndBattlefield( this, battlefield );
		tanks.addElement( tank );
		battlefield.tanks.addElement( tank );
		tank.setPosition( new CGPoint( direction * 200 * Main.mInstance.densityScaleValue, Main.mInstance.densityScaleValue * 90.0f ));
		tank.aim = new Vec2( -1.f, 0.f );
		if ( player == sOne )
		{
			tank.setAngle( 315 );
		}
		else
		{
			tank.setAngle( 45 );
		}
		tank.aiStrategy = Tank.sNone;
		tank.setID( tankID++ );
		GameThread.mGamemode.onTankSpawned( tank );
		
		tank = Tank.initWithArmyAndBattlefield( this, battlefield );
		tanks.addElement( tank );
		battlefield.tanks.addElement( tank );
		tank.setPosition( new CGPoint( direction * 180 * Main.mInstance.densityScaleValue, 30.0f * Main.mInstance.densityScaleValue ));
		tank.aim = new Vec2( -1.f, 0.f );
		if ( player == sOne )
		{
			tank.setAngle( 270 );
		}
		else
		{
			tank.setAngle( 90 );
		}
		tank.aiStrategy = Tank.sNone;
		tank.setID( tankID++ );
		GameThread.mGamemode.onTankSpawned( tank );
		
		fillInk();
	}
	
	/**
	 * Only powerups whose type is 1 are kept for per-frame updates and HUD icons; other types are
	 * ignored here.
	 */
	public void addPowerup(Powerup p)
	{
		if(p.getType() == 1)
		{
			mPassivePowerups.addElement(p);
		}
	}
	
	public void removePowerup(Powerup p)
	{
		if(p.getType() == 1)
		{
			mPassivePowerups.removeElement(p);
		}
	}
	
	/**
	 * Each `onDraw` returns how far to advance, so the icons line up one after another. For the
	 * red army the offsets are negated so the row grows leftward from the HUD origin. The start
	 * gap is 20, or 10 in arcade, where player one has no cartridge.
	 */
	public void drawPowerups(GL10 gl)
	{
		float offsetX = 20;
		if(GameThread.mSingleton.startArcade)
			offsetX = 10;
		
		for(int i = 0; i < mPassivePowerups.size(); ++i)
		{
			int mod = 1;
			if(this == Gamemode.getGamemode().red)
			{
				mod *= -1;
			}
			offsetX += mPassivePowerups.elementAt( i ).onDraw(gl, offsetX * mod + mHUDPosition.x, mHUDPosition.y);
		}
	}

	public void createTank( CGPoint gridPoint )
	{
		Tank t = Tank.initWithArmyAndBattlefield( this, Battlefield.getBattlefield() );
		tanks.addElement( t );
		Battlefield.getBattlefield().tanks.addElement( t );

		// Subtracts half the tank size so the tank is centred on the grid point.
		t.setPosition( new CGPoint( gridPoint.x - t.getWidth() / 2.f, gridPoint.y - t.getHeight() / 2.f ));
		// `nextInt()` can be negative, so the angle ranges from -359 to 359.
		t.setAngle( GameThread.mRandom.nextInt() % 360 );
		if ( this.mPlayer == sOne )
		{
			t.aim = new Vec2( 1.f, 0.f );
		}
		else
		{
			t.aim = new Vec2( -1.f, 0.f );
		}
		
		t.aiStrategy = Tank.sNone;
		t.setID( 7 );
		GameThread.mGamemode.onTankSpawned( t );
	}
	
	public void fillInk()
	{
		fuelGoal = 1.0f;
	}
	
	/**
	 * Hides the HUD instantly by moving it past the left edge; y is left unchanged.
	 */
	public void dontShowHUDPosition()
	{
		mHUDPosition.x = -CARTRIDGE_INNER;
	}
	
	/**
	 * Only sets targets, except when appearing, where the start point is also placed off-screen. A
	 * HUD at or right of the screen middle exits to the right, otherwise to the left. On
	 * appearing, player `sOne` slides in from the left to (0, 0), and the other player slides in
	 * from the right to `width - CARTRIDGE_WIDTH`.
	 */
	public void moveHUDPosition( boolean disappear )
	{
		if ( disappear )
		{
			// FIXME: stupid assumption here
			if ( mHUDPosition.x >= ( RenderThread.mSingleton.mWidth >> 1 ))
			{
				mHUDTargetPosition.x = RenderThread.mSingleton.mWidth + CARTRIDGE_INNER;
				mHUDTargetPosition.y = - CARTRIDGE_INNER;
			}
			else
			{
				mHUDTargetPosition.x = -CARTRIDGE_INNER;
				mHUDTargetPosition.y = - CARTRIDGE_INNER;
			}
		}
		else
		{
			if ( mPlayer == sOne )
			{
				mHUDPosition.x = -CARTRIDGE_INNER;
				mHUDPosition.y = - CARTRIDGE_INNER;
				mHUDTargetPosition.x = 0;
				mHUDTargetPosition.y = 0;
			}
			else
			{
				mHUDPosition.x = RenderThread.mSingleton.mWidth + CARTRIDGE_INNER;
				mHUDPosition.y = - CARTRIDGE_INNER;
				mHUDTargetPosition.x = RenderThread.mSingleton.mWidth - CARTRIDGE_WIDTH;
				mHUDTargetPosition.y = 0;
			}
		}
	}
	
	/**
	 * Each call closes 10% of the remaining gap, so a move from -64 to 0 goes -57.6, -51.84 and so
	 * on. Once both axes are within 1 pixel it snaps to the target and returns true.
	 */
	public boolean updateHUDPosition()
	{
		float tdx = mHUDTargetPosition.x - mHUDPosition.x;
		float tdy = mHUDTargetPosition.y - mHUDPosition.y;
		boolean withinTolerance = true;
		
		if ( tdx > 1.0f || tdx < -1.0f || tdy > 1.0f || tdy < -1.0f )
		{
			mHUDPosition.x += tdx * 0.1f;
			mHUDPosition.y += tdy * 0.1f;
			withinTolerance = false;
		}
		else
		{
			mHUDPosition.x = mHUDTargetPosition.x;
			mHUDPosition.y = mHUDTargetPosition.y;
		}
		
		return withinTolerance;
	}
}
