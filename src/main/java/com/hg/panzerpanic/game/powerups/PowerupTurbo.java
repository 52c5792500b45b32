/*
 * A passive powerup that gives every tank of the collecting army a turbo boost of 100. Its
 * lifetime is 15 seconds instead of the default 5. When onUpdate runs the lifetime out, the
 * overridden onDestroy removes the powerup and then sets turbo to 0 on every tank in the army.
 */
package com.hg.panzerpanic.game.powerups;

import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

public class PowerupTurbo extends Powerup
{
    public final static float POWERUP_TURBO_BOOST = 100.0f;
    public final static float POWERUP_TURBO_LIFETIME = 15.0f;

    protected static Texture2D mIconPaper;
    protected static Texture2D mIconLines;


    protected void onCreate(Tank collector)
    {
        super.onCreate(collector);
        Sound.playSound(Sound.mPowerupTurbo);
        // The effect is timed only by this lifetime; the boost lasts until onUpdate counts it down
        // and calls onDestroy.
        this.mLifeTimeLeft = POWERUP_TURBO_LIFETIME;

        Army army = collector.army;
        int ind = army.tanks.size();

        // Only tanks in the army at pickup get the boost; tanks added later do not.
        while( --ind >= 0 )
        {
            army.tanks.elementAt( ind ).setTurbo( PowerupTurbo.POWERUP_TURBO_BOOST );
        }
    }

    public static void initTextures( GL10 gl )
    {
        mIconPaper = TextureManager.getTexture("icon_powerup_turbo_p.pvr");
        mIconLines = TextureManager.getTexture("icon_powerup_turbo_l.pvr");
    }

    public static void register()
    {
        registerType(PowerupTurbo.class);
    }

    /**
     * Ending the effect clears turbo on every tank of the owner's army.
     */
    public void onDestroy()
    {
        // Removes the powerup from the army first. The reset loop then walks the tank list as it
        // is at expiry, so tanks added since pickup are also set to 0.
        super.onDestroy();
        Army army = mOwner.army;
        int ind = army.tanks.size();

        while( --ind >= 0 )
        {
            army.tanks.elementAt( ind ).setTurbo( 0 );
        }
    }

    public int getType()
    {
        return POWERUP_TYPE_PASSIVE;
    }

    @Override
    public Texture2D getLineIcon()
    {
        return mIconLines;
    }

    @Override
    public Texture2D getBackgroundIcon()
    {
        return mIconPaper;
    }
}
