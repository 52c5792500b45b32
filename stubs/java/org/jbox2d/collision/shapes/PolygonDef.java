/*
 * Stands in for JBox2D 2.0's PolygonDef (the physics itself is handed to dyn4j): a convex polygon
 * in body coordinates, counter-clockwise.
 */
package org.jbox2d.collision.shapes;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

public class PolygonDef extends ShapeDef
{
	public List<Vec2> vertices = new ArrayList<Vec2>();

	/** A box of half-width hx and half-height hy centred on the body's origin. */
	public void setAsBox(float hx, float hy)
	{
		vertices.clear();
		vertices.add(new Vec2(-hx, -hy));
		vertices.add(new Vec2(hx, -hy));
		vertices.add(new Vec2(hx, hy));
		vertices.add(new Vec2(-hx, hy));
	}
}
