/*
 * Stands in for JBox2D 2.0's World (the physics itself is handed to dyn4j): keeps JBox2D's body
 * list, controllers and contact listener around a dyn4j world. Units are the caller's (the game's
 * physics units, 1 unit = 10 px).
 */
package org.jbox2d.dynamics;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.dyn4j.collision.narrowphase.Raycast;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.ContinuousDetectionMode;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.contact.Contact;
import org.dyn4j.dynamics.contact.ContactConstraint;
import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.world.ContactCollisionData;
import org.dyn4j.world.DetectFilter;
import org.dyn4j.world.listener.ContactListenerAdapter;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Segment;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.RaycastResult;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.controllers.Controller;
import org.jbox2d.dynamics.controllers.ControllerDef;
import org.jbox2d.dynamics.joints.Joint;

public class World
{
	private final org.dyn4j.world.World<org.dyn4j.dynamics.Body> physics = new org.dyn4j.world.World<org.dyn4j.dynamics.Body>();
	private final DetectFilter<org.dyn4j.dynamics.Body, BodyFixture> everything =
			new DetectFilter<org.dyn4j.dynamics.Body, BodyFixture>(false, true, null);
	private final List<Controller> controllers = new ArrayList<Controller>();
	private Body bodyList;
	private ContactListener listener;

	/** While dyn4j steps, bodies are only added and removed afterwards. */
	private boolean locked;
	private final List<Body> toAdd = new ArrayList<Body>();
	private final List<Body> toRemove = new ArrayList<Body>();
	/** Pairs whose touching was reported by add during this step. */
	private final Map<ContactConstraint<?>, Boolean> begun = new IdentityHashMap<ContactConstraint<?>, Boolean>();

	/** The bounds are not needed by dyn4j and are ignored. */
	public World(AABB worldAABB, Vec2 gravity, boolean doSleep)
	{
		physics.setGravity(gravity.x, gravity.y);
		Settings settings = physics.getSettings();
		settings.setAtRestDetectionEnabled(doSleep);
		// dyn4j limits how far a body may move and turn in one step (2 units, pi/2 by default):
		// at the game's 0.04 s steps that would cap speeds at 50 units/s. These limits never bite.
		settings.setMaximumTranslation(1000.0);
		settings.setMaximumRotation(1000.0);
		// As in JBox2D, every moving body is swept against static ones, and bullets against all.
		settings.setContinuousDetectionMode(ContinuousDetectionMode.ALL);
		physics.addContactListener(new ContactListenerAdapter<org.dyn4j.dynamics.Body>() {
			@Override
			public void begin(ContactCollisionData<org.dyn4j.dynamics.Body> collision, Contact contact)
			{
				// Only the first new point of a pair in a step reaches add, whereas JBox2D calls
				// add for every new contact point.
				if (listener != null && begun.put(collision.getContactConstraint(), Boolean.TRUE) == null)
				{
					listener.add(point(collision, contact));
				}
			}

			@Override
			public void persist(ContactCollisionData<org.dyn4j.dynamics.Body> collision, Contact oldContact, Contact newContact)
			{
				if (listener != null)
				{
					listener.persist(point(collision, newContact));
				}
			}

			@Override
			public void end(ContactCollisionData<org.dyn4j.dynamics.Body> collision, Contact contact)
			{
				if (listener != null)
				{
					listener.remove(point(collision, contact));
				}
			}
		});
	}

	public void setContactListener(ContactListener listener)
	{
		this.listener = listener;
	}

	public Body createBody(BodyDef def)
	{
		Body body = new Body(this, def);
		body.next = bodyList;
		if (bodyList != null)
		{
			bodyList.prev = body;
		}
		bodyList = body;
		// A body made during a step enters dyn4j after the step, whereas JBox2D returns null while
		// its world is locked.
		if (locked)
		{
			toAdd.add(body);
		}
		else
		{
			physics.addBody(body.physics);
		}
		return body;
	}

	/**
	 * Takes the body out of the world and its controllers. It keeps its getNext, so a loop over
	 * the bodies can go on; destroying it again does nothing.
	 */
	public void destroyBody(Body body)
	{
		if (body == null || body.destroyed)
		{
			return;
		}
		body.destroyed = true;
		if (body.prev != null)
		{
			body.prev.next = body.next;
		}
		if (body.next != null)
		{
			body.next.prev = body.prev;
		}
		if (bodyList == body)
		{
			bodyList = body.next;
		}
		for (Controller c : controllers)
		{
			c.removeBody(body);
		}
		// A body destroyed during a step leaves dyn4j after the step, whereas JBox2D ignores a
		// destroy while its world is locked.
		if (locked)
		{
			toRemove.add(body);
		}
		else
		{
			physics.removeBody(body.physics);
		}
	}

	public Body getBodyList()
	{
		return bodyList;
	}

	/** The game makes no joints: always null. */
	public Joint getJointList()
	{
		return null;
	}

	/**
	 * Does nothing here, whereas JBox2D unlinks and frees the joint.
	 */
	public void destroyJoint(Joint joint)
	{
	}

	public Controller createController(ControllerDef def)
	{
		Controller controller = def.create();
		controllers.add(controller);
		return controller;
	}

	/** One step of dt seconds: the controllers act, then dyn4j steps once. */
	public void step(float dt, int iterations)
	{
		if (dt <= 0.0f)
		{
			return;
		}
		physics.getSettings().setVelocityConstraintSolverIterations(iterations);
		physics.getSettings().setPositionConstraintSolverIterations(iterations);
		for (Controller c : controllers)
		{
			c.step(dt);
		}
		begun.clear();
		locked = true;
		try
		{
			physics.step(1, dt);
		}
		finally
		{
			locked = false;
		}
		for (Body b : toAdd)
		{
			if (!b.destroyed)
			{
				physics.addBody(b.physics);
			}
		}
		toAdd.clear();
		for (Body b : toRemove)
		{
			physics.removeBody(b.physics);
		}
		toRemove.clear();
	}

	/**
	 * The first shape that the segment p1 -> p2 crosses, or null. A shape holding p1 is skipped
	 * unless solidShapes is set; then it is the one hit, at lambda 0. userData is not used.
	 */
	public Shape raycastOne(Segment segment, RaycastResult result, boolean solidShapes, Object userData)
	{
		Vector2 start = new Vector2(segment.p1.x, segment.p1.y);
		if (solidShapes)
		{
			for (Body b = bodyList; b != null; b = b.next)
			{
				for (Shape s = b.getShapeList(); s != null; s = s.getNext())
				{
					if (s.getFixture().getShape().contains(start, b.physics.getTransform()))
					{
						result.lambda = 0.0f;
						result.normal.set(0.0f, 0.0f);
						return s;
					}
				}
			}
		}
		Vector2 direction = new Vector2(segment.p2.x - segment.p1.x, segment.p2.y - segment.p1.y);
		double length = direction.normalize();
		if (length <= 0.0)
		{
			return null;
		}
		// dyn4j's ray cast already passes over shapes that hold its start.
		org.dyn4j.world.result.RaycastResult<org.dyn4j.dynamics.Body, BodyFixture> hit =
				physics.raycastClosest(new Ray(start, direction), length, everything);
		if (hit == null)
		{
			return null;
		}
		Raycast raycast = hit.getRaycast();
		result.lambda = (float) (raycast.getDistance() / length);
		result.normal.set((float) raycast.getNormal().x, (float) raycast.getNormal().y);
		return (Shape) hit.getFixture().getUserData();
	}

	/** Body.setXForm: a body that jumped is re-sorted for collisions and ray casts at once. */
	void moved(Body body)
	{
		if (!locked && !body.destroyed && physics.containsBody(body.physics))
		{
			physics.getBroadphaseDetector().update(body.physics);
		}
	}

	private static ContactPoint point(ContactCollisionData<org.dyn4j.dynamics.Body> collision, Contact contact)
	{
		ContactConstraint<org.dyn4j.dynamics.Body> constraint = collision.getContactConstraint();
		org.dyn4j.dynamics.Body b1 = collision.getBody1();
		org.dyn4j.dynamics.Body b2 = collision.getBody2();
		ContactPoint cp = new ContactPoint();
		cp.shape1 = (Shape) collision.getFixture1().getUserData();
		cp.shape2 = (Shape) collision.getFixture2().getUserData();
		Vector2 p = contact.getPoint();
		cp.position.set((float) p.x, (float) p.y);
		// dyn4j's normal points from body2 to body1, JBox2D's from shape1 to shape2.
		cp.normal.set((float) -constraint.getNormal().x, (float) -constraint.getNormal().y);
		Vector2 v1 = b1.getLinearVelocity(p);
		Vector2 v2 = b2.getLinearVelocity(p);
		cp.velocity.set((float) (v2.x - v1.x), (float) (v2.y - v1.y));
		return cp;
	}
}
