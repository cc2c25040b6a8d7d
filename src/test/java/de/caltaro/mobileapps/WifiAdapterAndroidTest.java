/*
 * Drives WifiAdapterAndroid against Robolectric's WifiManager and checks the platform objects the
 * adapter leaves behind. These cover radio switching, scanning, the lock, per-mode network
 * configurations, connecting, connection text, hotspot fallbacks and the settings screens. Setup
 * clears the static QtCalls record, builds a fresh activity and gives the manager a known DhcpInfo
 * before the adapter is created. The broadcast test then checks the order and arguments of the
 * calls the adapter forwards to the Qt side.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import qtside.QtCalls;

@RunWith(RobolectricTestRunner.class)
public class WifiAdapterAndroidTest
{
    private FlowhoodAppApplication app;
    private WifiManager wifi;
    private WifiAdapterAndroid adapter;

    @Before
    public void createAsQtDoes()
    {
        // CALLS is a static log of forwarded calls, so each test must start from an empty list for
        // the exact-list comparison in broadcastsReachQt to hold.
        QtCalls.CALLS.clear();
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        wifi = app.getSystemService(WifiManager.class);
        // This gives getDhcpInfo a known object, which connectionAndDhcpInfo compares by identity.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // The adapter built here on the activity is also the one whose broadcast handling
        // broadcastsReachQt checks.
        adapter = new WifiAdapterAndroid(app);
    }

    @Test
    public void switchScanAndLock()
    {
        assertTrue(adapter.disableWifi());
        assertFalse(adapter.isWifiEnabled());
        assertTrue(adapter.enableWifi());
        assertTrue(adapter.isWifiEnabled());

        ScanResult strong = new ScanResult();
        strong.level = -50;
        ScanResult weak = new ScanResult();
        weak.level = -95;
        shadowOf(wifi).setScanResults(Arrays.asList(strong, weak));
        assertTrue(adapter.startScan());
        // The results come back in the order the manager gave them, with each raw RSSI level
        // replaced by its step on a 100-step scale.
        ScanResult[] results = adapter.getScanResults();
        assertEquals(WifiManager.calculateSignalLevel(-50, 100), results[0].level);
        assertEquals(WifiManager.calculateSignalLevel(-95, 100), results[1].level);
        // The weak result must stay at or above 0 and the strong one at or below 99, the two ends
        // of a 100-step scale.
        assertTrue(results[1].level >= 0 && results[0].level <= 99);

        // The adapter's lock is a multicast lock, and lockWifi and releaseWifiLock acquire and
        // release it; isWifiLocked reports its held state.
        assertTrue(ReflectionHelpers.getField(adapter, "m_wifiLock") instanceof WifiManager.MulticastLock);
        adapter.lockWifi();
        assertTrue(adapter.isWifiLocked());
        adapter.releaseWifiLock();
        assertFalse(adapter.isWifiLocked());
    }

    @Test
    public void addConfigurationPerSecurityMode()
    {
        // The mode codes are 0 open, 1 WEP, 2 WPA pre-shared key and 3 EAP; the last argument sets
        // hiddenSSID, and the result is the new network id.
        int open = adapter.addConfiguration("Open", "", "", 0, false);
        int wep = adapter.addConfiguration("Wep", "", "wepkey", 1, false);
        int wpa = adapter.addConfiguration("Wpa", "", "secret", 2, true);
        int eap = adapter.addConfiguration("Eap", "user", "pass", 3, false);
        // An unknown mode code such as 7 returns -1 and adds no configuration, so only four are
        // counted later.
        assertEquals(-1, adapter.addConfiguration("Other", "", "", 7, false));

        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(open);
        // The SSID is stored wrapped in double quotes, as the platform expects for a plain-text
        // SSID.
        assertEquals("\"Open\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The WEP key is quoted into slot 0, just as the WPA pre-shared key below is quoted.
        assertEquals("\"wepkey\"", shadowOf(wifi).getWifiConfiguration(wep).wepKeys[0]);
        config = shadowOf(wifi).getWifiConfiguration(wpa);
        assertEquals("\"secret\"", config.preSharedKey);
        assertTrue(config.hiddenSSID);
        config = shadowOf(wifi).getWifiConfiguration(eap);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        // For EAP the user name goes into the enterprise identity unquoted, and hiddenSSID follows
        // the false argument.
        assertEquals("user", config.enterpriseConfig.getIdentity());
        assertFalse(config.hiddenSSID);
        // The array and list getters report the same set of configurations: 4 before the removal
        // and 3 after it.
        assertEquals(4, adapter.getConfiguredNetworksArray().length);

        assertTrue(adapter.removeNetwork(open));
        assertEquals(3, adapter.getConfiguredNetworks().size());
    }

    @Test
    public void connectToConfiguredAndUnknownNetworks()
    {
        adapter.enableWifi();
        int known = adapter.addConfiguration("Known", "", "secret", 2, false);
        assertTrue(adapter.connectToConfiguredWifi(known));
        // The adapter enables the network by the id it was given, asking the manager to disable
        // all others.
        assertEquals(known, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // An id that was never added makes the connect call return false.
        assertFalse(adapter.connectToConfiguredWifi(known + 100));

        assertTrue(adapter.connectToUnknownWifi(WifiAdapterAndroid.createOpenWifiConfiguration("Cafe")));
        // This accepts the same mode codes as addConfiguration; it adds the network and then
        // connects to it.
        assertTrue(adapter.connectToAnyUnknownWifi("Lab", "", "labkey", 2));
        // With the unknown mode 9 the call fails and adds nothing, so the last configured network
        // is still the one from the line before.
        assertFalse(adapter.connectToAnyUnknownWifi("Lab", "", "labkey", 9));
        List<WifiConfiguration> networks = adapter.getConfiguredNetworks();
        assertEquals("\"Lab\"", networks.get(networks.size() - 1).SSID);
        // The network connected last is the one the successful unknown-network call just added.
        assertEquals(networks.get(networks.size() - 1).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        adapter.disconnectFromCurrentWifi();
    }

    @Test
    public void connectionAndDhcpInfo()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Lab");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setMacAddress("66:77:88:99:aa:bb");
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        // The connection text carries the SSID, BSSID and MAC address and ends with the RSSI
        // scaled to 100 steps.
        String text = adapter.getConnectionInfo();
        assertTrue(text, text.contains("Lab") && text.contains("00:11:22:33:44:55") && text.contains("66:77:88:99:aa:bb"));
        assertTrue(text, text.endsWith(",Level: " + WifiManager.calculateSignalLevel(-60, 100)));
        // getDhcpInfo hands back the manager's own object, not a copy.
        assertSame(wifi.getDhcpInfo(), adapter.getDhcpInfo());
    }

    @Test
    public void hotspotAnswersFalseWithoutThePlatformMethods()
    {
        // Robolectric's WifiManager lacks the access-point methods the adapter looks for, so every
        // hotspot query answers false or null.
        assertFalse(adapter.isApSupported());
        assertFalse(adapter.isWifiApEnabled());
        assertFalse(adapter.startWpa2AccessPoint("Probe", "secret", false));
        assertFalse(adapter.stopAccessPoint());
        assertNull(adapter.getWifiApConfiguration());
    }

    @Test
    public void settingsScreens()
    {
        // The two screen openers are reached through reflection and are checked by the activities
        // they start.
        ReflectionHelpers.callInstanceMethod(adapter, "openWifiSettings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ReflectionHelpers.callInstanceMethod(adapter, "openMobileHotspotSettings");
        // The hotspot screen is started by an explicit component rather than by an action.
        assertEquals("com.android.settings.TetherSettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broadcastsReachQt()
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Lab");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The access-point action and its state extra are spelled out as strings, and the state 13
        // should reach Qt unchanged.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        // Broadcasts are dispatched on the main looper, so idling it delivers all four in the
        // order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The SSID reaches Qt in quotes; wifi state 3 is the value of WIFI_STATE_ENABLED.
        assertEquals(Arrays.asList("onScanResultsAvailableAction[]", "onNetworkStateChangedAction[\"Lab\", CONNECTED]",
                "onWifiStateChangedAction[3]", "onWifiApStateChangedAction[13]"), QtCalls.CALLS);
    }
}
