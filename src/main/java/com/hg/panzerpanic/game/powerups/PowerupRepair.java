/*
 * A passive powerup that, when collected, plays its sound and calls repair on every tank of the
 * collecting army. The repair happens at once. The default lifetime only controls when onUpdate
 * removes the powerup from the army and when its icon fades out.
 */
package com.hg.panzerpanic.game.powerups;

import com.hg.panzerpanic.game.object.Army;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

public class PowerupRepair extends Powerup
{
    protected static Texture2D mIconPaper;
    protected static Texture2D mIconLines;

    protected void onCreate(Tank collector)
    {
        super.onCreate(collector);
        Sound.playSound(Sound.mPowerupRepair);
        mLifeTimeLeft = POWERUP_DEFAULT_LIFETIME;

        Army army = collector.army;
        int ind = army.tanks.size();

        // Walks the indices from the last down to 0; with an empty army the loop body never runs.
        while( --ind >= 0 )
        {
            army.tanks.elementAt( ind ).repair();
        }
    }

    public static void initTextures( GL10 gl )
    {
        mIconPaper = TextureManager.getTexture("icon_powerup_repair_p.pvr");
        mIconLines = TextureManager.getTexture("icon_powerup_repair_l.pvr");
    }

    public static void register()
    {
        registerType(PowerupRepair.class);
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
