package com.hg.panzerpanic.util;

import org.jbox2d.common.Vec2;

/**
 * Universelle Hilfsklasse.
 */
public class Util {
	
	/**
	 * Cosinus Interpolation zwischen a und b über t / max.
	 * 
	 * @param a Anfangswert
	 * @param b zu erreichender Endwert
	 * @param t Stützstelle
	 * @param max Grenze bis zu wann t interpoliert wird
	 * @return interpolierter Wert bei (t/max)
	 */
	public static float cerp(float a, float b, float t, float max) {
		float percentage;
		float interpolator;
		
		if (t < 0.0f) t = 0.0f;
		else if (t > max) t = max;
		
		percentage = t/max;
		// Maps 0..1 to 1..0 on a cosine curve, e.g. t/max = 0.5 gives 0.5, so the result eases in
		// and out between a and b.
		interpolator = (float) (Math.cos(percentage * Math.PI) + 1.0) / 2.0f;
		
		return (a * interpolator + (1.0f - interpolator) * b);
	}
	
	/**
	 * Linear Interpolation zwischen a und b über t / max.
	 * 
	 * @param a Anfangswert
	 * @param b zu erreichender Endwert
	 * @param t Stützstelle
	 * @param max Grenze bis zu wann t interpoliert wird
	 * @return interpolierter Wert bei (t/max)
	 */
	public static float lerp(float a, float b, float t, float max) {
		if (t < 0.0f) t = 0.0f;
		if (t > max) t = max;
		
		// The same as cerp but linear, e.g. a=0, b=10, t=3, max=6 gives 5.
		return (1 - t / max) * a + t / max * b;
	}
	
	/**
	 * Berechne Winkel zwischen zwei Vektoren in Grad.
	 */
	public static float getVecAngle(Vec2 a, Vec2 b) {
		float angle = Vec2.dot(a, b) / (a.length() * b.length());
		angle = (float) Math.toDegrees(Math.acos(angle));
		// acos only gives 0..180, so the relation of the x components supplies the sign.
		if (a.x > b.x) angle = -angle;
		return angle;
	}
}
