/*
 * Device-admin receiver whose callbacks only log, except onDisableRequested. That method returns
 * the warning text the system shows the user before admin rights are removed.
 */
package de.caltaro.mobileapps;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdminReceiver extends DeviceAdminReceiver {

    public static final String TAG = "AdminReceiver";

    public AdminReceiver() {
        super();
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        Log.d(TAG, "onEnabled");

    }
    @Override
    public void onDisabled(Context context, Intent intent)
    {
        Log.d(TAG, "onDisabled");
    }
    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        Log.d(TAG, "onLockTaskModeEntering");
    }
    @Override
    public void onLockTaskModeExiting(Context context, Intent intent)
    {
        Log.d(TAG, "onLockTaskModeExiting");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        return("Warning: Device Admin is going to be disabled!");
    }
}
