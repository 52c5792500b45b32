/*
 * Mutable float width and height pair, set by the constructor and publicly writable afterwards.
 */
package com.hg.panzerpanic.util;

/**
 * Struct für Dimensionen
 */
public class CGSize {
	public float width;
	public float height;
	
	public CGSize(float w, float h) {
		this.width = w;
		this.height = h;
	}
}
