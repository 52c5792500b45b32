/*
 * Stands in for JBox2D 2.0's Joint (the physics itself is handed to dyn4j). The game makes no
 * joints, so the world's joint list is always empty.
 */
package org.jbox2d.dynamics.joints;

public abstract class Joint
{
	public Joint getNext()
	{
		return null;
	}
}
