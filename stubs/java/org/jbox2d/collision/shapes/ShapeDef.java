/*
 * Stands in for JBox2D 2.0's ShapeDef (the physics itself is handed to dyn4j): the material of a
 * shape. A density of 0 adds no mass (Body.setMassFromShapes).
 */
package org.jbox2d.collision.shapes;

public abstract class ShapeDef
{
	public float density = 0.0f;
	public float friction = 0.2f;
	public float restitution = 0.0f;
}
