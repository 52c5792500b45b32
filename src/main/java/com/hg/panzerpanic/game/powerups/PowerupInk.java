/*
 * A passive powerup that, when collected, plays its sound, sets the default lifetime and refills
 * the collecting army's ink. Its icons are static textures that Powerup.initTextures loads by
 * reflection. Its static isAvailable hides the base version, so makeAvailable lists it only in
 * versus games.
 */
package com.hg.panzerpanic.game.powerups;

import com.hg.panzerpanic.game.GameThread;
import com.hg.panzerpanic.game.gamemodes.GamemodeVersus;
import com.hg.panzerpanic.game.object.Tank;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.gfx.util.TextureManager;
import com.hg.panzerpanic.util.Sound;

import javax.microedition.khronos.opengles.GL10;

public class PowerupInk extends Powerup
{
    protected static Texture2D mIconPaper;
    protected static Texture2D mIconLines;

    protected void onCreate(Tank collector)
    {
        // Must come first, because it sets mOwner and position and adds this powerup to the
        // collector's army.
        super.onCreate(collector);
        Sound.playSound(Sound.mPowerupInk);
        mLifeTimeLeft = POWERUP_DEFAULT_LIFETIME;
        collector.army.fillInk();
    }

    public static void initTextures( GL10 gl )
    {
        mIconPaper = TextureManager.getTexture("icon_powerup_ink_p.pvr");
        mIconLines = TextureManager.getTexture("icon_powerup_ink_l.pvr");
    }

    public static void register()
    {
        // Each call appends another entry. A class listed twice is added twice by makeAvailable
        // and so is twice as likely to be picked by createPowerup.
        registerType(PowerupInk.class);
    }

    /**
     * This method returns the availability. Ink is only available when the
     * current game mode is a versus game.
     */
    public static boolean isAvailable()
    {
        // Checked each time makeAvailable runs, so it reflects the game mode at that moment.
        return GameThread.mGamemode instanceof GamemodeVersus;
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
