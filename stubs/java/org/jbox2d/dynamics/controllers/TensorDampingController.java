/*
 * Stands in for JBox2D 2.0's TensorDampingController (the physics itself is handed to dyn4j):
 * every step slows each body's velocity along its own x and y axes by the def's rates, so a tank
 * rolls forward easily and hardly slides sideways.
 */
package org.jbox2d.dynamics.controllers;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

public class TensorDampingController extends Controller
{
	private final float xDamping;
	private final float yDamping;

	TensorDampingController(TensorDampingControllerDef def)
	{
		xDamping = def.xDamping;
		yDamping = def.yDamping;
	}

	@Override
	public void step(float dt)
	{
		for (Body body : bodies)
		{
			Vec2 v = body.getLinearVelocity();
			// A resting body is left alone, so it can stay asleep.
			if (v.x == 0.0f && v.y == 0.0f)
			{
				continue;
			}
			// Implicit damping: stable for any dt, never reverses the velocity.
			Vec2 local = body.getLocalVector(v);
			// JBox2D scales by 1 - rate * dt instead.
			local.x /= 1.0f + xDamping * dt;
			local.y /= 1.0f + yDamping * dt;
			body.setLinearVelocity(body.getWorldVector(local));
		}
	}
}
