/*
 * Couples an Anchored to a JBox2D Body. setPosition and setAngle push pixel coordinates and
 * degrees into the body, multiplying by PHYSICS_SCALE and converting to radians. update pulls the
 * simulated pose back, dividing by the scale and converting to degrees. body must be set before
 * either setter is called.
 */
package com.hg.panzerpanic.game.object.classes;

import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.game.object.Battlefield;
import com.hg.panzerpanic.gfx.util.Texture2D;
import com.hg.panzerpanic.util.CGPoint;

import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

public class Physical extends Anchored
{
    public Body body;

    public void setPosition(CGPoint pos)
    {
        // The passed point itself is kept, not a copy, so later update calls write into the
        // caller's CGPoint.
        position = pos;
        body.setXForm( new Vec2(position.x * Battlefield.PHYSICS_SCALE,
                                position.y * Battlefield.PHYSICS_SCALE),
                       (float)(angle* Math.PI/180f) );
    }

    public void setAngle(float ang)
    {
        angle = ang;
        body.setXForm( new Vec2(position.x * Battlefield.PHYSICS_SCALE,
                                position.y * Battlefield.PHYSICS_SCALE),
                       (float)(angle* Math.PI/180f) );
    }

    public void update(float dt)
    {
        position.x = body.getPosition().x / Battlefield.PHYSICS_SCALE;
        position.y = body.getPosition().y / Battlefield.PHYSICS_SCALE;

        // Radians back to degrees, e.g. π/2 becomes 90.
        angle =(float)(body.getAngle() * 180f / Math.PI);
    }

    public boolean indicatorVisible(CGPoint camera)
    {
        // Half the footprint gives a tighter margin than isVisible: footprint 80 allows only 40 px
        // outside the screen.
        float fp = footprint/2;
        return !( position.x - camera.x < -fp
               || position.x - camera.x > RenderThread.mSingleton.mWidth + fp
               || position.y - camera.y < -fp
               || position.y - camera.y > RenderThread.mSingleton.mHeight+ fp );
    }

    /**
     * Draws a shadow texture centred on the object whatever its size, moved by offset to the
     * right and down.
     */
    protected void drawShadow(GL10 gl, Texture2D shadow, float offset)
    {
        gl.glPushMatrix();
        {
            // Applied before applyTransform, so the shift is in screen axes and is neither rotated
            // nor scaled with the object.
            gl.glTranslatef(offset, -offset, 0);
            this.applyTransform();
            // Centres the shadow inside the object's unscaled box; a 40-wide object and a 64-wide
            // shadow give an x shift of -12.
            gl.glTranslatef((getWidth() - shadow.pixelsWide) / 2, (getHeight() - shadow.pixelsHigh) / 2, 0);
            shadow.draw(gl);
        }
        gl.glPopMatrix();
    }
}
