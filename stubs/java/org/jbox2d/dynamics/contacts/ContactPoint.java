/*
 * Stands in for JBox2D 2.0's ContactPoint (the physics itself is handed to dyn4j): a contact
 * between shape1 and shape2 at a world position, with the normal and the relative velocity there.
 */
package org.jbox2d.dynamics.contacts;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;

public class ContactPoint
{
	public Shape shape1;
	public Shape shape2;
	public Vec2 position = new Vec2();
	/** Velocity of shape2's body relative to shape1's body at position. */
	public Vec2 velocity = new Vec2();
	/** Points from shape1 to shape2. */
	public Vec2 normal = new Vec2();
}
