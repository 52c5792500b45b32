package com.hg.panzerpanic.game;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles the sync of the game thread with the OpenGL thread: the game thread
 * puts a frame and waits until the OpenGL thread has rendered it.
 */
public class FrameSync
{
	private static final Lock mLock = new ReentrantLock();
	private static final Condition mFrameCalculated = mLock.newCondition();
	private static final Condition mFrameRendered = mLock.newCondition();
	private static boolean mFrameAvailable = false;

	public static void putFrame()
	{
		mLock.lock();
		try
		{
			// Waits out any frame still pending from a previous put.
			while (mFrameAvailable)
			{
				// Blocked until it is our turn to put the frame buffer
				// data.
				mFrameRendered.await();
			}

			mFrameAvailable = true;

			// signal that a new frame is present
			mFrameCalculated.signal();

			// wait until the queue is cleared
			mFrameRendered.await();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Called by the render thread before drawing; it returns once a frame is pending but leaves
	 * the flag set so getFrame clears it after drawing.
	 */
	public static void queryFrame()
	{
		mLock.lock();
		try
		{
			while (!mFrameAvailable)
			{
				// Blocked until a new frame is prepared.
				mFrameCalculated.await();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Also used from GameThread.clear to release a game thread stuck in putFrame.
	 */
	public static void getFrame()
	{
		mLock.lock();
		try
		{
			// OpenGL thread has received the frame
			mFrameAvailable = false;

			// signal the game thread that the frame was rendered
			mFrameRendered.signal();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			mLock.unlock();
		}
	}
}
