/*
 * Drives BluetoothLE and BleDevice against Robolectric's Bluetooth shadows, playing the remote
 * device by calling the GATT callback the code registered. advertise feeds scan results through
 * the one registered LE scan callback, and lastGatt picks the newest GATT, since each connect
 * attempt opens a new one. connectProbe and connectAgain add a discoverable service before
 * reporting the link as up, so a probe counts as connected when they return. Tests that watch
 * writes or reads swap a recording callback into the shadow GATT and keep the library's own
 * callback, so they can deliver completions themselves.
 */
package de.caltaro.testolib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest
{
    /**
     * PROBE is the address every test connects to; SERVICE and CHARACTERISTIC are short ids on the
     * Bluetooth base UUID.
     */
    private static final String PROBE = "00:11:22:33:44:55";
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * CCCD is the standard Client Characteristic Configuration descriptor, which
     * setCharacteristicMode writes to.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private ActivityController<FlowhoodAppApplication> controller;
    private FlowhoodAppApplication app;
    private BluetoothAdapter adapter;
    private BluetoothLE ble;

    @Before
    public void createAsQtDoes()
    {
        // The controller is kept so theStatusReceiverGoesWithTheActivity can take the activity
        // through its full shutdown.
        controller = Robolectric.buildActivity(FlowhoodAppApplication.class).setup();
        app = controller.get();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ble = new BluetoothLE(app);
    }

    private BluetoothDevice advertise(String address, String name)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // getSingleLeScanCallback expects exactly one registered callback, so a scan must be
        // running; the scan record is empty and the RSSI is -60.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    private static BluetoothGatt lastGatt(BluetoothDevice device)
    {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect attempt or retry creates a new BluetoothGatt, and the last one in the list
        // is the one still in use.
        return gatts.get(gatts.size() - 1);
    }

    private static void changeState(BluetoothGatt gatt, int newState)
    {
        // This calls the callback the library passed to connectGatt, always with GATT_SUCCESS, as
        // the remote device would.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, newState);
    }

    /** Connects a discovered probe whose GATT offers one readable, writable, notifying characteristic. */
    private BluetoothGattCharacteristic connectProbe()
    {
        ble.startScan();
        advertise(PROBE, "Probe");
        return connectAgain();
    }

    /** Connects the probe that is known already, as connectProbe does. */
    private BluetoothGattCharacteristic connectAgain()
    {
        ble.connect(PROBE);
        BluetoothGatt gatt = lastGatt(adapter.getRemoteDevice(PROBE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor is made writable so the mode test can see the value setCharacteristicMode
        // writes into it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // With a service offered before the link comes up, the discovery the library starts on
        // connection completes at once. The probe is then connected rather than left connecting,
        // unlike in connectDiscoversServicesAndRetries, which offers no service.
        shadowOf(gatt).addDiscoverableService(service);
        changeState(gatt, BluetoothProfile.STATE_CONNECTED);
        assertTrue(ble.isConnected(PROBE));
        return characteristic;
    }

    @Test
    public void availableEnabledAndEnable()
    {
        assertTrue(ble.isBluetoothAvailable());
        shadowOf(adapter).setEnabled(false);
        assertFalse(ble.isBluetoothEnabled());
        ble.enableBluetooth();
        // Robolectric turns the adapter on as soon as enableBluetooth asks for it.
        assertTrue(ble.isBluetoothEnabled());
    }

    @Test
    public void scanListsNamedDevicesExpiresAndRestarts()
    {
        ble.startScan();
        // startScan registers exactly one LE scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        advertise(PROBE, "Probe");
        advertise("00:11:22:33:44:66", null);
        // A device with no name is left out, and each entry is formatted as name;address.
        assertArrayEquals(new String[] {"Probe;" + PROBE}, ble.getDiscoveredDevices());

        // The platform drops the scan; nothing is seen for 31 s (expired) and then for 61 s (restart).
        adapter.stopLeScan(shadowOf(adapter).getSingleLeScanCallback());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals(0, ble.getDiscoveredDevices().length);
        // After the scan is dropped no callback is registered, so the 31 s gap is seen only
        // through the emptied device list.
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(0, ble.getDiscoveredDevices().length);
        // With no results for 61 s in total, the library has registered a new scan callback on its
        // own.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        advertise(PROBE, "Probe");
        ble.eraseFromConnectableDevicesList(PROBE);
        // Erasing the address removes the probe that was just advertised again.
        assertEquals(0, ble.getDiscoveredDevices().length);
        ble.stopScan();
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void connectDiscoversServicesAndRetries()
    {
        ble.connect(PROBE);
        // Connecting to an address that no scan has reported starts nothing.
        assertFalse(ble.isConnecting(PROBE));

        ble.startScan();
        BluetoothDevice device = advertise(PROBE, "Probe");
        // This option makes the library ask for high connection priority once the link is up, as
        // checked after STATE_CONNECTED below.
        ble.setOption("useHighPriorityConnection");
        ble.connect(PROBE);
        // A device being connected is removed from the discovered list.
        assertEquals(0, ble.getDiscoveredDevices().length);
        assertTrue(ble.isConnecting(PROBE));

        // Two failed attempts are retried, the third is the last.
        changeState(lastGatt(device), BluetoothProfile.STATE_DISCONNECTED);
        changeState(lastGatt(device), BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        // Each failed attempt closes its own GATT before the retry opens a new one.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        changeState(lastGatt(device), BluetoothProfile.STATE_DISCONNECTED);
        // The third failure opens no fourth GATT and ends the connecting state.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        assertFalse(ble.isConnecting(PROBE));

        // The probe can still be connected after the retries gave up, even though it is no longer
        // in the discovered list.
        ble.connect(PROBE);
        BluetoothGatt gatt = lastGatt(device);
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        changeState(gatt, BluetoothProfile.STATE_CONNECTED);
        assertTrue(ble.isConnecting(PROBE));
        // A link that is up but has not finished service discovery still counts as connecting.
        assertFalse(ble.isConnected(PROBE));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).getConnectionPriority());
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Only a successful service discovery moves the probe from connecting to connected.
        assertFalse(ble.isConnecting(PROBE));
        assertTrue(ble.isConnected(PROBE));

        ble.disconnect(PROBE);
        // disconnect closes the GATT as well as clearing the connected state.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(ble.isConnected(PROBE));
    }

    @Test
    public void aDisconnectedDeviceConnectsAnew()
    {
        BluetoothDevice probe = adapter.getRemoteDevice(PROBE);
        // BleDevice is built directly here, with an empty set for its third argument and no scan
        // beforehand.
        BleDevice device = new BleDevice(app, probe, new HashSet<>());
        device.connect();
        changeState(lastGatt(probe), BluetoothProfile.STATE_CONNECTED);
        device.disconnect();
        assertFalse(device.isConnected());
        device.connect();
        changeState(lastGatt(probe), BluetoothProfile.STATE_CONNECTED);
        // After a disconnect, a second connect opens a new GATT and waits for discovery again
        // instead of reporting itself connected at once.
        assertTrue(device.isConnecting());
    }

    @Test
    public void theStatusReceiverGoesWithTheActivity()
    {
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // One receiver for adapter state changes is registered on the application while the
        // activity lives.
        assertEquals(1, shadowOf(app.getApplication()).getReceiversForIntent(stateChanged).size());
        controller.pause().stop().destroy();
        // Destroying the activity unregisters that receiver, so none is left behind.
        assertEquals(0, shadowOf(app.getApplication()).getReceiversForIntent(stateChanged).size());
    }

    @Test
    public void cancelConnectClosesTheGatt()
    {
        ble.startScan();
        BluetoothDevice device = advertise(PROBE, "Probe");
        ble.connect(PROBE);
        ble.cancelConnect(PROBE);
        // Cancelling while the link is still being made closes the GATT that connect opened.
        assertTrue(shadowOf(lastGatt(device)).isClosed());
        assertFalse(ble.isConnecting(PROBE));

        // Cancelled once the link is up, the probe is not left connecting, and a new connect discovers it anew.
        connectAgain();
        ble.cancelConnect(PROBE);
        assertFalse(ble.isConnecting(PROBE));
        connectAgain();
    }

    @Test
    public void characteristicModesWriteTheConfigDescriptor()
    {
        // Mode 1 writes the notification value, 2 the indication value and 0 the disable value
        // into the CCCD.
        BluetoothGattCharacteristic characteristic = connectProbe();
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        ble.setCharacteristicMode(PROBE, SERVICE, CHARACTERISTIC, 1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        ble.setCharacteristicMode(PROBE, SERVICE, CHARACTERISTIC, 2);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, cccd.getValue());
        ble.setCharacteristicMode(PROBE, SERVICE, CHARACTERISTIC, 0);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd.getValue());
    }

    @Test
    public void writesGoOutOneAtATime()
    {
        BluetoothGattCharacteristic characteristic = connectProbe();
        BluetoothGatt gatt = lastGatt(adapter.getRemoteDevice(PROBE));
        BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
        List<String> written = new ArrayList<>();
        // The shadow GATT reports each write to this recorder instead of to the library, so a
        // write only completes when the test passes it to the library's kept callback.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
            {
                written.add(new String(c.getValue()) + "/" + c.getWriteType());
            }
        });
        ble.write(PROBE, SERVICE, CHARACTERISTIC, "one".getBytes(), true);
        ble.write(PROBE, SERVICE, CHARACTERISTIC, "two".getBytes(), false);
        // The second write is held back until the first completes; a true flag selects the default
        // write type.
        assertEquals(Arrays.asList("one/" + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), written);
        device.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        // Once the first write is acknowledged, the queued one goes out with the no-response write
        // type, as its false flag asked.
        assertEquals(Arrays.asList("one/" + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                "two/" + BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE), written);
    }

    @Test
    public void notificationsAndReadsAreBuffered()
    {
        BluetoothGattCharacteristic characteristic = connectProbe();
        BluetoothGatt gatt = lastGatt(adapter.getRemoteDevice(PROBE));
        characteristic.setValue(new byte[] {1, 2, 3, 4, 5});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // Notification bytes are buffered per device and characteristic; each read takes up to the
        // asked count and removes what it returns.
        assertArrayEquals(new byte[] {1, 2, 3}, ble.readNotificationData(PROBE, CHARACTERISTIC, 3));
        assertArrayEquals(new byte[] {4, 5}, ble.readNotificationData(PROBE, CHARACTERISTIC, 8));
        // An address with no connection yields an empty array rather than failing.
        assertEquals(0, ble.readNotificationData("00:00:00:00:00:01", CHARACTERISTIC, 8).length);

        // With no other traffic, the first poll sends the read out; the device answers later.
        BluetoothGattCallback device = shadowOf(gatt).getGattCallback();
        List<String> read = new ArrayList<>();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
            {
                read.add(c.getUuid().toString());
            }
        });
        characteristic.setValue(new byte[] {0x42, 0x17, 0x2a});
        // The first poll only sends the read request and returns nothing yet.
        assertEquals(0, ble.readDataFromCharacteristic(PROBE, SERVICE, CHARACTERISTIC, 8).length);
        assertEquals(Arrays.asList(CHARACTERISTIC), read);
        device.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        // After a successful read answer, the next poll returns the characteristic's value.
        assertArrayEquals(new byte[] {0x42, 0x17, 0x2a}, ble.readDataFromCharacteristic(PROBE, SERVICE, CHARACTERISTIC, 8));
        device.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        // A failed read answer leaves nothing to return.
        assertEquals(0, ble.readDataFromCharacteristic(PROBE, SERVICE, CHARACTERISTIC, 8).length);
    }
}
