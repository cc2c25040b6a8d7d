/*
 * Turns an Android USB accessory into a byte-stream serial link. connect() takes the first
 * attached accessory and either opens it at once or asks the user for permission, in which case
 * the broadcast receiver opens it once permission is granted. openAccessory() wraps the
 * accessory's file descriptor in an input and an output stream, starts a reader thread that
 * appends incoming bytes to a shared list, and sends an 8-byte line configuration. sendData()
 * writes through the output stream, and readData() takes buffered bytes from the list without
 * waiting. disconnect(), which also runs on detach, stops the reader and closes the streams and
 * the descriptor.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SocketClientUsbDeviceFtdiUart
{
    private static final String TAG = "SocketClientUsbDeviceFtdiUart";

    private Context m_globalContext;
    private UsbManager m_usbManager;
    /**
     * Broadcast the system fires with the permission result; mUsbReceiver catches it because the
     * action matches its filter.
     */
    private PendingIntent m_permissionIntent;
    /**
     * Action string shared by the pending intent and the intent filter, and tested again in
     * onReceive.
     */
    private static final String ACTION_USB_PERMISSION = "de.caltaro.testolib.socketclientusbqt";

    /**
     * connect() reports its result with these codes: zero for success, negative for each failure.
     */
    private final int CONNECT_OK = 0;
    private final int CONNECT_NOK = -1;
    private final int CONNECT_ERR_DEVICE_NOT_OPEN_YET = -2;
    private final int CONNECT_ERR_INVALID_DATA = -3;
    private final int CONNECT_ERR_NO_ACCESSORIES_AVAILABLE = -4;
    private final int CONNECT_ERR_NO_ACCESSORY_AVAILABLE = -5;
    private final int CONNECT_ERR_MANUFACTURER_MISMATCHED = -6;
    private final int CONNECT_ERR_MODEL_MISMATCHED = -7;
    private final int CONNECT_ERR_VERSION_MISMATCHED = -8;
    private final int CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL = -9;

    /**
     * Byte status codes returned by sendData() and sendPacket().
     */
    private final byte SEND_DATA_OK = 0;
    private final byte SEND_DATA_NOK = -1;
    private final byte SEND_DATA_ERR_INVALID_NUMBER_BYTES = -2;

    /**
     * Byte status codes returned by readData().
     */
    private final byte READ_DATA_OK = 0;
    private final byte READ_DATA_NOK = -1;
    private final byte READ_DATA_ERR_INVALID_NUMBER_BYTES = -2;

    private final int BAUD_RATE_DEFAULT = 9600;
    private final int STOP_BITS_DEFAULT = 1;
    private final int DATA_BITS_DEFAULT = 8;
    private final int PARITY_DEFAULT = 0;
    private final int FLOW_CONTROL_DEFAULT = 0;

    /**
     * Line settings that openAccessory() sends through setConfig() each time the accessory is
     * opened.
     */
    private final int BAUD_RATE_USER = 921600;

    private final int STOP_BITS_USER = 1;
    private final int DATA_BITS_USER = 8;
    private final int PARITY_USER = 0;
    private final int FLOW_CONTROL_USER = 1;

    /**
     * A 64-byte send is split by sendData() into a 63-byte write and a 1-byte write.
     */
    private final int SEND_NR_BYTES_64 = 64;
    private final int SEND_NR_BYTES_63 = 63;
    private final int SEND_NR_BYTES_1 = 1;
    private final int PRIORITY_500 = 500;
    /**
     * Size of the configuration packet: 4 bytes of baud rate, then data bits, stop bits, parity
     * and flow control.
     */
    private final int NR_DATA_BYTES_CMD_SET_CONFIG = 8;
    private final int THREAD_SLEEP_10 = 10;
    private final int MAX_JOIN_TIMEOUT_MS = 5000;

    /**
     * Size of the buffer for each read in the reader thread, so one read returns at most 1024
     * bytes.
     */
    private final int MAX_USB_DATA = 1024;

    private final boolean SEND_CONFIG_DATA = true;
    private final boolean SEND_NO_CONFIG_DATA = false;

    private final Logging m_log = new Logging(Logging.LOG_CAT_WARNING);
    /**
     * FIFO filled by the reader thread and drained by readFromBuffer(), clearBuffer() and
     * openAccessory(). Every access locks the list itself.
     */
    private final LinkedList<Byte> m_lstReadData = new LinkedList<Byte>();
    /**
     * Null until openAccessory() starts a reader; disconnect() sets it back to null.
     */
    public read_thread m_ReadThread;
    /**
     * Volatile so that the reader loop sees disconnect() clearing it. openAccessory() also checks
     * it so it does not start a second reader.
     */
    public volatile boolean m_bReadEnable = false;

    /**
     * Receives and opens accessory.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        // synchronized(this) locks this anonymous receiver, the same object as mUsbReceiver, so it
        // shares a lock with connect() around m_bPermissionRequestPending. Actions other than the
        // two tested here have no effect.
        public void onReceive(Context context, Intent intent)
        {
            String actionStr = intent.getAction();

            if(ACTION_USB_PERMISSION.equals(actionStr))
            {
                synchronized(this)
                {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    // The accessory is opened only when permission is granted and the extra is
                    // present. In every case the pending flag is cleared afterwards, so a later
                    // connect() can ask again.
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && (accessory != null))
                    {
                        m_log.d(TAG, "BroadcastReceiver:onReceive():Allow USB Permission");
                        openAccessory(accessory);
                    }
                    else
                    {
                        m_log.d(TAG, "BroadcastReceiver:onReceive():permission denied for accessory:" + accessory);
                    }

                    m_log.d(TAG, "BroadcastReceiver:onReceive():m_bPermissionRequestPending:" + m_bPermissionRequestPending);
                    m_bPermissionRequestPending = false;
                }
            }
            else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(actionStr))
            {
                disconnect();
            }
        }
    };

    /**
     * The receiver stays registered until unregisterBroadcastReceiver() is called.
     */
    public SocketClientUsbDeviceFtdiUart(Context appContext)
    {
        m_globalContext = appContext;

        m_usbManager = (UsbManager)m_globalContext.getSystemService(Context.USB_SERVICE);

        m_log.d(TAG, "m_usbManager:" + m_usbManager);

        // Request code 0 and no flags; the broadcast carries ACTION_USB_PERMISSION back to
        // mUsbReceiver.
        m_permissionIntent = PendingIntent.getBroadcast(m_globalContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.setPriority(PRIORITY_500);
        m_globalContext.registerReceiver(mUsbReceiver, intentFilter);
    }

    /**
     * Pairs with the registration in the constructor. A second call makes Android throw
     * IllegalArgumentException, because the receiver is no longer registered.
     */
    public void unregisterBroadcastReceiver()
    {
        m_log.d(TAG, "unregisterBroadcastReceiver called");
        m_globalContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * The baud rate is packed little-endian. For example, 921600 = 0x000E1000 gives bytes 0x00,
     * 0x10, 0x0E, 0x00. Note that data bits come before stop bits in the packet, unlike the
     * parameter order. The result of sendPacket is discarded.
     */
    public void setConfig(int baudRate, byte stopBit, byte dataBit, byte parity, byte flowControl)
    {
        byte[] config = new byte[NR_DATA_BYTES_CMD_SET_CONFIG];

        config[0] = (byte)baudRate;
        config[1] = (byte)(baudRate >> 8);
        config[2] = (byte)(baudRate >> 16);
        config[3] = (byte)(baudRate >> 24);

        config[4] = dataBit;
        config[5] = stopBit;
        config[6] = parity;
        config[7] = flowControl;

        sendPacket(NR_DATA_BYTES_CMD_SET_CONFIG, config, SEND_CONFIG_DATA);
    }

    /**
     * Counts below 1 are rejected. A count of exactly 64 is sent in two writes, and any other
     * count goes out in one write. nbytes must not exceed buffer.length. Returns SEND_DATA_OK only
     * if every write succeeded.
     */
    public byte sendData(int nbytes, byte[] buffer)
    {
        int byteLeft = 0;
        byte byteSent = SEND_DATA_NOK;

        m_log.d(TAG, "sendData() called with numBytes to be sent: " + nbytes);

        if(nbytes < 1)
        {
            return SEND_DATA_ERR_INVALID_NUMBER_BYTES;
        }

        if(nbytes != SEND_NR_BYTES_64)
        {
            byteSent = sendPacket(nbytes, buffer, SEND_NO_CONFIG_DATA);
        }
        else
        {
            // Saves byte 63 first, because buffer[0] is overwritten below. After a 64-byte send,
            // the caller's buffer[0] holds the former 64th byte.
            byteLeft = buffer[SEND_NR_BYTES_63];

            if((byteSent = sendPacket(SEND_NR_BYTES_63, buffer, SEND_NO_CONFIG_DATA)) == SEND_DATA_OK)
            {
               buffer[0] = (byte)byteLeft;

               // Runs only if the 63-byte write succeeded. Otherwise its error code is returned.
               byteSent = sendPacket(SEND_NR_BYTES_1, buffer, SEND_NO_CONFIG_DATA);
            }
        }

        return byteSent;
    }

    /**
     * Never waits for data. It copies up to nbytes already-buffered bytes and reports the count in
     * bytesRead[0], which may be 0, while still returning READ_DATA_OK. bytesRead needs at least
     * one element.
     */
    public byte readData(int nbytes, byte[] buffer, int[] bytesRead)
    {
        int read_data_len = -1;

        m_log.d(TAG, "readData() called with numBytes to be read:" + nbytes);

        if(nbytes < 1)
        {
            return READ_DATA_ERR_INVALID_NUMBER_BYTES;
        }

        read_data_len = readFromBuffer(nbytes, buffer);
        bytesRead[0] = read_data_len;

        m_log.d(TAG, "readData(): number bytes read: " + read_data_len);

        return READ_DATA_OK;
    }

    /**
     * Drops every byte received but not yet read.
     */
    public void clearBuffer()
    {
        synchronized(m_lstReadData)
        {
            m_lstReadData.clear();
        }
    }

    /**
     * Writes the first nbytes of buffer. Returns NOK when no accessory is open or when the write
     * throws IOException. configMode does not change what is written.
     */
    private byte sendPacket(int nbytes, byte[] buffer, boolean configMode)
    {
        byte wRetValue = SEND_DATA_NOK;

        m_log.d(TAG, "sendPacket() called");

        try
        {
            if(m_outputStream != null)
            {
                m_outputStream.write(buffer, 0, nbytes);

                wRetValue = SEND_DATA_OK;
                m_log.d(TAG, "sendPacket():written with numBytes: " + nbytes);
            }
            else
            {
                m_log.w(TAG, "sendPacket():ERROR: m_outputStream == null");
            }
        }
        catch (IOException e)
        {
            m_log.w(TAG, "sendPacket():Exception occurred while writing data: " + e.getMessage());
            e.printStackTrace();
        }

        return wRetValue;
    }

    /**
     * Both streams are created together by openAccessory() on the same descriptor and set to null
     * by the close helpers.
     */
    private FileInputStream m_inputStream = null;
    private FileOutputStream m_outputStream = null;
    /**
     * Set by connect() and cleared by onReceive(), both under the mUsbReceiver lock. isConnected()
     * also treats a pending request as connected.
     */
    private boolean m_bPermissionRequestPending = false;

    /**
     * Set by connect(). disconnect() interrupts the reader only while this is true.
     */
    private boolean m_bAccessoryAttached = false;
    /**
     * Result of the reader thread's last read: a byte count, or -1 at end of stream.
     */
    private int m_nReadCount = 0;

    private ParcelFileDescriptor m_FileDescriptor = null;

    /**
     * If both streams are already open, returns CONNECT_ERR_INVALID_DATA. CONNECT_OK does not
     * always mean the accessory is open: after a permission request, opening happens later in
     * onReceive, and isConnected() shows the state.
     */
    public int connect()
    {
        m_log.d(TAG, "connect() called");

        int wRet = CONNECT_OK;

        if((m_inputStream != null) && (m_outputStream != null))
        {
            m_log.w(TAG, "connect():CONNECT_ERR_INVALID_DATA" + m_inputStream + m_outputStream);
            return CONNECT_ERR_INVALID_DATA;
        }

        //---@@-- this package - app - can only process one accessory, so we take the first one
        UsbAccessory[] accessories = m_usbManager.getAccessoryList();

        if(accessories == null)
        {
            m_log.d(TAG, "connect(): CONNECT_ERR_NO_ACCESSORIES_AVAILABLE: accessories == null");
            wRet = CONNECT_ERR_NO_ACCESSORIES_AVAILABLE;
            m_bAccessoryAttached = false;
        }
        else
        {
            // Only the first accessory in the list is used.
            UsbAccessory accessory = accessories[0];
            if(accessory == null)
            {
                m_log.d(TAG, "connect():CONNECT_ERR_NO_ACCESSORY_AVAILABLE: accessories[0] == null");
                wRet = CONNECT_ERR_NO_ACCESSORY_AVAILABLE;
                m_bAccessoryAttached = false;
            }
            else
            {
                m_log.d(TAG, "Accessory Attached:" + accessories);

                m_log.d(TAG, "connect():Description:" + accessory.getDescription());
                m_log.d(TAG, "connect():Manufacturer:" + accessory.getManufacturer());
                m_log.d(TAG, "connect():Model:" + accessory.getModel());
                m_log.d(TAG, "connect():Version:" + accessory.getVersion());
                m_log.d(TAG, "connect():Serial:" + accessory.getSerial());
                m_log.d(TAG, "connect():Uri:" + accessory.getUri());
                m_log.d(TAG, "connect():hashCode:" + accessory.hashCode());
                m_bAccessoryAttached = true;
                m_log.d(TAG, "connect(): m_bAccessoryAttached: " + m_bAccessoryAttached);

                //---@@---
                //-- USB PERMISSION WORKS LIKE THIS:
                // If the permission for the accessory is already granted, the accessory is opened right away.
                // Otherwise the USB permission dialog is requested (once while a request is pending),
                // and openAccessory() runs from the broadcast receiver only if the user allows it.
                //---@@---
                if(m_usbManager.hasPermission(accessory) == true)
                {
                    m_log.d(TAG, "connect():USB Permission ALREADY allowed!");
                    // Runs synchronously here, so a null descriptor afterwards means opening
                    // failed, and connect() reports that with
                    // CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL.
                    openAccessory(accessory);

                    if(m_FileDescriptor == null)
                    {
                        wRet = CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL;
                    }
                }
                else
                {
                    // The same lock as onReceive, so repeated connect() calls while the dialog is
                    // showing send only one request.
                    synchronized(mUsbReceiver)
                    {
                        if(!m_bPermissionRequestPending)
                        {
                            m_log.d(TAG, "connect():Request USB Permission");
                            m_usbManager.requestPermission(accessory, m_permissionIntent);
                            m_bPermissionRequestPending = true;
                        }
                    }
                }
            }
        }

        return wRet;
    }

    /**
     * Also called by the receiver on detach. The reader's interrupt() closes both streams, and
     * closeAccessory() then closes whatever is still open. Each helper checks for null, so running
     * them twice does nothing the second time.
     */
    public void disconnect()
    {
        m_log.d(TAG, "disconnect() called");

        if(m_bAccessoryAttached)
        {
            if(m_ReadThread != null)
            {
                m_ReadThread.interrupt();
                m_ReadThread = null;

                m_log.d(TAG, "disconnect():m_ReadThread interrupted.");
            }
        }

        // Cleared even when no reader was interrupted, so a running loop ends after its current
        // read, and the next openAccessory() may start a new reader.
        m_bReadEnable = false;

        closeAccessory();
    }

    /**
     * Reached from connect() when permission is already granted, or from onReceive() after it is
     * granted. A null descriptor leaves everything as it was.
     */
    public void openAccessory(UsbAccessory accessory)
    {
        m_FileDescriptor = m_usbManager.openAccessory(accessory);
        m_log.w(TAG, "openAccessory() called with m_FileDescriptor: " + m_FileDescriptor);

        if(m_FileDescriptor != null)
        {
            FileDescriptor fd = m_FileDescriptor.getFileDescriptor();

            m_inputStream = new FileInputStream(fd);
            m_log.d(TAG, "openAccessory():m_inputStream: " + m_inputStream);

            m_outputStream = new FileOutputStream(fd);
            m_log.d(TAG, "openAccessory():m_outputStream: " + m_outputStream);

            if((m_inputStream != null) && (m_outputStream != null))
            {
                if(!m_bReadEnable)
                {
                    m_bReadEnable = true;
                    m_ReadThread = new read_thread(m_inputStream);
                    m_ReadThread.start();

                    // Gives the reader 50 ms to start. An interruption is ignored.
                    try{ Thread.sleep(50); }catch(InterruptedException e){ }

                    //---@@-- reset the input buffer
                    synchronized(m_lstReadData)
                    {
                        // Bytes that arrived during the 50 ms wait are discarded, so reads start
                        // from an empty buffer.
                        m_lstReadData.clear();
                    }

                    m_log.d(TAG, "m_ReadThread has just been started!!!" + m_ReadThread);
                }

                // The configuration is sent on every successful open, even when a reader was
                // already running.
                setConfig(BAUD_RATE_USER, (byte)STOP_BITS_USER, (byte)DATA_BITS_USER, (byte)PARITY_USER, (byte)FLOW_CONTROL_USER);
            }
            else
            {
                m_log.w(TAG, "openAccessory():m_inputStream: " + m_inputStream + "openAccessory():m_outputStream: " + m_outputStream);
            }
        }
    }

    /**
     * Reports only whether the system lists an accessory, not whether this object has one open.
     */
    public static boolean isAccessoryConnected(Context context)
    {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();

        // getAccessoryList() returns null when no accessory is attached
        if(accessories == null)
        {
            return false;
        }

        int connectedAccessories = accessories.length;

        return (connectedAccessories > 0);
    }

    public boolean isConnected()
    {
        boolean bIsConnected = (m_FileDescriptor != null) && (m_outputStream != null) && (m_inputStream != null);

        m_log.d(TAG, "isConnected(): " + bIsConnected);

        // True while a permission request is pending, even though no streams are open yet.
        return (bIsConnected || m_bPermissionRequestPending);
    }

    /**
     * Closes the streams before the descriptor they wrap.
     */
    private void closeAccessory()
    {
        m_log.d(TAG, "closeAccessory() called");

        closeFileInputStream();
        closeFileOutputStream();
        closeFileDescriptor();
    }

    /**
     * The field is set to null even if close() throws, so a later call does nothing.
     */
    private void closeFileInputStream()
    {
        if(m_inputStream != null)
        {
            try
            {
                m_inputStream.close();

                m_log.d(TAG, "closeFileInputStream(): m_inputStream closed:" + m_inputStream);
            }
            catch(IOException e)
            {
                m_log.w(TAG, "closeFileInputStream(): Exception occurred while trying to close input stream: " + e.getMessage());
            }

            m_inputStream = null;
        }
    }

    /**
     * As with the input stream, the field is cleared even when close() fails.
     */
    private void closeFileOutputStream()
    {
        if(m_outputStream != null)
        {
            try
            {
                m_outputStream.close();

                m_log.d(TAG, "closeFileOutputStream(): m_outputStream closed:" + m_outputStream);
            }
            catch(IOException e)
            {
                m_log.w(TAG, "closeFileOutputStream(): Exception occurred while trying to close output stream: " + e.getMessage());
            }

            m_outputStream = null;
        }
    }

    /**
     * The descriptor is forgotten even if closing it fails. A failure is logged only at debug
     * level.
     */
    private void closeFileDescriptor()
    {
        if(m_FileDescriptor != null)
        {
            try
            {
                m_FileDescriptor.close();
            }
            catch(IOException e)
            {
                m_log.d(TAG, "Closing usb file descriptor failed: " + e.getMessage());
            }

            m_FileDescriptor = null;
        }
    }

    /**
     * Keeps its own reference to the input stream, so later changes to m_inputStream do not affect
     * reads already under way.
     */
    private class read_thread extends Thread
    {
        FileInputStream instream;

        read_thread(FileInputStream in)
        {
            instream = in;

            setPriority(MAX_PRIORITY);
        }

        /**
         * Besides setting the interrupt flag, closes both shared streams and sets their fields to
         * null. run() never checks the interrupt flag, so its loop still ends only through
         * m_bReadEnable or the error limit.
         */
        public void interrupt()
        {
            super.interrupt();

            closeFileInputStream();
            closeFileOutputStream();
        }

        /**
         * The loop runs until m_bReadEnable is false or 10 IOExceptions have occurred in total,
         * not necessarily in a row. Reads returning 0 or -1 are not counted as errors, so at end
         * of stream the loop keeps calling read().
         */
        public void run()
        {
            byte[] usbdata = new byte[MAX_USB_DATA];
            int error_counter = 0;
            final int max_errors = 10;

            while((m_bReadEnable == true) && (error_counter < max_errors))
            {
                try
                {
                    if(instream != null)
                    {
                        m_log.d(TAG, "read_thread:m_nReadCount BEFORE read() - WAIT FOR READ DATA: - blocked by instream.read");

                        m_nReadCount = instream.read(usbdata, 0, MAX_USB_DATA); //--- this is a blocking call !!!

                        m_log.d(TAG, "read_thread:m_nReadCount:" + m_nReadCount);

                        // A whole chunk is appended under one lock, so readFromBuffer() sees
                        // either none of it or all of it.
                        if(m_nReadCount > 0) //---@@-- check that there is data read from USB line
                        {
                            //---@@-- add the read data into the read data buffer

                            synchronized(m_lstReadData)
                            {
                                for(int count = 0; count < m_nReadCount; count++)
                                {
                                    m_lstReadData.add(usbdata[count]); //--- usbdata is the read data
                                    m_log.d(TAG, "read_thread:instream.read():usbdata[count]: " + usbdata[count] + "  count:" + count);
                                }
                            }
                        }
                        else
                        {
                            if(m_nReadCount == -1)
                            {
                                m_log.d(TAG, "read_thread:EOF with no data read!");
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    m_log.w(TAG, "read_thread:Exception occurred while reading data: " + e.getMessage());
                    e.printStackTrace();

                    error_counter++;
                }
            }

            m_log.d(TAG, "read_thread:Exit run()");
        }
    }

    /**
     * Removes min(size, nBytes) bytes from the head of the list in arrival order. For example,
     * with 5 bytes buffered, nBytes = 3 copies 3 and leaves 2, while nBytes = 10 copies all 5.
     * data must hold at least that many bytes.
     */
    int readFromBuffer(int nBytes, byte[] data)
    {
        int nReadBytes = 0;

        synchronized(m_lstReadData) //---@@-- synch
        {
            if(m_lstReadData != null)
            {
                int loopLimit = 0;

                if(m_lstReadData.size() <= nBytes)
                {
                    loopLimit = m_lstReadData.size();
                }
                else
                {
                    loopLimit = nBytes;
                }

                //---@@-- read out the data from the read data buffer
                for(int nCount = 0; nCount < loopLimit; nCount++)
                {
                    data[nCount] = m_lstReadData.pollFirst();
                }

                nReadBytes = loopLimit;
            }
        }

        return nReadBytes;
    }
}
