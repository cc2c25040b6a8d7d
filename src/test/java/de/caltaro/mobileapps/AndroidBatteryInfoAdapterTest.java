/*
 * Checks that the battery adapter reports to Qt both the state already held in the sticky battery
 * broadcast when it is created and each later change, passing back first the handle it was created
 * with.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qtside.QtCalls;

@RunWith(RobolectricTestRunner.class)
public class AndroidBatteryInfoAdapterTest
{
    private static Intent battery(int level, int status, int plugged)
    {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void stickyStateAndChangesReachQt()
    {
        QtCalls.CALLS.clear();
        FlowhoodAppApplication app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        // Sent before the adapter exists, so only its sticky delivery at registration can produce
        // the first call.
        app.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        new AndroidBatteryInfoAdapter(app, 42L);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();
        // Each call reads handle, status, plugged, level: discharging is status 3 and unplugged is
        // 0, charging is 2 and USB power is 2.
        assertEquals(Arrays.asList("broadcastReceived[42, 3, 0, 40]", "broadcastReceived[42, 2, 2, 80]"), QtCalls.CALLS);
    }
}
