/*
 * Stands in for JBox2D 2.0's TensorDampingControllerDef (the physics itself is handed to dyn4j):
 * damping rates along a body's own x and y axes.
 */
package org.jbox2d.dynamics.controllers;

public class TensorDampingControllerDef extends ControllerDef
{
	float xDamping;
	float yDamping;

	/** Rates per second along the body's local x and y axes. */
	public void setAxisAligned(float xDamping, float yDamping)
	{
		this.xDamping = xDamping;
		this.yDamping = yDamping;
	}

	@Override
	public Controller create()
	{
		return new TensorDampingController(this);
	}
}
