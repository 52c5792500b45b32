package com.hg.panzerpanic.util;

import com.hg.panzerpanic.game.GameThread;

public class KeyHandler {
	
	/**
	 * The drag test compares the summed x and y travel against this.
	 */
	private static final int CONFIG_INPUT_TOUCH_TOLERANCE = 5;
	
	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_PRESSED = 1;
	private static final int TOUCH_STATE_RELEASED = 2;
	private static final int TOUCH_STATE_DRAGGED = 3;

	/**
	 * Shared between the UI thread, which writes it, and the game thread, which reads it in onRun,
	 * under the class lock.
	 */
	private static int mCurrentTouchState;
	
	private static float mTouchX;
	private static float mTouchY;
	private static float mTouchDiffX;
	private static float mTouchDiffY;
	private static float mTouchStartX;
	private static float mTouchStartY;
	private static boolean mStateChanged;
	/**
	 * True means the pending press or drag has already been delivered, so onRun does not repeat
	 * it.
	 */
	private static boolean mHandlePressed = true;
	private static boolean mHandleDragged = true;
	
	
	/**
	 * Wird vom UI-Thread aufgerufen. Registriert Input.
	 */
	public static synchronized void onTouchStart(float x, float y) {
		mTouchX = x;
		mTouchStartX = x;
		mTouchY = y;
		mTouchStartY = y;
		mCurrentTouchState = TOUCH_STATE_PRESSED;
		mStateChanged = true;
		// The press is only marked as pending here, so a drag or release that arrives before the
		// next onRun still reports the press first.
		mHandlePressed = false;
	}
	
	/**
	 * Wird vom UI-Thread aufgerufen. Registriert Input.
	 */
	public static synchronized void onTouchReleased(float x, float y) {
		mCurrentTouchState = TOUCH_STATE_RELEASED;
		mStateChanged = true;
		mTouchX = x;
		mTouchY = y;
	}
	
	/**
	 * Wird vom UI-Thread aufgerufen. Registriert Input.
	 */
	public static synchronized void onTouchCanceled() {
		mCurrentTouchState = TOUCH_STATE_NONE;
		mStateChanged = false;
	}

	/**
	 * Wird vom UI-Thread aufgerufen. Registriert Input.
	 */
	public static synchronized void onTouchMove(float x, float y) {
		// Deltas add up across several moves until onRun hands them on and sets them back to zero.
		mTouchDiffX += (x - mTouchX);
		mTouchDiffY += (y - mTouchY);
		mTouchX = x;
		mTouchY = y;
		
		/* check state changed to dragged */
		if ((mCurrentTouchState != TOUCH_STATE_DRAGGED) 
				&& (Math.abs(x - mTouchStartX) + Math.abs(y - mTouchStartY) > CONFIG_INPUT_TOUCH_TOLERANCE)) {
			mCurrentTouchState = TOUCH_STATE_DRAGGED;			
			mStateChanged = true;
		}
		
		// Every move during a drag marks a pending drag, so a release in the same frame still
		// reports the last movement.
		if (mCurrentTouchState == TOUCH_STATE_DRAGGED) mHandleDragged = false;
	}
	
	/**
	 * Wird vom GameThread aufgerufen und ruft dann 
	 * die entsprechenden touch* Methoden des GameThread auf.
	 */
	public static synchronized void onRun() {
		// A press, drag and release that all fall in one frame are delivered in that order on the
		// single RELEASED pass.
		switch (mCurrentTouchState) {
			case TOUCH_STATE_DRAGGED:
				if (!mHandlePressed) GameThread.touchPressed(mTouchStartX, mTouchStartY);
				GameThread.touchDragged(mTouchDiffX, mTouchDiffY,
						mTouchX, mTouchY);
				break;
			case TOUCH_STATE_PRESSED:
				/* handle pressed event only once */
				if (mStateChanged) GameThread.touchPressed(mTouchStartX, mTouchStartY);
				break;
			case TOUCH_STATE_RELEASED:
				if (!mHandlePressed) GameThread.touchPressed(mTouchStartX, mTouchStartY);
				if (!mHandleDragged) GameThread.touchDragged(mTouchDiffX, mTouchDiffY, mTouchX, mTouchY);
				GameThread.touchReleased(mTouchX, mTouchY);
				
				// Only RELEASED ends the gesture; DRAGGED stays in place and reports zero deltas
				// on frames with no movement.
				mCurrentTouchState = TOUCH_STATE_NONE;
				break;
			default:
				break;
		}
		
		/* reset drag deltas */
		mTouchDiffX = 0.0f;
		mTouchDiffY = 0.0f;
		mStateChanged = false;
		mHandlePressed = true;
		mHandleDragged = true;
	}
}
