/*
 * Stands in for JBox2D 2.0's Controller (the physics itself is handed to dyn4j): acts on its
 * bodies at the start of every World.step.
 */
package org.jbox2d.dynamics.controllers;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

public abstract class Controller
{
	protected final List<Body> bodies = new ArrayList<Body>();

	public void addBody(Body body)
	{
		bodies.add(body);
	}

	/** Also called by World.destroyBody. */
	public void removeBody(Body body)
	{
		bodies.remove(body);
	}

	/** For World.step: dt in seconds. */
	public abstract void step(float dt);
}
