/*
 * Stores a 2D object's position, angle in degrees, size and scale, and turns them into a GL
 * modelview transform on the render thread's context, so that a chosen anchor point of the object
 * sits at position. setSize and setScale both recompute footprint, the larger absolute scaled
 * side. isVisible uses footprint as a margin when it tests the position against the screen
 * rectangle at the camera. The three applyTransform variants share the same anchor logic and
 * differ only by an extra scale factor or an extra translation. They multiply onto the current
 * matrix rather than replacing it.
 */
package com.hg.panzerpanic.game.object.classes;

import com.hg.panzerpanic.game.RenderThread;
import com.hg.panzerpanic.util.CGPoint;
import com.hg.panzerpanic.util.CGSize;

import javax.microedition.khronos.opengles.GL10;

public class Anchored
{
    /**
     * Anchor values are bit flags combined with OR. Horizontal flags are tested RIGHT before
     * HCENTER and vertical ones TOP before VCENTER, so RIGHT|HCENTER acts as RIGHT. LEFT and
     * BOTTOM give a zero offset.
     */
    public static final int TOP = 1;
    public static final int VCENTER = 2;
    public static final int BOTTOM = 4;
    public static final int LEFT = 32;
    public static final int HCENTER = 64;
    public static final int RIGHT = 128;

    public CGPoint position = new CGPoint(0f, 0f);
    private CGSize size = new CGSize( 0f, 0f );
    private CGSize scale = new CGSize( 0f, 0f );
    public float angle;
    public int      anchor;
    /**
     * Stays 0 until setSize or setScale runs, so an unsized object only counts as visible while
     * its position itself is on screen.
     */
    protected float footprint;

    public float getWidth(){ return size.width; }
    public float getHeight(){ return size.height; }

    public Anchored()
    {
        this.scale = new CGSize( 1f, 1f );
        anchor = BOTTOM | LEFT;
    }

    public void setSize(float width, float height)
    {
        size.width  = width;
        size.height = height;
        // abs keeps a mirrored, negative scale from shrinking the margin; size 40x20 with scale
        // (-2,1) gives max(80,20) = 80.
        footprint   = Math.max(
                              Math.abs(size.width*scale.width),
                              Math.abs(size.height*scale.height));
    }

    public void setScale(float x, float y)
    {
        scale.width  = x;
        scale.height = y;
        footprint    = Math.max(
                                Math.abs(size.width*scale.width),
                                Math.abs(size.height*scale.height));
    }

    public void applyTransform()
    {
        GL10  gl        = RenderThread.getGL();
        float offsetX   = 0;
        float offsetY   = 0;

        if ( (anchor & RIGHT) == RIGHT )        offsetX = size.width;
        else if ( (anchor & HCENTER) == HCENTER ) offsetX = size.width / 2;

        if ( (anchor & TOP) == TOP )          offsetY = size.height;
        else if ( (anchor & VCENTER) == VCENTER ) offsetY = size.height / 2;

        // GL applies these in reverse to vertices: shift by -offset, then scale, then rotate about
        // z, then move to position, so scale and rotation pivot on the anchor. With TOP|HCENTER
        // and size 40x20 the offset is (20,20), putting the top-centre at position.
        gl.glTranslatef( position.x, position.y, 0f );
        gl.glRotatef( angle, 0f, 0f, 1f );
        gl.glScalef( scale.width, scale.height, 1f );
        gl.glTranslatef( -offsetX, -offsetY,
                         0f );
    }

    public void applyTransformWithScale(float scale)
    {
        GL10  gl        = RenderThread.getGL();
        float offsetX   = 0;
        float offsetY   = 0;

        if ( (anchor & RIGHT) == RIGHT )        offsetX = size.width;
        else if ( (anchor & HCENTER) == HCENTER ) offsetX = size.width / 2;

        if ( (anchor & TOP) == TOP )          offsetY = size.height;
        else if ( (anchor & VCENTER) == VCENTER ) offsetY = size.height / 2;

        gl.glTranslatef( position.x, position.y, 0f );
        gl.glRotatef( angle, 0f, 0f, 1f );
        // The argument multiplies the object's own scale only for this draw; footprint is not
        // updated, so visibility tests ignore it.
        gl.glScalef( scale*this.scale.width, scale*this.scale.height, 1f );
        gl.glTranslatef( -offsetX, -offsetY,
                         0f );
    }

    public void applyTransformWithOffset(CGPoint offset)
    {
        GL10  gl        = RenderThread.getGL();
        float offsetX   = 0;
        float offsetY   = 0;

        if ( (anchor & RIGHT) == RIGHT )        offsetX = size.width;
        else if ( (anchor & HCENTER) == HCENTER ) offsetX = size.width / 2;

        if ( (anchor & TOP) == TOP )          offsetY = size.height;
        else if ( (anchor & VCENTER) == VCENTER ) offsetY = size.height / 2;

        // The extra offset is added before the rotation and scale, so it moves the object in
        // unrotated, unscaled units.
        gl.glTranslatef( position.x + offset.x, position.y + offset.y, 0f );
        gl.glRotatef( angle, 0f, 0f, 1f );
        gl.glScalef( scale.width, scale.height, 1f );
        gl.glTranslatef( -offsetX, -offsetY,
                         0f );
    }

    public boolean isVisible(CGPoint camera)
    {
        // Example: footprint 80 and mWidth 480 count x from -80 to 560, relative to the camera, as
        // visible.
        return !( position.x - camera.x < -footprint
                || position.x - camera.x > RenderThread.mSingleton.mWidth +footprint
                || position.y - camera.y < -footprint
                || position.y - camera.y > RenderThread.mSingleton.mHeight+footprint );
    }
}
