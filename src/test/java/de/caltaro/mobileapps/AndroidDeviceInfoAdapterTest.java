/*
 * Checks the device info adapter against values the Robolectric shadows control: the 24-hour
 * setting and the always-finish-activities developer option from the settings provider, build
 * identity fields, disk sizes from StatFs, a vendor build property and the uptime.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoAdapterTest
{
    @Test
    public void timeFormatAndDeveloperSetting()
    {
        FlowhoodAppApplication app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        AndroidDeviceInfoAdapter adapter = new AndroidDeviceInfoAdapter(app);
        ContentResolver resolver = app.getContentResolver();
        // TIME_12_24 "24" reads as true for 24-hour time; "12" reads as false.
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        assertTrue(adapter.getTimeFormat());
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        assertFalse(adapter.getTimeFormat());

        // With the global setting unset, the option reads as off.
        assertFalse(adapter.getDeveloperSettingAlwaysFinishActivities());
        Settings.Global.putInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(adapter.getDeveloperSettingAlwaysFinishActivities());
        Settings.Global.putInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        assertFalse(adapter.getDeveloperSettingAlwaysFinishActivities());
    }

    @Test
    public void deviceIdentityDiskBuildVersionAndUptime()
    {
        // The release, manufacturer and model are overridden so their expected values are known.
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setManufacturer("Caltaro");
        ShadowBuild.setModel("Probe");
        // Fields not overridden are compared with whatever Build holds under Robolectric.
        assertEquals(Build.SERIAL, AndroidDeviceInfoAdapter.getSerialNumber());
        assertEquals("15", AndroidDeviceInfoAdapter.getSystemVersion());
        assertEquals("Caltaro", AndroidDeviceInfoAdapter.getDeviceManufacturer());
        assertEquals("Probe", AndroidDeviceInfoAdapter.getDeviceModel());
        assertEquals(Build.PRODUCT, AndroidDeviceInfoAdapter.getDeviceProduct());
        assertEquals(Build.HARDWARE, AndroidDeviceInfoAdapter.getDeviceHardware());
        assertEquals(Build.BRAND, AndroidDeviceInfoAdapter.getDeviceBrand());
        assertEquals("android", AndroidDeviceInfoAdapter.getDeviceOSSystem());
        assertEquals("Supportet in API 21", AndroidDeviceInfoAdapter.getDeviceSupportetAbis());

        // 4096-byte blocks: 2048 blocks in all (8 MB), 768 free (3 MB).
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2048, 768, 512);
        // The free size uses the 768 free blocks; the 512 available ones would give 2 MB instead
        // of 3.
        assertEquals(8, AndroidDeviceInfoAdapter.getTotalMegaBytesOnDisk());
        assertEquals(3, AndroidDeviceInfoAdapter.getFreeMegaBytesOnDisk());

        // Without the property the version is an empty string rather than null.
        assertEquals("", AndroidDeviceInfoAdapter.getCustomBuildVersion());
        ShadowSystemProperties.override("ro.mediatek.version.release", "ALPS.W10");
        assertEquals("ALPS.W10", AndroidDeviceInfoAdapter.getCustomBuildVersion());

        // Moving the clock makes the uptime nonzero, and it must equal elapsedRealtime, which
        // counts time including deep sleep.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertEquals(SystemClock.elapsedRealtime(), AndroidDeviceInfoAdapter.getSystemUptimeMilliseconds());
    }
}
