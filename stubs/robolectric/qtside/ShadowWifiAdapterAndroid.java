/*
 * Each of the four callbacks only records its arguments through QtCalls; the scan callback has
 * none and is recorded as "onScanResultsAvailableAction[]".
 */
package qtside;

import de.caltaro.mobileapps.WifiAdapterAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Qt program's side of WifiAdapterAndroid's native callbacks: records them. */
@Implements(WifiAdapterAndroid.class)
public class ShadowWifiAdapterAndroid
{
    @Implementation
    protected static void onScanResultsAvailableAction()
    {
        QtCalls.record("onScanResultsAvailableAction");
    }

    @Implementation
    protected static void onNetworkStateChangedAction(String sSSID, String sDetailedState)
    {
        QtCalls.record("onNetworkStateChangedAction", sSSID, sDetailedState);
    }

    @Implementation
    protected static void onWifiStateChangedAction(int WifiState)
    {
        QtCalls.record("onWifiStateChangedAction", WifiState);
    }

    @Implementation
    protected static void onWifiApStateChangedAction(int WifiState)
    {
        QtCalls.record("onWifiApStateChangedAction", WifiState);
    }
}
