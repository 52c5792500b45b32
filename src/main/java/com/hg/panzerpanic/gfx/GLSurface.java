/*
 * Forwards each touch event from the GL view to the static KeyHandler, converting y so that it is
 * measured from the bottom edge instead of the top.
 */
package com.hg.panzerpanic.gfx;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.hg.panzerpanic.util.KeyHandler;

public class GLSurface extends GLSurfaceView {
	public GLSurface(Context context) {
		super(context);
	}

	public GLSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		// Flips the y axis: on a 320-pixel-high view, a touch 20 pixels from the top is passed on
		// as y = 300.
		float y = getHeight() - event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			KeyHandler.onTouchStart(x, y);
			break;
		case MotionEvent.ACTION_UP:
			KeyHandler.onTouchReleased(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			KeyHandler.onTouchMove(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			KeyHandler.onTouchCanceled();
			break;
		}

		try {
			// Blocks the calling thread for about 16 ms on every touch event before the event is
			// reported as handled.
			Thread.sleep(16);
		} catch (Exception e) {
			//ignore
		}
		return true;
	}
}
