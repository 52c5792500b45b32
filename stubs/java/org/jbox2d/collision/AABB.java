/*
 * Stands in for JBox2D 2.0's AABB (the physics itself is handed to dyn4j): the world's bounds as
 * given to World. dyn4j needs no bounds, so they are not used.
 */
package org.jbox2d.collision;

import org.jbox2d.common.Vec2;

public class AABB
{
	public Vec2 lowerBound = new Vec2();
	public Vec2 upperBound = new Vec2();
}
