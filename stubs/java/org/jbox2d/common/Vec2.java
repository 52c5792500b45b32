/*
 * Stands in for JBox2D 2.0's Vec2 (the physics itself is handed to dyn4j): a 2D vector with
 * public x and y, and the arithmetic the game calls.
 */
package org.jbox2d.common;

public class Vec2
{
	private static final float EPSILON = 1.1920929E-7f;

	public float x;
	public float y;

	public Vec2()
	{
	}

	public Vec2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Vec2 add(Vec2 v)
	{
		return new Vec2(x + v.x, y + v.y);
	}

	public Vec2 sub(Vec2 v)
	{
		return new Vec2(x - v.x, y - v.y);
	}

	public Vec2 mulLocal(float a)
	{
		x *= a;
		y *= a;
		return this;
	}

	public float length()
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	public float lengthSquared()
	{
		return x * x + y * y;
	}

	/** Makes this a unit vector and returns the old length; a zero vector stays zero. */
	public float normalize()
	{
		float length = length();
		if (length < EPSILON)
		{
			return 0.0f;
		}
		x /= length;
		y /= length;
		return length;
	}

	/** Like normalize, but a vector that cannot be normalised (zero, NaN) becomes zero. */
	public void normalizeAndFix()
	{
		float length = length();
		if (length < EPSILON || Float.isNaN(length) || Float.isInfinite(length))
		{
			x = 0.0f;
			y = 0.0f;
			return;
		}
		x /= length;
		y /= length;
	}

	@Override
	public Vec2 clone()
	{
		return new Vec2(x, y);
	}

	public static float dot(Vec2 a, Vec2 b)
	{
		return a.x * b.x + a.y * b.y;
	}
}
