/*
 * Stands in for JBox2D 2.0's Shape (the physics itself is handed to dyn4j): one fixture of a
 * dyn4j body, linked into its Body's shape list.
 */
package org.jbox2d.collision.shapes;

import org.dyn4j.dynamics.BodyFixture;
import org.jbox2d.dynamics.Body;

public class Shape
{
	private final Body body;
	private final BodyFixture fixture;
	private Shape next;

	/** Made by Body.createShape only. */
	public Shape(Body body, BodyFixture fixture, Shape next)
	{
		this.body = body;
		this.fixture = fixture;
		this.next = next;
		fixture.setUserData(this);
	}

	public Body getBody()
	{
		return body;
	}

	/** The next shape of the same body; a destroyed shape keeps its link, so a loop can go on. */
	public Shape getNext()
	{
		return next;
	}

	/** For Body: unlinks the shape that follows this one. */
	public void setNext(Shape next)
	{
		this.next = next;
	}

	/** For Body and World: the dyn4j fixture behind this shape. */
	public BodyFixture getFixture()
	{
		return fixture;
	}
}
