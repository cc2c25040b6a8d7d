/*
 * Checks kiosk mode with and without device-owner rights, using Robolectric's DevicePolicyManager.
 * Each test starts a fresh activity, but the static allowed-package list must be emptied first.
 * Kiosk mode is only entered after the main looper runs, so the tests idle the looper before
 * checking the result.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidKioskModeAdapterTest
{
    private FlowhoodAppApplication app;
    private DevicePolicyManager policies;
    private ComponentName admin;

    @Before
    public void startApp()
    {
        // mAllowedPackages is static and outlives each test, so packages added by one test would
        // otherwise leak into the next one's lock-task list.
        AndroidKioskModeAdapter.mAllowedPackages.clear();
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        policies = app.getSystemService(DevicePolicyManager.class);
        // The admin component must match the one initKioskMode passes to the policy manager, or
        // the lock-task package assertion reads a different admin's list.
        admin = new ComponentName(app, AdminReceiver.class);
    }

    @Test
    public void withoutDeviceOwnerNothingIsLocked()
    {
        assertFalse(AndroidKioskModeAdapter.isDeviceOwnerApp(app));
        AndroidKioskModeAdapter.initKioskMode(app);
        // Without device-owner rights, initKioskMode adds nothing to the static list, not even the
        // app's own package.
        assertTrue(AndroidKioskModeAdapter.mAllowedPackages.isEmpty());
        AndroidKioskModeAdapter.setKioskMode(app, true);
        // The looper is idled for 2 s, longer than the 1 s the device-owner test needs, so any
        // delayed request has had time to run and still locks nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(app));
    }

    @Test
    public void deviceOwnerLocksTheAllowedPackages()
    {
        shadowOf(policies).setDeviceOwner(admin);
        AndroidKioskModeAdapter.addAllowedPackage("com.example.viewer");
        AndroidKioskModeAdapter.initKioskMode(app);
        // The app's own package comes first, followed by the added packages in the order they were
        // added.
        assertArrayEquals(new String[] {app.getPackageName(), "com.example.viewer"}, policies.getLockTaskPackages(admin));

        AndroidKioskModeAdapter.setKioskMode(app, true);
        // Entering kiosk mode is deferred to the main looper, so the activity is not yet locked
        // when setKioskMode returns.
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AndroidKioskModeAdapter.isActivitiyInKioskMode(app));
        AndroidKioskModeAdapter.setKioskMode(app, false);
        // Leaving kiosk mode takes effect at once, with no looper idling in between.
        assertFalse(AndroidKioskModeAdapter.isActivitiyInKioskMode(app));
    }
}
