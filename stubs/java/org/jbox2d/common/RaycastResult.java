/*
 * Stands in for JBox2D 2.0's RaycastResult (the physics itself is handed to dyn4j): where along
 * the segment World.raycastOne hit (0 = p1, 1 = p2) and the surface normal there.
 */
package org.jbox2d.common;

public class RaycastResult
{
	public float lambda;
	public Vec2 normal = new Vec2();
}
