/*
 * Stands in for JBox2D 2.0's BodyDef (the physics itself is handed to dyn4j): where a new body
 * starts and how it moves.
 */
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

public class BodyDef
{
	public Vec2 position = new Vec2();
	/** Radians. */
	public float angle;
	public float linearDamping;
	public float angularDamping;
	/** Fast mover: swept against other bodies so it cannot pass through them. */
	public boolean isBullet;
}
