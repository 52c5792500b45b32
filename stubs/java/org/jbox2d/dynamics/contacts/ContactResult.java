/*
 * Stands in for JBox2D 2.0's ContactResult (the physics itself is handed to dyn4j). This stand-in
 * never reports results, so only the shapes are kept.
 */
package org.jbox2d.dynamics.contacts;

import org.jbox2d.collision.shapes.Shape;

public class ContactResult
{
	public Shape shape1;
	public Shape shape2;
}
