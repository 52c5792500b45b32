/*
 * Stands in for JBox2D 2.0's Segment (the physics itself is handed to dyn4j): the line p1 -> p2
 * that World.raycastOne casts.
 */
package org.jbox2d.collision;

import org.jbox2d.common.Vec2;

public class Segment
{
	public Vec2 p1 = new Vec2();
	public Vec2 p2 = new Vec2();
}
