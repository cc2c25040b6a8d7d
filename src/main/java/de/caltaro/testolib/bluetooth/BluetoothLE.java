package de.caltaro.testolib.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Wraps the legacy LE scan API and keeps two maps keyed by BD_ADDR: devices seen by the scan and
 * devices handed to BleDevice for connecting. A device moves from the first map to the second in
 * createAndConnectLeDevice.
 */
public class BluetoothLE {
    private static final String TAG = "BluetoothLe";
    /**
     * connected or connecting devices; key=BD_ADDR
     */
    private final HashMap<String, BleDevice> m_mapConnectedDevices = new HashMap<>();
    private final HashSet<String > m_setOptions = new HashSet<>();
    private final Activity m_appActivity;
    /** * Bluetooth Management */
    private final BluetoothManager m_btManager;
    private final BluetoothAdapter m_btAdapter;
    /** * all discoverable devices; key=BD_ADDR */
    private final HashMap<String, ScanResult> m_mapDiscoveredDevices;
    private final BluetoothAdapter.LeScanCallback  m_leScanCallback;
    private final BroadcastReceiver m_btStatusChangedReceiver;

    private final Logging log = new Logging(Logging.LOG_CAT_WARNING);

    private long m_timeOfLastFoundLeDevices = SystemClock.elapsedRealtime();
    private boolean m_bBtLeScanRunning = false;

    public BluetoothLE(Activity appActivity){
        m_appActivity = appActivity;
        m_btManager = (BluetoothManager) m_appActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        m_btAdapter = m_btManager.getAdapter();
        m_mapDiscoveredDevices = new HashMap<>();
        // Device scan callback.
        m_leScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                        // The scan callback can run on a binder thread, so every map access below
                        // is guarded by that map's own lock.
                        if (device == null) {
                            return;
                        }
                        String strDeviceName = null;
                        String strDeviceAddress = null;
                        strDeviceAddress = device.getAddress();

                        // ignore devices that are already connected
                        synchronized (m_mapConnectedDevices) {
                            if (m_mapConnectedDevices.containsKey(strDeviceAddress)) {
                                BleDevice connectedDevice = m_mapConnectedDevices.get(strDeviceAddress);
                                // A stale entry that is neither connected nor connecting is
                                // dropped here, so a later connect() creates a fresh BleDevice
                                // from the new scan result instead of reusing the old one.
                                if (connectedDevice.isConnected() || connectedDevice.isConnecting()) {
                                    // ignore devices that are already connected
                                    log.d(TAG, "Discovered LE device which is already connected: " + device.getName() + device.getAddress());
                                    return;
                                } else {
                                    m_mapConnectedDevices.remove(strDeviceAddress);
                                }
                            }
                        }

                        synchronized (m_mapDiscoveredDevices) {
                            strDeviceName = device.getName();
                            // Devices without a name are logged but never listed, so
                            // getDiscoveredDevices never returns an entry with a null or empty
                            // name.
                            if (strDeviceName == null || strDeviceName.isEmpty()) {
                                log.d(TAG, "DeviceName is null");
                            }
                            else {
                                // The entry is replaced on every advertisement, which refreshes
                                // its timestamp and keeps it from expiring in cleanUpScanResults.
                                m_mapDiscoveredDevices.put(device.getAddress(), new ScanResult(device, getCurrentTimeStamp()));
                            }

                            log.d(TAG, "Discovered LE Device: " + strDeviceName);
                        }
                    }
                };

        // Registers broadcast receiver for Bluetooth status change.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        m_btStatusChangedReceiver = new BroadcastReceiver() {
            /* this is executed on the main thread */
            @Override
            public void onReceive(Context context, final Intent intent) {
                final String action = intent.getAction();
                // A discovery-finished broadcast, for example after connect() cancels discovery,
                // is followed by a scan restart, but only while a scan was requested.
                if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    if (m_bBtLeScanRunning)
                    {
                        log.w(TAG, "Bluetooth ACTION_DISCOVERY_FINISHED restarting BleScan");
                        stopScan();
                        startScan();
                    }
                }
                else
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int newBTState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only STATE_OFF and STATE_ON restart the scan; the intermediate TURNING
                    // states are logged and otherwise ignored.
                    switch(newBTState)
                    {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_ON:
                            if (m_bBtLeScanRunning)
                            {
                                log.w(TAG, "Bluetooth ACTION_STATE_CHANGED restarting BleScan");
                                stopScan();
                                startScan();
                            }
                            break;
                    }

                    log.w(TAG, "Bluetooth ACTION_STATE_CHANGED state changed intent:" + intent.toString() + newBTState);
                }
            }
        };
        // Registered on the application context, and unregistered when the activity that created
        // this wrapper is destroyed.
        m_appActivity.getApplicationContext().registerReceiver(m_btStatusChangedReceiver, filter);
        m_appActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == m_appActivity) {
                    m_appActivity.getApplicationContext().unregisterReceiver(m_btStatusChangedReceiver);
                    m_appActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    /**
     * Check if bluetooth is available on smart device.
     *
     * @return true, false
     */
    public boolean isBluetoothAvailable()
    {
        boolean bRet = (null != m_btAdapter);
        return bRet;
    }

    /**
     * Check if bluetooth is enabled on smart device.
     *
     * @return true, false
     */
    public boolean isBluetoothEnabled()
    {
        boolean bRet = (isBluetoothAvailable() && m_btAdapter.isEnabled());
        return bRet;
    }

    /**
     * Try to enable Bluetooth on the smart device.
     */
    public void enableBluetooth()
    {
        if (null != m_btAdapter) {
            m_btAdapter.enable();
        }
    }
    /**
     * Options are collected here and shared with every BleDevice, which reads them at each connect,
     * so options added later reach devices that already exist too.
     */
    public void setOption(String option){
        m_setOptions.add(option);
    }
    public void startScan()
    {
        if (null != m_btAdapter) {
            // The flag records that a scan was requested. The receiver and getDiscoveredDevices
            // use it to decide whether to restart the scan.
            m_bBtLeScanRunning = true;
            // Resets the idle timer so a fresh scan gets the full 60 s before getDiscoveredDevices
            // restarts it again.
            m_timeOfLastFoundLeDevices = SystemClock.elapsedRealtime();
            m_btAdapter.startLeScan(m_leScanCallback);
        }
    }

    public void stopScan()
    {
        if (null != m_btAdapter) {
            m_bBtLeScanRunning = false;
            m_btAdapter.stopLeScan(m_leScanCallback);
        }
    }

    public String[] getDiscoveredDevices()
    {
        Vector<String> vecDiscovered = new Vector<>();

        // Expired entries are pruned first, so the list holds only devices seen within the last 30
        // s.
        cleanUpScanResults();

        synchronized (m_mapDiscoveredDevices)
        {
            Collection<ScanResult> lstScanRes = m_mapDiscoveredDevices.values();

            for (ScanResult sr : lstScanRes) {
                // Each entry is "name;address", for example "Probe;00:11:22:33:44:55".
                vecDiscovered.add(sr.device().getName() + ";" + sr.device().getAddress());
            }
        }
        if (m_bBtLeScanRunning)
        {
            if (vecDiscovered.size() == 0)
            {
                final long timeDiff = SystemClock.elapsedRealtime() - m_timeOfLastFoundLeDevices;
                log.d(TAG, "getDiscoveredDevices: no devices found since " + timeDiff + " ms");
                // Restarts the scan after more than 60 s without any listed device, for example
                // when a poll at 61000 ms finds nothing.
                if (timeDiff > 60000)
                {
                    log.d(TAG, "getDiscoveredDevices: restarting BleScan");
                    stopScan();
                    startScan();
                }
            }
            else
            {
                // set it only if one or more devices were found
                m_timeOfLastFoundLeDevices = SystemClock.elapsedRealtime();
            }
        }

        String[] strDiscoveredArray = vecDiscovered.toArray(new String[vecDiscovered.size()]);
        return strDiscoveredArray;
    }

    /**
     * Connect a Bluetooth LE device with the given address.
     *
     * @param strDeviceAddress The BD_ADDR of the device to connect
     */
    public void connect(String strDeviceAddress)
    {
        if (null != m_btAdapter) {
            // Cancels classic discovery before connecting; the resulting DISCOVERY_FINISHED
            // broadcast restarts a running LE scan.
            m_btAdapter.cancelDiscovery();
        }

        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress))
            {
                // already known device: just call connect again
                m_mapConnectedDevices.get(strDeviceAddress)
                        .connect();
            }
            else
            {
                // Does nothing if the address is not in the discovered map, so a device that was
                // never scanned or has already expired cannot be connected.
                createAndConnectLeDevice(strDeviceAddress);
            }
        }
    }


    /**
     * Cancels a pending connect.
     *
     * @param strDeviceAddress The BD_ADDR of the device to connect
     */
    public void cancelConnect(String strDeviceAddress){

        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress))
            {
                m_mapConnectedDevices.get(strDeviceAddress).cancelConnect();
            }
        }
    }
    /**
     * Disconnect a Bluetooth LE device with the given address.
     *
     * @param strDeviceAddress The BD_ADDR of the device to disconnect
     */
    public void disconnect(String strDeviceAddress)
    {
        synchronized (m_mapConnectedDevices)	{
            if (m_mapConnectedDevices.containsKey(strDeviceAddress)) 	{
                m_mapConnectedDevices.get(strDeviceAddress).disconnect();
                // The entry is removed right after disconnect(), so a later connect() needs the
                // device to be rediscovered.
                m_mapConnectedDevices.remove(strDeviceAddress);
            }
        }
    }

    /**
     * Check if this Bluetooth LE device is connecting.
     *
     * @param strDeviceAddress The BD_ADDR of the device to check
     */
    public boolean isConnecting(String strDeviceAddress){
        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress))
            {
                return m_mapConnectedDevices.get(strDeviceAddress).isConnecting();
            }
        }
        return false;
    }

    /**
     * Check if this Bluetooth LE device is really connected (includes service discovery).
     *
     * @param strDeviceAddress The BD_ADDR of the device to check
     */
    public boolean isConnected(String strDeviceAddress) {
        boolean ret = false;
        synchronized (m_mapConnectedDevices) {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress)) {
                // A device counts as connected only once service discovery has also finished.
                ret = m_mapConnectedDevices.get(strDeviceAddress).isConnected();
                if (ret) {
                    ret = m_mapConnectedDevices
                            .get(strDeviceAddress)
                            .servicesDiscovered();
                }
            }
        }
        return ret;
    }

    /**
     * Set the operation mode for the given characteristic of the given Bluetooth LE device.
     *
     * @param strDeviceAddress The BD_ADDR of the device
     */
    public void setCharacteristicMode(String strDeviceAddress, String strServiceUuid, String strCharacteristicUuid, int characteristicMode)
    {
        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress)) {
                m_mapConnectedDevices
                        .get(strDeviceAddress)
                        .setCharacteristicMode(strServiceUuid, strCharacteristicUuid, characteristicMode);
            }
        }
    }

    /**
     * Write the data (value) to the given characteristic of the given Bluetooth LE device.
     *
     * @param strDeviceAddress The BD_ADDR of the device
     */
    public void write(String strDeviceAddress, String strServiceUuid, String strCharacteristicUuid, byte[] bWriteData, boolean useNotification)
    {
        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress))
            {
                m_mapConnectedDevices
                        .get(strDeviceAddress)
                        .write(strServiceUuid, strCharacteristicUuid, bWriteData, useNotification);
            }
        }
    }

    /**
     * This function reads the notification buffer.
     *
     * @param strDeviceAddress The BD_ADDR of the device to read the buffer from.
     * @param strCharacteristicUuid The UUID of the characteristic which should be used.
     * @param size The most bytes to return.
     * @return Returns the read buffer, empty if the device is not connected.
     */
    public byte[] readNotificationData(final String strDeviceAddress, final String strCharacteristicUuid, final int size)
    {
        // Returns an empty array, never null, when the address is unknown.
        byte[] readBuffer = new byte[0];
        synchronized (m_mapConnectedDevices) {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress)) {
                readBuffer = m_mapConnectedDevices.get(strDeviceAddress).readNotificationData(strCharacteristicUuid, size);
            }
        }
        return readBuffer;
    }

    /**
     * Read directly the desired information from a characteristic
     *
     */
    public byte[] readDataFromCharacteristic(final String strDeviceAddress, final String strServiceUuid, final String strCharacteristicUuid, final int size)    {
        byte[] readBuffer = new byte[0];

        synchronized (m_mapConnectedDevices)
        {
            if (m_mapConnectedDevices.containsKey(strDeviceAddress)){
                readBuffer = m_mapConnectedDevices.get(strDeviceAddress).
                        readDataFromCharacteristic(strServiceUuid, strCharacteristicUuid, size);
            }
        }
        return readBuffer;
    }

    /**
     * removes the device with the given address from the list of all discoverable devices
     */
    public void eraseFromConnectableDevicesList(String strDeviceAddress) {
        synchronized(m_mapDiscoveredDevices)    {
            if (m_mapDiscoveredDevices.containsKey(strDeviceAddress))   {
                m_mapDiscoveredDevices.remove(strDeviceAddress);
            }
        }
    }
    // ---------------------------- private methods -----------------------------------------------
    /**
     * Creates an instance of BleDevice.
     *
     * Searches in all discoverable devices for the given address.
     */
    private void createAndConnectLeDevice(String strDeviceAddress) {
        BluetoothDevice leBtDevice = null;
        synchronized(m_mapDiscoveredDevices) {
            if (m_mapDiscoveredDevices.containsKey(strDeviceAddress)) {
                leBtDevice = m_mapDiscoveredDevices.get(strDeviceAddress).device();
                // Removed from the discovered list while connecting, so it no longer appears in
                // getDiscoveredDevices.
                m_mapDiscoveredDevices.remove(strDeviceAddress);
            }
        }

        if (leBtDevice != null) {
            final BleDevice leDevice = new BleDevice(m_appActivity.getApplicationContext(), leBtDevice , m_setOptions);
            // connect() runs outside the discovered-devices lock; the caller already holds the
            // connected-devices lock, and the lock order is connected, then discovered, in both
            // the callback and connect().
            leDevice.connect();
            synchronized (m_mapConnectedDevices){
                m_mapConnectedDevices.put(strDeviceAddress, leDevice);
            }
        }
    }


    /**
     * Wall-clock time, unlike the elapsedRealtime idle timer, so a change to the system clock
     * shifts how entries expire.
     */
    private Long getCurrentTimeStamp(){
        return System.currentTimeMillis();
    }

    /**
     * removes all ScanResults from the discoverable devices list which are older than 30 seconds
     *
     */
    private void cleanUpScanResults(){
        // Addresses are collected first and removed afterwards, because removing while iterating
        // values() would throw ConcurrentModificationException.
        Vector<String> vecToDelete = new Vector<>();
        synchronized (m_mapDiscoveredDevices){
            Collection<ScanResult> lstScanRes = m_mapDiscoveredDevices.values();
            for (ScanResult sr: lstScanRes)   {
                Long age = getCurrentTimeStamp() - sr.timeStamp();
                if(age > 30000)  {
                    vecToDelete.add(sr.device().getAddress());
                }
            }
            for(String strDeviceAddress : vecToDelete)    {
                m_mapDiscoveredDevices.remove(strDeviceAddress);
            }
        }
    }
}
