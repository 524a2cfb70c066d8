/*
 * Creates screen wake locks through the app context and switches them on and off idempotently.
 * Acquire and release first check isHeld and log the change. A SecurityException from the lock is
 * caught and only printed, so it does not reach the caller.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.App;

public final class WakeLockUtils
{

    private static final String TAG = WakeLockUtils.class.getSimpleName();

	private WakeLockUtils()
	{
	}

	public static PowerManager.WakeLock newWakeLock(String s)
	{
		// This is a dim screen lock that also turns the screen on when acquired and keeps it on
		// briefly after release. The tag s names the lock.
		return ((PowerManager)App.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, s);
	}

	public static void acquireWakeLock(PowerManager.WakeLock wakelock)
	{
		updateWakeLock(wakelock, true);
	}

	public static void releaseWakeLock(PowerManager.WakeLock wakelock)
	{
		updateWakeLock(wakelock, false);
	}

	/**
	 * Acquiring a lock that is already held, or releasing one that is not held, does nothing, so
	 * calls need not be exactly paired. The lock must not be null.
	 */
	private static void updateWakeLock(PowerManager.WakeLock wakelock, boolean acquire)
	{
		if(acquire)
		{
			if(!wakelock.isHeld())
			{
				Log.w(TAG, (new StringBuilder("acquire - screen wake lock ")).append(wakelock).toString());
				try
                {
					wakelock.acquire();
				}
                catch(SecurityException e)
                {
					e.printStackTrace();
				}
			}
		} else
		if(wakelock.isHeld())
		{
			Log.w(TAG, (new StringBuilder("release - screen wake lock ")).append(wakelock).toString());
			try
            {
				wakelock.release();
			}
            catch(SecurityException e)
            {
				e.printStackTrace();
			}
		}
	}
}
