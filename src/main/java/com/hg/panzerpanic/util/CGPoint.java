/*
 * Mutable pair of float coordinates, set by the constructor and publicly writable afterwards.
 */
package com.hg.panzerpanic.util;

/**
 * Struct für Punkte
 */
public class CGPoint {
	public float x;
	public float y;
	
	public CGPoint(float _x, float _y) {
		this.x = _x;
		this.y = _y;
	}
}
