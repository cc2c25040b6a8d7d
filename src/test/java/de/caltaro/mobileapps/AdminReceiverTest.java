/*
 * Checks the manifest entry of the device admin receiver, guarded by the bind permission and
 * carrying the admin metadata, and the text returned when disabling it is requested.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest
{
    @Test
    public void declaredAsDeviceAdminWithItsWarning() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed here, or receiver.metaData would be null.
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(
                new ComponentName(context, AdminReceiver.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission);
        assertEquals(true, receiver.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
        // The returned text is compared through toString, so any CharSequence with this content
        // passes.
        assertEquals("Warning: Device Admin is going to be disabled!",
                new AdminReceiver().onDisableRequested(context, new Intent()).toString());
    }
}
