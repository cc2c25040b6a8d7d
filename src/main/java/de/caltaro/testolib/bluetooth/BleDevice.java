package de.caltaro.testolib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class BleDevice {

    private static final String OPTION_USE_BLUETOOTHGATT_REFRESH = "useBluetoothGattRefresh";
    private static final String OPTION_USE_HIGH_PRIORITY_CONNECTION = "useHighPriorityConnection";

    /**
     * This is the standard 16-bit UUID 0x2902 of the Client Characteristic Configuration
     * descriptor written to turn notifications or indications on and off.
     */
    private final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * This is the total number of connectGatt attempts per connect(), counting the first one.
     */
    private static final int m_nNumMaxConnectRetries = 3;

    /**
     * Application context used for connecting to the GATT server
     */
    private final Context m_applicationContext;


    /**
     * Device for executing GATT functionality and communication
     */
    private final BluetoothDevice m_device;

    /**
     * GATT connection to the device
     */
    private BluetoothGatt m_gatt = null;


    /**
     * Flag if the device is currently in the process of being connected
     */
    private final AtomicBoolean m_bConnectInProgress = new AtomicBoolean(false);

    /**
     * The option set comes from the caller and is only queried on connect; its two recognised keys
     * are the constants above.
     */
    private final Set<String> m_setOptions;
    /**
     * Current retry-count for get the device to connect
     * This is needed as Android tends to have some issues with the stability of the connection
     */
    private int m_nNumCurrentConnectTries = 0;

    /**
     * Flag if the device is in the process of a read or write operation
     */
    private final AtomicBoolean m_bReadWriteInProgress = new AtomicBoolean(false);

    /**
     * List of read or write operations for the device that are currently pending
     */
    private final LinkedList<ReadWriteJob> m_lstReadWriteJobs = new LinkedList<>();

    /**
     * All notification data received from this device
     */
    private final HashMap<String, LinkedList<Byte>> m_mapNotificationData = new HashMap<>();

    /**
     * Data that was read from a characteristic
     */
    private final HashMap<String, LinkedList<Byte>> m_mapCharacteristicReadData = new HashMap<>();

    /**
     * determines if the GATT services have been discovered
     */
    private boolean m_bServicesDiscovered = false;

    /**
     * Current connection status of the GATT server
     */
    private final AtomicInteger m_nConnectionStatus = new AtomicInteger(BluetoothProfile.STATE_DISCONNECTED);

    private final Logging log = new Logging(Logging.LOG_CAT_WARNING);


    /**
     * Constructor of the BleDevice.
     *
     * @param applicationContext The context of the application for callbacks etc.
     * @param device             The device to use
     * @param options            options for compatability-relevant workarounds
     */
    BleDevice(Context applicationContext, BluetoothDevice device, HashSet<String> options) {
        m_applicationContext = applicationContext;
        m_device = device;
        m_setOptions = options;
    }


    /**
     * Checks if the services of the current connected device have been discovered
     *
     * @return true if discovered, false otherwise
     */
    boolean servicesDiscovered() {
        return m_bServicesDiscovered;
    }

    void connect() {
        // The check and the set are separate steps, so two callers at the same time could both
        // pass; compareAndSet would be needed for a single winner.
        if (m_bConnectInProgress.get()) {
            //we are already trying to establish a connection, so return
            return;
        }
        m_bConnectInProgress.set(true);
        connectGatt();
    }

    void cancelConnect() {
        m_bConnectInProgress.set(false);
        m_bServicesDiscovered = false;
        m_nNumCurrentConnectTries = 0;

        if (m_gatt != null) {
            try {
                m_gatt.close();
            } catch (Exception ex) {
                log.w(TAG, "Exception occured while trying to close connection: " + ex.getMessage());
            }
            // A closed gatt sends no more callbacks, so no disconnect event follows: the closed
            // object is dropped and the state reset here.
            m_gatt = null;
            m_nConnectionStatus.set(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Disconnects the device from the application
     */
    void disconnect() {
        if (m_gatt != null) {
            m_gatt.close();
            m_bServicesDiscovered = false;
            // As in cancelConnect, no disconnect event follows the close.
            m_gatt = null;
            m_nConnectionStatus.set(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Checks if the device is currently being connected to.
     *
     * @return true if the device is being connected to, false othwise
     */
    boolean isConnecting() {
        // Connecting covers both the phase before the link is up and the phase after
        // STATE_CONNECTED while services are still unknown.
        return (m_bConnectInProgress.get() || (m_bServicesDiscovered == false && m_nConnectionStatus.get() == BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * Checks if the device is currently connected
     *
     * @return True if the device is connected, false otherwise
     */
    boolean isConnected() {
        return (BluetoothProfile.STATE_CONNECTED == m_nConnectionStatus.get());
    }

    // ### communication related methods ###

    void setCharacteristicMode(String strServiceUuid, String strCharacteristicUuid, int nMode) {
        byte[] stopNotifyData = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // The two ternaries map the mode to the CCCD value: 2 gives the indication value, 1 gives
        // the notification value, and any other value gives the disable value. Only mode 0 turns
        // off local notification routing.
        byte[] enableNotifyData = Notifications.EnableNotification == nMode ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : stopNotifyData;
        byte[] data = Notifications.EnableIndication == nMode ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : enableNotifyData;
        boolean useNotifications = (Notifications.Disable != nMode);

        //prepare the payload
        WriteData writeData = new WriteData(CLIENT_CHARACTERISTIC_CONFIG, data, useNotifications);

        //set up the write job
        ReadWriteJob writeJob = new ReadWriteJob(ReadWriteJob.JOB_TYPE_WRITE, strServiceUuid, strCharacteristicUuid, writeData);
        queueReadWriteJob(writeJob);

        //send first job out to the device
        triggerReadWrite();
    }

    void write(String strServiceUuid, String strCharacteristicUuid, byte[] data, boolean bWithResponse) {
        //prepare the payload
        WriteData writeData = new WriteData(data, getWriteType(bWithResponse));

        //setup a new read/write-job
        ReadWriteJob writeJob = new ReadWriteJob(ReadWriteJob.JOB_TYPE_WRITE, strServiceUuid, strCharacteristicUuid, writeData);

        //queue the read/write job
        queueReadWriteJob(writeJob);

        //send first job out to the device
        triggerReadWrite();
    }

    byte[] readNotificationData(String strCharacteristicUuid, int nSize) {
        return readFromBuffer(m_mapNotificationData, strCharacteristicUuid, nSize);
    }

    byte[] readDataFromCharacteristic(String serviceUuid, String strCharacteristicUuid, int nSize) {
        // A read for the same service and characteristic is queued only once; repeated polling
        // adds no duplicate jobs. Queued write jobs to the same characteristic do not count.
        if (!isReadJobQueued(serviceUuid, strCharacteristicUuid)) {
            //setup a new read-job
            ReadWriteJob readJob = new ReadWriteJob(ReadWriteJob.JOB_TYPE_READ, serviceUuid, strCharacteristicUuid);

            //queue the read/write job
            queueReadWriteJob(readJob);

            //send first job out to the device
            triggerReadWrite();
        }

        // The read completes later in onCharacteristicRead, so this call returns whatever bytes
        // were buffered by earlier reads, which may be none at all.
        return readFromBuffer(m_mapCharacteristicReadData, strCharacteristicUuid, nSize);
    }
    // ### end of communication related methods ###

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     */
    private void connectGatt() {
        log.d(TAG, "connectGatt");
        // The counter is incremented before the attempt, so with m_nNumMaxConnectRetries = 3 the
        // first connect plus two retries gives three attempts in total before
        // handleConnectionState stops retrying.
        m_nNumCurrentConnectTries++;

        try {
            Class[] type = {Context.class, boolean.class, BluetoothGattCallback.class, int.class};
            Method m = m_device.getClass().getDeclaredMethod("connectGatt", type);
            if (m != null) {
                // Reflection reaches the four-argument connectGatt so the connection can be forced
                // onto the LE transport; autoConnect is false, so each attempt is a direct connect
                // that fails or succeeds once.
                m_gatt = (BluetoothGatt) m.invoke(m_device, m_applicationContext, false, m_gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            // Any reflection failure, including a missing method or an exception from invoke,
            // falls back to the three-argument overload, which leaves the transport choice to the
            // platform.
            m_gatt = m_device.connectGatt(m_applicationContext, false, m_gattCallback);
        }
    }

    /**
     * Write data to the characteristic or descriptor with the given UUIDs on the device
     *
     * @param readWriteJob
     * @return True if the write could be executed, false otherwise
     */
    private boolean executeWrite(ReadWriteJob readWriteJob) {
        boolean bWriteOperationExecuted = false;

        if (null != readWriteJob && null != readWriteJob.m_writeData) {
            if (m_gatt == null) {
                log.e(TAG, "Could not execute write, because m_gatt is null!!!");
                return false;
            }

            BluetoothGattService deviceService = m_gatt.getService(UUID.fromString(readWriteJob.m_strServiceUuid));
            if (null == deviceService) {
                log.e(TAG, "couldn't get service from BluetoothGatt!!!");
                return false;
            }

            BluetoothGattCharacteristic characteristic = deviceService.getCharacteristic(UUID.fromString(readWriteJob.m_strCharacteristicUuid));
            if (null == characteristic) {
                log.e(TAG, "couldn't get characteristic from BluetoothGattService");
                return false;
            }

            // WRITE_CHARACTERISTIC writes the characteristic value itself, and WRITE_DESCRIPTOR writes
            // the notification descriptor; any other target executes nothing and returns false.
            if (WriteData.WRITE_CHARACTERISTIC == readWriteJob.m_writeData.m_nWriteTarget) {
                // The write type is set on the shared characteristic object before each write,
                // because it persists on that object between writes.
                characteristic.setWriteType(readWriteJob.m_writeData.m_nWriteType);
                boolean bSetValSuccess = characteristic.setValue(readWriteJob.m_writeData.m_buffer);
                log.d(TAG, "characteristic.setValue returned " + bSetValSuccess);
                bWriteOperationExecuted = m_gatt.writeCharacteristic(characteristic);
            } else if (WriteData.WRITE_DESCRIPTOR == readWriteJob.m_writeData.m_nWriteTarget) {
                // A failure here is only logged; the descriptor write still goes ahead so the
                // device side is configured anyway.
                if (!m_gatt.setCharacteristicNotification(characteristic, readWriteJob.m_writeData.m_bUseNotifications)) {
                    log.e(TAG, "setCharacteristicNotification failed!!!");
                }

                // getDescriptor returns null when the characteristic has no 0x2902 descriptor.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(readWriteJob.m_writeData.m_strDescriptorUuid));
                if (null == descriptor) {
                    log.e(TAG, "couldn't get descriptor from characteristic");
                    return false;
                }
                boolean bSetValSuccess = descriptor.setValue(readWriteJob.m_writeData.m_buffer);
                log.d(TAG, "descriptor.setValue returned " + bSetValSuccess);
                bWriteOperationExecuted = m_gatt.writeDescriptor(descriptor);
            }
            log.d(TAG, "executeWrite: " + bWriteOperationExecuted);
        } else {
            log.e(TAG, "ReadWriteJob or WriteData is null!!!");
        }

        return bWriteOperationExecuted;
    }

    /**
     * Issues a read command on the device with the given service and characteristic UUID
     * @param readWriteJob The read-write-job containing job-related information for the read operation
     * @return True the read has been successfully issued, false otherwise
     */
    private boolean executeRead(ReadWriteJob readWriteJob) {
        boolean bReadOperationExecuted = false;

        if(null == readWriteJob) {
            log.e(TAG, "executeRead: ReadWriteJob is null!!!");
            return false;
        }

        //first, check for the correct job type and see if the m_gatt is not null
        if (ReadWriteJob.JOB_TYPE_READ == readWriteJob.m_nJobType && null != m_gatt) {
            BluetoothGattService deviceService = m_gatt.getService(UUID.fromString(readWriteJob.m_strServiceUuid));
            if (null == deviceService) {
                log.e(TAG, "couldn't get service from BluetoothGatt!!!");
                return false;
            }

            BluetoothGattCharacteristic characteristic = deviceService.getCharacteristic(UUID.fromString(readWriteJob.m_strCharacteristicUuid));
            if (null == characteristic) {
                log.e(TAG, "couldn't get characteristic from BluetoothGattService");
                return false;
            }

            bReadOperationExecuted = m_gatt.readCharacteristic(characteristic);
        }
        log.d(TAG, "executeRead: " + bReadOperationExecuted);
        return bReadOperationExecuted;
    }


    /**
     * Triggers a read-or-write-job on the device
     */
    private void triggerReadWrite() {
        log.d(TAG, "triggerReadWrite");
        // Only one GATT operation may be outstanding at a time, because Android rejects a new
        // request while another is pending; the flag stays set until the matching callback clears
        // it. It is checked and set in one step, because the app and the GATT callbacks trigger
        // from different threads.
        if (!m_bReadWriteInProgress.compareAndSet(false, true)) {
            return;
        }

        ReadWriteJob readWriteJob;
        //try to obtain a job to run
        synchronized (m_lstReadWriteJobs) {
            // The job is taken out before execution, so a failed job is lost and not retried.
            readWriteJob = m_lstReadWriteJobs.pollFirst();
        }

        // An empty queue releases the flag, so the next write or callback can start processing
        // again.
        if (null == readWriteJob) {
            //no job queued, reset the flag and return
            m_bReadWriteInProgress.set(false);
            log.d(TAG, "No data to write!!!");
            return;
        }

        if (ReadWriteJob.JOB_TYPE_READ == readWriteJob.m_nJobType) {
            // When the platform refuses to start the operation no callback will come, so the flag
            // is cleared here to keep the queue from stalling; the failed job is dropped and the
            // next job waits for the next trigger.
            if (!executeRead(readWriteJob)) {
                m_bReadWriteInProgress.set(false);
                log.e(TAG, "Error: Data could not be read from the device!!!");
            }
        } else if (readWriteJob.m_nJobType == ReadWriteJob.JOB_TYPE_WRITE) {
            if (null != readWriteJob.m_writeData) {
                if (!executeWrite(readWriteJob)) {
                    m_bReadWriteInProgress.set(false);
                    log.e(TAG, "Error: Data could not be written to the device!!!");
                }
            } else {
                m_bReadWriteInProgress.set(false);
            }
        }
    }

    /**
     * Appends the given job to the read-write-queue of the device
     *
     * @param readWriteJob The job to be queued
     */
    private void queueReadWriteJob(ReadWriteJob readWriteJob) {
        synchronized (m_lstReadWriteJobs) {
            m_lstReadWriteJobs.add(readWriteJob);
        }
    }

    private boolean isReadJobQueued(String serviceUuid, String strCharacteristicUuid) {
        synchronized (m_lstReadWriteJobs) {
            for (ReadWriteJob job : m_lstReadWriteJobs) {
                if (ReadWriteJob.JOB_TYPE_READ == job.m_nJobType && serviceUuid.equals(job.m_strServiceUuid)) {
                    if (strCharacteristicUuid.equals(job.m_strCharacteristicUuid)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Stores the given data for later usage inside the BleDevice class
     *
     * @param strCharacteristicUuid  The UUID of the characteristic that is associated with the data
     * @param data                   The data to be stored for the given characteristic UUID
     */
    private void storeNotificationData(String strCharacteristicUuid, byte[] data) {
        synchronized (m_mapNotificationData) {
            //first, try to find a previous list of notification data and get it, if there is one
            LinkedList<Byte> notifyData = new LinkedList<>();
            // A new list is used only for the first data of a UUID; later data is appended to the
            // same list, which is then put back into the map.
            if(m_mapNotificationData.containsKey(strCharacteristicUuid)) {
                notifyData = m_mapNotificationData.get(strCharacteristicUuid);
            }

            //write new data to candidate linked list
            for(byte dataByte : data) {
                notifyData.add(dataByte);
            }

            //store the new linked list into the map overwriting the previous entry
            m_mapNotificationData.put(strCharacteristicUuid, notifyData);
        }
    }

    /**
     * Stores the given data for later usage inside the BleDevice class
     *
     * @param strCharacteristicUuid  The UUID of the characteristic that is associated with the data
     * @param data                   The data to be stored for the given characteristic UUID
     */
    private void storeCharacteristicReadData(String strCharacteristicUuid, byte[] data) {
        synchronized (m_mapCharacteristicReadData) {
            //first, try to find a previous list of read data and get it, if there is one
            LinkedList<Byte> readData = new LinkedList<>();
            if(m_mapCharacteristicReadData.containsKey(strCharacteristicUuid)) {
                readData = m_mapCharacteristicReadData.get(strCharacteristicUuid);
            }

            //write new data to candidate linked list
            for(byte dataByte : data) {
                readData.add(dataByte);
            }

            //store the new linked list into the map overwriting the previous entry
            m_mapCharacteristicReadData.put(strCharacteristicUuid, readData);
        }
    }

    /**
     * Reads the given amount of data from the given map of byte-oriented data with the given key
     *
     * @param map   The map containing byte-oriented data
     * @param key   The key used to get the byte-oriented data
     * @param size  Maximum size to retrieve
     * @return Byte array that contains the given data
     */
    byte[] readFromBuffer(HashMap<String, LinkedList<Byte>> map, String key, int size) {
        // An unknown key yields an empty array, never null.
        byte[] returnData = new byte[0];
        synchronized (map) {
            LinkedList<Byte> notifyData = map.get(key);

            if (null != notifyData) {
                // The size is clamped to the bytes available: with 5 bytes buffered and size 8 the
                // result has 5 bytes, and with nothing buffered it is an empty array. Bytes
                // returned are removed from the buffer.
                if (notifyData.size() <= size) {
                    size = notifyData.size();
                }

                returnData = new byte[size];
                for (int i = 0; i < size; i++) {
                    returnData[i] = notifyData.pollFirst();
                }
            }

            return returnData;
        }
    }

    /**
     * Handles a change in the connection state of the BLE connection
     *
     * @param newState The new state of the connection
     */
    private void handleConnectionState(int newState) {
        if (BluetoothProfile.STATE_CONNECTED == newState) {
            //the connection has been established -> no need to retry
            m_bConnectInProgress.set(false);
            // Discovery starts anew on every connect, so isConnecting reports true until
            // onServicesDiscovered sets this flag.
            m_bServicesDiscovered = false;

            // The refresh must run before discoverServices so that discovery does not reuse
            // services cached from an earlier connection.
            if(m_setOptions.contains(OPTION_USE_BLUETOOTHGATT_REFRESH)) {
                refreshBluetoothGattDeviceCache();
            }

            if(m_setOptions.contains(OPTION_USE_HIGH_PRIORITY_CONNECTION)) {
                //request connection speed to be high
                requestHighPriorityConnection();
            }

            //try to discover services if the gatt has not been closed
            if(null != m_gatt) {
                log.d(TAG, "discoverServices");
                // The connection priority request and the cache refresh use the same gatt and are
                // issued before discovery; the discovery result arrives later in
                // onServicesDiscovered.
                m_gatt.discoverServices();
            }
        } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
            //close and release the gatt
            if(null != m_gatt) {
                // The closed gatt is dropped before any retry, because connectGatt assigns a fresh
                // object and no callback may act on the old one.
                m_gatt.close();
                m_gatt = null;
            }

            //if a connect is still in progress as set in the connect method, retry to connect
            if (m_bConnectInProgress.get() && m_nNumMaxConnectRetries > m_nNumCurrentConnectTries) {
                log.d(TAG, "Trying to reconnect - current connect retries: " + m_nNumCurrentConnectTries);
                connectGatt();
            } else {
                // Giving up resets the try counter so the next connect() starts again with a full
                // set of attempts.
                m_bConnectInProgress.set(false);
                m_nNumCurrentConnectTries = 0;
            }
        }
    }

    /**
     * Sets up a high-priority connection with the BLE device for the BluetooothGatt-Object
     */
    private void requestHighPriorityConnection() {
        log.d(TAG, "requestConnectionPriority");
        if(null != m_gatt) {
            Class[] type = {int.class};
            try {
                // Reflection keeps this call optional; any failure is only logged and the
                // connection goes on at the default priority.
                Method m = m_gatt.getClass().getMethod("requestConnectionPriority", type);
                m.invoke(m_gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } catch (Exception e) {
                log.w(TAG, "requestConnectionPriority failed!!! " + e.toString());
            }
        }
    }

    /**
     * Refreshes the device cache of the BluetoothGatt-Object via reflection
     */
    private void refreshBluetoothGattDeviceCache() {
        log.d(TAG, "refreshBluetoothGattDeviceCache");

        try {
            if(null != m_gatt) {
                // refresh is a hidden BluetoothGatt method; failures are only logged so the
                // connect sequence continues with service discovery.
                Method refreshMethod = m_gatt.getClass().getMethod("refresh");
                if (refreshMethod != null &&
                        (Boolean)refreshMethod.invoke(m_gatt) == false) {
                    log.w(TAG, "BluetoothGatt refresh device failed!!!");
                }
            }
        } catch (Exception e) {
            log.e(TAG, "An exception occured while refreshing device");
        }
    }

    /**
     * Derives the write type needed for a write to the device
     * @param bWithResponse Determines if an acknowledge for the write operation is needed
     * @return The write type for the right write acknowledge
     */
    private int getWriteType(boolean bWithResponse) {
        // WRITE_TYPE_DEFAULT waits for an acknowledge from the device and NO_RESPONSE does not,
        // though both still finish through onCharacteristicWrite.
        return bWithResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }


    // ### Gatt callback implementation ###

    /**
     * Gatt callback used for handling all received communication from the device
     */
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log.d(TAG, "onConnectionStateChange: status " + status + " newState " + newState);
            // Some stacks report STATE_CONNECTED more than once; handling it again would reset
            // m_bServicesDiscovered and start a second service discovery.
            if (BluetoothProfile.STATE_CONNECTED == m_nConnectionStatus.get() && BluetoothProfile.STATE_CONNECTED == newState) {
                //ignore this call, as the connected state has already been processed
                return;
            }

            m_nConnectionStatus.set(newState);
            handleConnectionState(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log.d(TAG, "onServicesDiscovered: status " + status);
            // The flag is set whatever the status is, so a failed discovery also counts as
            // discovered.
            m_bServicesDiscovered = true;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.d(TAG, "onCharacteristicRead: status " + status);
            // Read data is appended, not replaced, so repeated reads of one characteristic build
            // up in the buffer until readFromBuffer consumes them. A failed read brings no data.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                storeCharacteristicReadData(characteristic.getUuid().toString(), characteristic.getValue());
            }

            // Read, write and descriptor completions all release the in-progress flag and start
            // the next queued job; these callbacks drive the queue forward.
            m_bReadWriteInProgress.set(false);
            triggerReadWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.d(TAG, "onCharacteristicWrite: status " + status);
            m_bReadWriteInProgress.set(false);
            triggerReadWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            log.d(TAG, "onCharacteristicChanged: " + characteristic.getUuid().toString() + " length: " + data.length);
            // Notification bytes accumulate per characteristic UUID string without a limit until a
            // caller reads them.
            storeNotificationData(characteristic.getUuid().toString(), data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            m_bReadWriteInProgress.set(false);
            log.d(TAG, "onDescriptorWrite: status " + status);
            triggerReadWrite();
        }
    };


    /**
     * Content type used to differentiate if notifications should be used for a certain characteristic
     */
    private static class Notifications {
        /**
         * readable notification state, if the notifications for a certain characteristic should be disabled
         */
        public static final int Disable = 0;

        /**
         * readable notification state, if the notifications for a certain characteristic should be enabled
         */
        public static final int EnableNotification = 1;

        /**
         * readable notification state, if the indication for a certain characteristic should be enabled
         */
        public static final int EnableIndication = 2;
    }

    /**
     * The tag used for logging
     */
    private final static String TAG = "BleDevice";
}
