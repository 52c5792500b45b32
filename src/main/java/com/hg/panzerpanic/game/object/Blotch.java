/*
 * Paints scorch marks in an army's boom colour. Each of the three factories picks a random texture
 * from its set (round, oblique or large) and gives it a random angle and a scale of 1.00–1.09 with
 * optional mirroring. Drawing uses multiplicative blending set up by `configRenderPipeline` and
 * undone by `revertRenderPipeline`, so those calls must bracket a batch of `draw` calls. Over time
 * a blotch brightens from darker than its colour to its colour, then fades toward white, which
 * leaves the ground unchanged. `isDry` reports when that fade has run out.
 */
package com.hg.panzerpanic.game.object;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.object.classes.Anchored;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.Util;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Blotch extends Anchored
{
	public static final int BLOTCH_SCALE_VARIANCE_PERCENT = 20;
	
	/**
	 * During the first `BLEACH_DURATION` seconds this offset is added to each colour channel, so a
	 * new blotch starts 0.2 darker than the army colour.
	 */
	public static final float BLEACHING_START = -0.2f;
	public static final float BLEACHING_END = 0.f;
	public static final float BLEACH_DURATION = 3.f;
	
	/**
	 * Scale factor ramped over `SPREAD_DURATION` so a blotch grows in quickly.
	 */
	public static final float SPREADING_START = 0.35f;
	public static final float SPREADING_END = 1.f;
	public static final float SPREAD_DURATION = 0.1f;
	
	public static final float FADE_START = 1.f;
	public static final float FADE_END = 0.f;
	public static final float FADE_DURATION = 10.f;
	
	public static Texture2D[] rounds;
	public static Texture2D[] obliques;
	public static Texture2D[] larges;

	Army army;
	public Texture2D tex;
	public int itex;
	public int texType;
	public float timestamp;
	public float r, g, b;
	
	public static void initTextures( GL10 gl )
	{
		rounds = TextureManager.getTextures("krater_%d.pvr", 1, 20);
		obliques = TextureManager.getTextures("muendungsfeuer_%d.pvr", 1, 9);
		larges = TextureManager.getTextures("riesenkrater_%d.pvr", 1, 5);
	}
	
	public static void configRenderPipeline( GL10 gl )
	{
		gl.glEnable( GL10.GL_BLEND );
		// Destination × source colour with no additive term: a white texel leaves the ground as it
		// is, and darker texels darken it.
		gl.glBlendFunc( GL10.GL_DST_COLOR, GL10.GL_ZERO );
		
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
	    
		gl.glMatrixMode( GL10.GL_MODELVIEW );
		
		gl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD );
	}
	
	public static void revertRenderPipeline( GL10 gl )
	{
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
		
		gl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
	}
	
	private Blotch() 
	{
	}
	
	public static Blotch initWithVectorAndArmy( CGPoint vector, Army anArmy )
	{
		Blotch b = new Blotch();
		b._initWithVectorAndArmy( vector, anArmy );
		return b;
	}

	public static Blotch initWithArmy( Army anArmy )
	{
		Blotch b = new Blotch();
		b._initWithArmy( anArmy );
		return b;
	}

	public static Blotch initHugeWithArmy( Army anArmy )
	{
		Blotch b = new Blotch();
		b._initHugeWithArmy( anArmy );
		return b;
	}

	private void _initWithVectorAndArmy( CGPoint vector, Army anArmy )
	{
		Random rnd = GameThread.mRandom;

		timestamp = Battlefield.now();
		texType = 1;
		itex = rnd.nextInt( obliques.length );
		setSize( obliques[itex].pixelsWide, obliques[itex].pixelsHigh );
		anchor = BOTTOM | HCENTER;

		// Converts the vector to degrees and turns by -90 so the texture's vertical axis lies
		// along it. For example, vector (1, 0) gives an angle of -90. The bottom-centre anchor
		// starts the flash at the origin.
		angle = (float)(( Math.atan2( vector.y, vector.x ) * 180 / Math.PI ) - 90.f);

		// Only the width may be mirrored, the height keeps its direction along the vector
		float scaleW = 1 + rnd.nextInt( 10 ) / 100.f;
		scaleW *= rnd.nextInt(2) == 1 ? 1 : -1;
		float scaleH = 1 + rnd.nextInt( 10 ) / 100.f;
		setScale( scaleW, scaleH );
		
		army = anArmy;
		r = army.boomRed;
		g = army.boomGreen;
		b = army.boomBlue;
	}

	private void _initWithArmy( Army anArmy )
	{
		Random rnd = GameThread.mRandom;

		timestamp = Battlefield.now();
		texType = 0;
		itex = rnd.nextInt( rounds.length );
		setSize( rounds[itex].pixelsWide, rounds[itex].pixelsHigh );
		anchor = VCENTER | HCENTER;

		angle = rnd.nextInt( 360 );

		float scaleW = 1 + rnd.nextInt( 10 ) / 100.f;
		scaleW *= rnd.nextInt(2) == 1 ? 1 : -1;
		float scaleH = 1 + rnd.nextInt( 10 ) / 100.f;
		scaleH *= rnd.nextInt(2) == 1 ? 1 : -1;
		setScale( scaleW, scaleH );
		
		army = anArmy;
		r = army.boomRed;
		g = army.boomGreen;
		b = army.boomBlue;
	}

	private void _initHugeWithArmy( Army anArmy )
	{
		Random rnd = GameThread.mRandom;

		timestamp = Battlefield.now();
		texType = 2;
		itex = rnd.nextInt( larges.length );
		setSize( larges[itex].pixelsWide, larges[itex].pixelsHigh );
		anchor = VCENTER | HCENTER;

		angle = rnd.nextInt( 360 );

		float scaleW = 1 + rnd.nextInt( 10 ) / 100.f;
		scaleW *= rnd.nextInt(2) == 1 ? 1 : -1;
		float scaleH = 1 + rnd.nextInt( 10 ) / 100.f;
		scaleH *= rnd.nextInt(2) == 1 ? 1 : -1;
		setScale( scaleW, scaleH );
		
		army = anArmy;
		r = army.boomRed;
		g = army.boomGreen;
		b = army.boomBlue;
	}

	public void draw(GL10 gl)
	{
		gl.glPushMatrix();
		
		float now = Battlefield.now();
		// Phase one brightens the colour offset and spreads the scale; phase two fades. Both take
		// elapsed time since `timestamp` in seconds of `Battlefield.now()`.
		if ( now - timestamp  < BLEACH_DURATION )
		{
			float f = Util.lerp(BLEACHING_START, BLEACHING_END, now - timestamp, BLEACH_DURATION );
			float s = Util.lerp( SPREADING_START, SPREADING_END, now - timestamp, SPREAD_DURATION );
			gl.glColor4f( r + f, g + f, b + f, 1 );
			applyTransformWithScale( s );
	    }
	    else
	    {
	    	// A weight of 0 gives the army colour and a weight of 1 gives white (`c + (1 - c)`).
	    	// Under the multiply blend, white makes the mark vanish.
	    	float alpha = 1.f - Util.lerp(FADE_START, FADE_END, now - (timestamp + BLEACH_DURATION), FADE_DURATION );
	    	gl.glColor4f( r + (1.f - r) * alpha, g + (1.f - g) * alpha, b + (1.f - b) * alpha, 1 );
			applyTransform();
	    }
		
		// The `texType` values 0, 1 and 2 select the array that `itex` was drawn from in the
		// matching factory.
		switch ( texType )
		{
		case 0:
			rounds[itex].draw( gl );
			break;
		case 1:
			obliques[itex].draw( gl );
			break;
		case 2:
			larges[itex].draw( gl );
			break;
		}
		
		gl.glPopMatrix();
	}
	
	/**
	 * True once both phases are over, 13 seconds after creation with the current constants.
	 */
	public boolean isDry()
	{
		return Battlefield.now() > timestamp + BLEACH_DURATION + FADE_DURATION;
	}

}
