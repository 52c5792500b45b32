/*
 * Stands in for JBox2D 2.0's Body (the physics itself is handed to dyn4j): wraps a dyn4j body
 * whose fixtures are this body's shapes. Positions, points and vectors are in physics units.
 */
package org.jbox2d.dynamics;

import java.util.List;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.collision.shapes.EdgeChainDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;

public class Body
{
	final org.dyn4j.dynamics.Body physics = new org.dyn4j.dynamics.Body();
	final World world;
	Body prev;
	Body next;
	/** Set by World.destroyBody. */
	boolean destroyed;

	private Shape shapeList;
	/** Whether a shape with a density was added. */
	private boolean dense;
	private Object userData;

	Body(World world, BodyDef def)
	{
		this.world = world;
		physics.setUserData(this);
		physics.getTransform().setTranslation(def.position.x, def.position.y);
		physics.getTransform().setRotation(def.angle);
		physics.setLinearDamping(def.linearDamping);
		physics.setAngularDamping(def.angularDamping);
		physics.setBullet(def.isBullet);
	}

	/**
	 * A PolygonDef adds one shape. An EdgeChainDef adds one shape per edge and returns the last:
	 * for a loop, a thick slab outside each edge (dyn4j lets fast bodies through thin edges), else
	 * a thin segment. The body stays static until setMassFromShapes finds a density.
	 */
	public Shape createShape(ShapeDef def)
	{
		if (def instanceof EdgeChainDef)
		{
			EdgeChainDef chain = (EdgeChainDef) def;
			Vector2[] points = points(chain.getVertices());
			int edges = chain.isLoop() ? points.length : points.length - 1;
			if (!chain.isLoop())
			{
				for (int i = 0; i < edges; i++)
				{
					addShape(new Segment(points[i], points[i + 1]), def);
				}
				return shapeList;
			}
			// The slabs are as thick as the loop is wide, on the outer side of a convex loop.
			double minX = points[0].x, maxX = minX, minY = points[0].y, maxY = minY;
			double area = 0.0;
			for (int i = 0; i < edges; i++)
			{
				minX = Math.min(minX, points[i].x);
				maxX = Math.max(maxX, points[i].x);
				minY = Math.min(minY, points[i].y);
				maxY = Math.max(maxY, points[i].y);
				area += points[i].cross(points[(i + 1) % edges]);
			}
			double thickness = Math.max(maxX - minX, maxY - minY);
			for (int i = 0; i < edges; i++)
			{
				Vector2 a = points[i];
				Vector2 b = points[(i + 1) % edges];
				Vector2 t = a.to(b);
				t.normalize();
				t.multiply(thickness);
				// Outward: right of the edge for a counter-clockwise loop, left for a clockwise one.
				Vector2 n = area > 0.0 ? new Vector2(t.y, -t.x) : new Vector2(-t.y, t.x);
				Vector2 a1 = a.difference(t);
				Vector2 b1 = b.sum(t);
				Vector2[] slab = area > 0.0
						? new Vector2[] { a1, a1.sum(n), b1.sum(n), b1 }
						: new Vector2[] { a1, b1, b1.sum(n), a1.sum(n) };
				addShape(new Polygon(slab), def);
			}
			return shapeList;
		}
		return addShape(new Polygon(points(((PolygonDef) def).vertices)), def);
	}

	private static Vector2[] points(List<Vec2> vertices)
	{
		Vector2[] points = new Vector2[vertices.size()];
		for (int i = 0; i < points.length; i++)
		{
			points[i] = new Vector2(vertices.get(i).x, vertices.get(i).y);
		}
		return points;
	}

	private Shape addShape(org.dyn4j.geometry.Convex convex, ShapeDef def)
	{
		BodyFixture fixture = physics.addFixture(convex);
		// dyn4j refuses a density of 0: such a shape keeps dyn4j's default and only counts when
		// another shape of the body has a density.
		if (def.density > 0.0f)
		{
			fixture.setDensity(def.density);
			dense = true;
		}
		fixture.setFriction(def.friction);
		fixture.setRestitution(def.restitution);
		shapeList = new Shape(this, fixture, shapeList);
		return shapeList;
	}

	/** A shape that is destroyed keeps its getNext, so a loop over the shapes can go on. */
	public void destroyShape(Shape shape)
	{
		if (shapeList == shape)
		{
			shapeList = shape.getNext();
		}
		else
		{
			Shape s = shapeList;
			while (s != null && s.getNext() != shape)
			{
				s = s.getNext();
			}
			if (s == null)
			{
				return;
			}
			s.setNext(shape.getNext());
		}
		physics.removeFixture(shape.getFixture());
	}

	public Shape getShapeList()
	{
		return shapeList;
	}

	/** Mass and inertia from the shapes' densities; without any density the body is static. */
	public void setMassFromShapes()
	{
		physics.setMass(dense ? MassType.NORMAL : MassType.INFINITE);
		physics.setAtRest(false);
	}

	/** The next body in the world's list; a destroyed body keeps its link. */
	public Body getNext()
	{
		return next;
	}

	public void setUserData(Object data)
	{
		userData = data;
	}

	public Object getUserData()
	{
		return userData;
	}

	public boolean isBullet()
	{
		return physics.isBullet();
	}

	public boolean isStatic()
	{
		return physics.getMass().isInfinite();
	}

	/** The body's origin in world coordinates (a copy). */
	public Vec2 getPosition()
	{
		Transform t = physics.getTransform();
		return new Vec2((float) t.getTranslationX(), (float) t.getTranslationY());
	}

	/** Radians, in -pi .. pi. */
	public float getAngle()
	{
		// JBox2D does not wrap its angle, so a spinning body's angle grows past pi there.
		return (float) physics.getTransform().getRotationAngle();
	}

	/** Moves the body's origin to position and turns it to angle (radians), waking it. */
	public boolean setXForm(Vec2 position, float angle)
	{
		Transform t = physics.getTransform();
		t.setTranslation(position.x, position.y);
		t.setRotation(angle);
		// A move is a jump, not a sweep for continuous collision.
		physics.getPreviousTransform().set(t);
		physics.setAtRest(false);
		world.moved(this);
		// Always true: this world keeps no bounds, whereas JBox2D returns false when a shape ends
		// up outside them.
		return true;
	}

	/** Force at a world point; the body wakes. */
	public void applyForce(Vec2 force, Vec2 point)
	{
		physics.setAtRest(false);
		physics.applyForce(new Vector2(force.x, force.y), new Vector2(point.x, point.y));
	}

	/** Impulse at a world point, changing the velocity at once; the body wakes. */
	public void applyImpulse(Vec2 impulse, Vec2 point)
	{
		physics.setAtRest(false);
		physics.applyImpulse(new Vector2(impulse.x, impulse.y), new Vector2(point.x, point.y));
	}

	/** The world point of a point in body coordinates. */
	public Vec2 getWorldLocation(Vec2 localPoint)
	{
		return vec(physics.getTransform().getTransformed(new Vector2(localPoint.x, localPoint.y)));
	}

	public Vec2 getLocalPoint(Vec2 worldPoint)
	{
		return vec(physics.getTransform().getInverseTransformed(new Vector2(worldPoint.x, worldPoint.y)));
	}

	public Vec2 getWorldVector(Vec2 localVector)
	{
		return vec(physics.getTransform().getTransformedR(new Vector2(localVector.x, localVector.y)));
	}

	public Vec2 getLocalVector(Vec2 worldVector)
	{
		return vec(physics.getTransform().getInverseTransformedR(new Vector2(worldVector.x, worldVector.y)));
	}

	/** The velocity of the centre of mass (a copy). */
	public Vec2 getLinearVelocity()
	{
		return vec(physics.getLinearVelocity());
	}

	/** Sets the velocity of the centre of mass; like JBox2D, this does not wake the body. */
	public void setLinearVelocity(Vec2 v)
	{
		physics.setLinearVelocity(v.x, v.y);
	}

	/** The world velocity of a point given in body coordinates. */
	public Vec2 getLinearVelocityFromLocalPoint(Vec2 localPoint)
	{
		Vector2 r = physics.getTransform().getTransformed(new Vector2(localPoint.x, localPoint.y));
		r.subtract(physics.getWorldCenter());
		Vector2 v = physics.getLinearVelocity();
		double w = physics.getAngularVelocity();
		return new Vec2((float) (v.x - w * r.y), (float) (v.y + w * r.x));
	}

	private static Vec2 vec(Vector2 v)
	{
		return new Vec2((float) v.x, (float) v.y);
	}
}
