/*
 * A passive powerup that, when collected, plays its sound, takes the default lifetime and asks the
 * collecting army to create a new tank at the collector's current position. Its icon textures are
 * static and are set through initTextures.
 */
package com.hg.panzerpanic.game.powerups;

import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

public class PowerupTank extends Powerup
{
    protected static Texture2D mIconPaper;

    protected static Texture2D mIconLines;

    protected void onCreate(Tank collector)
    {
        super.onCreate(collector);

        Sound.playSound(Sound.mPowerupTank);
        mLifeTimeLeft = POWERUP_DEFAULT_LIFETIME;

        // Uses the collector's position as it stands at pickup, after super.onCreate has copied it
        // for the icon animation.
        collector.army.createTank( collector.position );
    }

    public static void initTextures(GL10 gl)
    {
        mIconPaper = TextureManager.getTexture("icon_powerup_tank_p.pvr");
        mIconLines = TextureManager.getTexture("icon_powerup_tank_l.pvr");
    }

    public static void register()
    {
        registerType(PowerupTank.class);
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
