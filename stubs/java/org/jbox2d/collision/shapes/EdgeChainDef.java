/*
 * Stands in for JBox2D 2.0's EdgeChainDef (the physics itself is handed to dyn4j): a chain of
 * edges through the added vertices, closed back to the first one when it is a loop.
 */
package org.jbox2d.collision.shapes;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

public class EdgeChainDef extends ShapeDef
{
	private final List<Vec2> vertices = new ArrayList<Vec2>();
	private boolean loop;

	public void addVertex(Vec2 v)
	{
		vertices.add(new Vec2(v.x, v.y));
	}

	public List<Vec2> getVertices()
	{
		return vertices;
	}

	public void setIsLoop(boolean isLoop)
	{
		loop = isLoop;
	}

	public boolean isLoop()
	{
		return loop;
	}
}
