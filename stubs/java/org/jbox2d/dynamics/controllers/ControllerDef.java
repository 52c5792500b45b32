/*
 * Stands in for JBox2D 2.0's ControllerDef (the physics itself is handed to dyn4j): what
 * World.createController builds a controller from.
 */
package org.jbox2d.dynamics.controllers;

public abstract class ControllerDef
{
	/** For World.createController. */
	public abstract Controller create();
}
