/*
 * broadcastReceived only records its four arguments through QtCalls.
 */
package qtside;

import de.caltaro.mobileapps.AndroidBatteryInfoAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The Qt program's side of AndroidBatteryInfoAdapter's native callback: records it. */
@Implements(AndroidBatteryInfoAdapter.class)
public class ShadowAndroidBatteryInfoAdapter extends ShadowBroadcastReceiver
{
    @Implementation
    protected static void broadcastReceived(long qObject, int status, int plugged, int level)
    {
        QtCalls.record("broadcastReceived", qObject, status, plugged, level);
    }
}
