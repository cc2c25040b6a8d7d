/*
 * Drives Android lock-task (kiosk) mode for an app that is device owner. A static list collects
 * the packages allowed in lock task; initKioskMode puts this app's own package first, hands the
 * list to the device policy manager and disables keyguard, status bar and first-use hints.
 * setKioskMode then enters or leaves lock task, with entry retried at one-second intervals on
 * failure. Both methods check device ownership first and only log when the app is not owner.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class AndroidKioskModeAdapter
{
	public static final String TAG = "AndroidKioskModeAdapter";

	/**
	 * Shared by every caller; order is kept and duplicates are allowed. It reaches the policy
	 * manager only when initKioskMode runs, so packages added afterwards take effect at its next
	 * call.
	 */
	public static ArrayList<String> mAllowedPackages = new ArrayList<String>();

	private static void showToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void addAllowedPackage(String pkgName)
	{
		Log.d(TAG, "Allowing package: " + pkgName);
		mAllowedPackages.add(pkgName);
	}

	public static String[] getAllowedPackages()
	{
		String[] packageArray = new String[AndroidKioskModeAdapter.mAllowedPackages.size()];
		// Copies the list into a new array sized to match it, so changes to the array do not reach
		// the list.
		packageArray = AndroidKioskModeAdapter.mAllowedPackages.toArray(packageArray);
		return packageArray;
	}

	public static boolean isDeviceOwnerApp(Context p_Context)
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) p_Context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		return devicePolicyManager.isDeviceOwnerApp(p_Context.getPackageName());
	}

	public static void initKioskMode(Activity curActivity)
	{
		if (isDeviceOwnerApp(curActivity))
		{
			Log.d(TAG, "This app is Device Owner!");
			// Makes the current activity the first activity to be launched during the lock task
			// mode..
			if (!mAllowedPackages.contains(curActivity.getPackageName()))
			{
				// Inserted at index 0 only when absent, so a repeat call leaves the list
				// unchanged.
				mAllowedPackages.add(0, curActivity.getPackageName());
			}
			ComponentName adminName = new ComponentName(curActivity, AdminReceiver.class);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) curActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			devicePolicyManager.setLockTaskPackages(adminName, getAllowedPackages());
			devicePolicyManager.setKeyguardDisabled(adminName, true);
			devicePolicyManager.setStatusBarDisabled(adminName, true);
			// AlertDialog or other alert could be launched.
			// To avoid this, so disable those hints
			try
			{
				devicePolicyManager.setSecureSetting(adminName, Settings.Secure.SKIP_FIRST_USE_HINTS, "1");
			}
			catch (SecurityException e)
			{
				// couldnt set secure setting..
				e.printStackTrace();
				Log.d(TAG, "securityException caught");
			}
		}
		else
		{
			Log.d(TAG, "This app isn't a device admin!");
		}
	}

	public static void setKioskMode(Activity curActivity, boolean enable)
	{
		if (isDeviceOwnerApp(curActivity))
		{
			ActivityManager activityManager = (ActivityManager) curActivity.getSystemService(Context.ACTIVITY_SERVICE);
			// Acts only when the requested state differs from the current one; enabling while
			// locked or disabling while unlocked does nothing.
			if (enable && !activityManager.isInLockTaskMode())
			{
				Log.d(TAG, "PackageName: " + curActivity.getPackageName());
				tryLockTask(curActivity, 0);
			}
			else if (!enable && activityManager.isInLockTaskMode())
			{
				curActivity.stopLockTask();
			}
		}
		else
		{
			Log.w(TAG, "kiosk mode unavailable, because this app is no device owner");
		}
	}

	/**
	 * Posts startLockTask to the main thread after one second and, if it throws, schedules itself
	 * again with the count raised by one. Starting from 0 this gives up to 11 attempts, counts 0
	 * to 10, before count 11 returns without trying.
	 */
	public static void tryLockTask(final Activity activity, final int nNumberOfTries)
	{
		if (nNumberOfTries > 10)
		{
			return;
		}
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					Log.d(TAG, "Enabling lock mode");
					activity.startLockTask();
				}
				catch (Exception e)
				{
					Log.d(TAG, "Could not start lock task:" + e.getMessage());
					Log.e(TAG, Log.getStackTraceString(e));
					tryLockTask(activity, nNumberOfTries + 1);
				}
			}
		}, 1000);

	}

	public static boolean isActivitiyInKioskMode(Activity a)
	{
		ActivityManager manager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.isInLockTaskMode();
	}

}
