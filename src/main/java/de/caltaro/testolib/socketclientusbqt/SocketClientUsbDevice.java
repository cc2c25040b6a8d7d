/*
 * Connects to a USB accessory through Android's UsbManager and offers it as a byte channel: send,
 * read and buffer-clear calls that return status codes. connect() opens an accessory that already
 * has permission, or else requests permission; the broadcast receiver opens the accessory once
 * permission is granted and disconnects when it is detached. openAccessory starts a reader thread
 * that blocks on the m_cvNextReadAllowed gate, which sendPacket opens after each write, so each
 * read of up to 512 bytes waits for a send. Read bytes are queued in m_lstReadData, which readData
 * drains under the list's lock. disconnect interrupts the reader, which closes both streams, then
 * closes the descriptor; unregisterBroadcastReceiver undoes the registration made in the
 * constructor.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SocketClientUsbDevice
{

	private static final String TAG = "SocketClientUsbDevice";
	/**
	 * The same action string builds the permission PendingIntent and the receiver's filter, so
	 * permission answers come back to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "de.caltaro.testolib.socketclientusbqt";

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

	private final byte SEND_DATA_OK = 0;
	private final byte SEND_DATA_NOK = -1;
	private final byte SEND_DATA_ERR_INVALID_NUMBER_BYTES = -2;

	private final byte READ_DATA_OK = 0;
	private final byte READ_DATA_NOK = -1;
	private final byte READ_DATA_ERR_INVALID_NUMBER_BYTES = -2;

	private final int PRIORITY_500 = 500;

	private final int MAX_USB_DATA = 512;

	/**
	 * Warning category: every d() call here is silent and only w() output appears.
	 */
	private final Logging m_log = new Logging(Logging.LOG_CAT_WARNING);

	/**
	 * FIFO of received bytes, filled by the reader thread and emptied by readFromBuffer and
	 * clearBuffer; each access locks on the list itself.
	 */
	private final LinkedList<Byte> m_lstReadData = new LinkedList<Byte>();

	private UsbManager m_usbManager;
	private PendingIntent m_permissionIntent;
	/**
	 * Volatile because the reader loop tests it while other threads clear or set it; true also
	 * means a reader thread has been started.
	 */
	public volatile boolean m_bReadEnable = false;

	private ParcelFileDescriptor m_FileDescriptor = null;
	private FileInputStream m_inputStream = null;
	private FileOutputStream m_outputStream = null;
	/**
	 * Set by connect() and cleared by the receiver, both while holding the mUsbReceiver lock, so
	 * only one permission request is outstanding at a time.
	 */
	private boolean m_bPermissionRequestPending = false;
	private boolean m_bAccessoryAttached = false;
	private Context m_globalContext;
	/**
	 * Gate between writes and reads: opened after each write, closed after each read and when a
	 * new reader is created.
	 */
	private ConditionVariable m_cvNextReadAllowed;
	public read_thread m_ReadThread;

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action))
			{
				// Inside the anonymous class `this` is mUsbReceiver, the same object connect()
				// locks on, so the pending flag is read and changed consistently.
				synchronized (this)
				{
					final UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

					// A denied permission or a missing accessory leaves the streams closed, but
					// the pending flag is still cleared below so connect() may ask again.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && accessory != null)
					{
						m_log.d(TAG, "BroadcastReceiver:onReceive():Allow USB Permission");

						openAccessory(accessory);
					} else
					{
						m_log.d(TAG, "BroadcastReceiver:onReceive():permission denied for accessory:" + accessory);
					}
					m_log.d(TAG, "BroadcastReceiver:onReceive():m_bPermissionRequestPending:" + m_bPermissionRequestPending);

					m_bPermissionRequestPending = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
			{
				m_log.d(TAG, "DETACHED received");

				disconnect();
			}
		}
	};

	public void unregisterBroadcastReceiver()
	{
		m_log.d(TAG, "unregisterBroadcastReceiver called");
		m_globalContext.unregisterReceiver(this.mUsbReceiver);
	}

	public SocketClientUsbDevice(Context context)
	{
		m_globalContext = context;
		m_cvNextReadAllowed = new ConditionVariable(false);
		m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		m_log.d(TAG, "m_usbManager:" + m_usbManager);

		// This broadcast is delivered when the user answers the permission request and carries the
		// accessory and the granted flag.
		m_permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				SocketClientUsbDevice.ACTION_USB_PERMISSION), 0);

		final IntentFilter filter = new IntentFilter(SocketClientUsbDevice.ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

		filter.setPriority(this.PRIORITY_500);

		m_globalContext.registerReceiver(this.mUsbReceiver, filter);
	}


	public byte sendData(int iNumberOfBytesToSend, byte[] cBufferToSendFrom)
	{
		// Zero or negative counts are rejected before touching the stream; the count is not
		// checked against the buffer length.
		if (1 > iNumberOfBytesToSend)
		{
			return this.SEND_DATA_ERR_INVALID_NUMBER_BYTES;
		}

		return sendPacket(iNumberOfBytesToSend, cBufferToSendFrom);
	}

	public byte readData(int iNumberOfBytesToRead, byte[] cBufferToReadTo, int[] iRealNumberOfBytesRead)
	{
		if (1 > iNumberOfBytesToRead)
		{
			return this.READ_DATA_ERR_INVALID_NUMBER_BYTES;
		}

		// The caller passes a one-element array as an out parameter; the status is OK even when
		// the queue is empty and the count written is 0.
		iRealNumberOfBytesRead[0] = readFromBuffer(iNumberOfBytesToRead, cBufferToReadTo);

		return this.READ_DATA_OK;
	}

	public void clearBuffer()
	{
		synchronized (this.m_lstReadData)
		{
			this.m_lstReadData.clear();
		}
	}

	private byte sendPacket(int iNumberOfBytesToSend, byte[] cBufferToSendFrom)
	{
		byte bRet;

		bRet = this.SEND_DATA_NOK;

		try
		{
			// check if the write stream is open...
			if (m_outputStream != null)
			{
				// Opening the gate after the write lets the reader take one read; on IOException
				// the device is disconnected and SEND_DATA_NOK is returned.
				m_outputStream.write(cBufferToSendFrom, 0, iNumberOfBytesToSend);
				m_cvNextReadAllowed.open();
				bRet = this.SEND_DATA_OK;
			} else
			{
				m_log.w(TAG, "sendPacket():ERROR: m_outputStream == null");
			}
		} catch (IOException e)
		{
			disconnect();
			m_log.w(TAG, "sendPacket():Exception occurred while writing data: " + e.getMessage());
			e.printStackTrace();
		}

		return bRet;
	}

	public int connect()
	{
		synchronized (this)
		{
			int iRetVal = CONNECT_OK;

			m_log.d(TAG, "connect() called");

			// Both streams open means a session is already active, so no second open is attempted.
			if (m_inputStream != null && m_outputStream != null)
			{
				m_log.w(TAG, "connect():CONNECT_ERR_INVALID_DATA" + m_inputStream + m_outputStream);
				return CONNECT_ERR_INVALID_DATA;
			}

			// check if an accessory is connected

			final UsbAccessory[] accessories = m_usbManager.getAccessoryList();

			// check if the returned list of accessories is valid
			if (accessories == null)
			{
				m_log.d(TAG, "connect(): CONNECT_ERR_NO_ACCESSORIES_AVAILABLE: accessories == null");
				iRetVal = CONNECT_ERR_NO_ACCESSORIES_AVAILABLE;
				m_bAccessoryAttached = false;
			} else
			{
				// Only the first listed accessory is considered.
				final UsbAccessory accessory = accessories[0];

				// check if the returned accessory is valid
				if (accessory == null)
				{
					m_log.d(TAG, "connect():CONNECT_ERR_NO_ACCESSORY_AVAILABLE: accessories[0] == null");
					iRetVal = CONNECT_ERR_NO_ACCESSORY_AVAILABLE;
					m_bAccessoryAttached = false;
				} else
				// We have received an accessory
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

					// already permitted?
					if (m_usbManager.hasPermission(accessory))
					{
						m_log.d(TAG, "connect():USB Permission ALREADY allowed!");
						openAccessory(accessory);

						// openAccessory leaves m_FileDescriptor null when UsbManager cannot open
						// the accessory, which is reported here.
						if (m_FileDescriptor == null)
						{
							iRetVal = CONNECT_ERR_USB_FILE_DESCRIPTOR_NULL;
						}
					}

					// not permitted, so ask permission
					else
					{
						// This path returns CONNECT_OK while permission is pending; the accessory
						// is opened later by the receiver, and isConnected() already reports true
						// meanwhile.
						synchronized (mUsbReceiver)
						{
							if (!m_bPermissionRequestPending)
							{
								m_log.d(TAG, "connect():Request USB Permission");
								m_usbManager.requestPermission(accessory, m_permissionIntent);
								m_bPermissionRequestPending = true;
							}
						}
					}
				}
			}

			return iRetVal;
		}

	}


	public void disconnect()
	{
		synchronized (this)
		{
			m_log.d(TAG, "disconnect() called");

			// interrupt() is overridden to close both streams, clear m_bReadEnable and wake a reader
			// parked at the gate, which ends the read loop.
			if (m_ReadThread != null)
			{
				m_ReadThread.interrupt();
				m_ReadThread = null;
				m_log.d(TAG, "disconnect():m_ReadThread interrupted.");
			}

			// After the interrupt the stream fields are already null, so this mainly closes the
			// descriptor; without a reader it also closes the streams.
			closeAccessory();
		}
	}


	public void openAccessory(UsbAccessory accessory)
	{
		// Called from connect() and from the receiver; a null result leaves every other field
		// unchanged.
		m_FileDescriptor = m_usbManager.openAccessory(accessory);
		m_log.d(TAG, "openAccessory() called with m_FileDescriptor: " + m_FileDescriptor);

		if (m_FileDescriptor != null)
		{
			final FileDescriptor fd = m_FileDescriptor.getFileDescriptor();
			m_inputStream = new FileInputStream(fd);
			m_log.d(TAG, "openAccessory():m_inputStream: " + m_inputStream);
			m_outputStream = new FileOutputStream(fd);
			m_log.d(TAG, "openAccessory():m_outputStream: " + m_outputStream);

			if (m_inputStream != null && m_outputStream != null)
			{
				// A running reader keeps the flag true, so a second open does not start another
				// thread on the old stream.
				if (m_bReadEnable == false)
				{
					m_bReadEnable = true;
					m_ReadThread = new read_thread(m_inputStream);
					m_ReadThread.start();

					// give the USB-Queue no chance so clear...
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e)
					{ // wird fast nie aufgerufen (wenn's klappt...)
					}

					// The new reader is parked behind the closed gate, so after this clear the
					// session starts with an empty queue.
					clearBuffer();
					m_log.d(TAG, "m_ReadThread has just been started!!!" + m_ReadThread);
				}
			} else
			{
				m_log.w(TAG, "openAccessory():m_inputStream: " + m_inputStream + "openAccessory():m_outputStream: " + m_outputStream);
			}

		}
	}

	/**
	 * Static so it needs no instance or registered receiver; true only when at least one accessory
	 * is listed.
	 */
	public static boolean isAccessoryConnected(Context context)
	{
		UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		final UsbAccessory[] accessories = mUsbManager.getAccessoryList();

		// the list is null when no accessory is attached
		return accessories != null && accessories.length > 0;
	}

	public boolean isConnected()
	{
		boolean bIsConnected = m_FileDescriptor != null && m_outputStream != null && m_inputStream != null;

		// a running request for permission will add to the "connected" state
		if (m_bPermissionRequestPending)
		{
			bIsConnected = true;
		}

		return bIsConnected;
	}


	private void closeAccessory()
	{

		m_log.d(TAG, "closeAccessory() called");

		// Streams are closed before the descriptor they were built from.
		closeFileInputStream();

		closeFileOutputStream();
		closeFileDescriptor();
	}

	private void closeFileInputStream()
	{
		if (m_inputStream != null)
		{
			try
			{
				m_inputStream.close();
				m_log.d(TAG, "closeFileInputStream(): m_inputStream closed:" + m_inputStream);
			} catch (IOException e)
			{
				m_log.w(TAG, "closeFileInputStream(): Exception occurred while trying to close input stream: " + e.getMessage());
				// TODO: should we throw an exception to give the user a chance to handle
				// the error?

			}
			// The field is nulled even when close() throws, so later close calls skip it and
			// isConnected() reports false.
			m_inputStream = null;
		}
	}

	private void closeFileOutputStream()
	{
		if (m_outputStream != null)
		{
			try
			{
				m_outputStream.close();
				m_log.d(TAG, "closeFileOutputStream(): m_outputStream closed:" + m_outputStream);
			} catch (IOException e)
			{
				m_log.w(TAG, "closeFileOutputStream(): Exception occurred while trying to close output stream: " + e.getMessage());
				// TODO: should we throw an exception to give the user a chance to handle
				// the error?
			}
			m_outputStream = null;
		}
	}

	private void closeFileDescriptor()
	{
		if (m_FileDescriptor != null)
		{
			try
			{
				m_FileDescriptor.close();
			} catch (IOException e)
			{
				m_log.d(TAG, "Closing usb file descriptor failed: " + e.getMessage());
			}
			m_FileDescriptor = null;
		}
	}

	private int readFromBuffer(int iNumberOfBytesToRead, byte[] cTarget)
	{
		int iBytesToRead;

		synchronized (this.m_lstReadData)
		{
			if (this.m_lstReadData != null)
			{
				// if scarcely filled.....
				if (this.m_lstReadData.size() <= iNumberOfBytesToRead)
				{
					iBytesToRead = this.m_lstReadData.size();
				} else
				{
					iBytesToRead = iNumberOfBytesToRead;
				}

				for (int iIndex = 0; iIndex < iBytesToRead; iIndex++)
				{
					cTarget[iIndex] = this.m_lstReadData.pollFirst().byteValue();
				}
			} else
			{
				iBytesToRead = 0;
			}

			return iBytesToRead;
		}
	}

	/**
	 * Runs the blocking read loop on its own thread and hands the bytes to the outer queue.
	 */
	private class read_thread extends Thread
	{
		FileInputStream instream;


		read_thread(FileInputStream stream)
		{
			// Runs on the thread that builds the reader, so the queue is emptied before the reader
			// starts.
			SocketClientUsbDevice.this.clearBuffer();
			// A new session starts with the gate shut, whatever the old reader's wake left.
			m_cvNextReadAllowed.close();

			instream = stream;
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void interrupt()
		{
			// The streams closed here are the outer class's fields, which are also set to null, so
			// later sends report no output stream.
			super.interrupt();
			closeFileInputStream();
			closeFileOutputStream();
			m_bReadEnable = false;
			// ConditionVariable.block() ignores interrupts, so the gate is opened to wake the reader.
			m_cvNextReadAllowed.open();
		}


		public void run()
		{
			byte[] buffer = new byte[MAX_USB_DATA];

			// The loop ends when the flag is cleared by interrupt() or a read error, or when the
			// stream no longer matches the outer field.
			while (m_bReadEnable)
			{
				try
				{
					if (instream != null)
					{
						m_cvNextReadAllowed.block();
						// A reader whose stream was closed by disconnect() ends without touching
						// the next session.
						if (instream != m_inputStream)
						{
							break;
						}
						int i = instream.read(buffer, 0, MAX_USB_DATA);
						// Closing the gate right after the read makes the next read wait for the
						// next successful send.
						m_cvNextReadAllowed.close();

						// TODO: recognize return value
						if (i > 0)
						{
							synchronized (m_lstReadData)
							{
								// Bytes are appended in arrival order under the list lock, and
								// readFromBuffer removes them from the front.
								for (int j = 0; j < i; j++)
								{
									m_lstReadData.add(buffer[j]);
								}
							}
						} else if (-1 == i)
						{
							// End of stream only logs; the loop goes on and waits at the gate
							// again.
							m_log.w(TAG, "read_thread:EOF with no data read!");
						}
					}
				} catch (IOException e)
				{
					m_log.w(TAG, "read_thread:Exception occurred while reading data: " + e.getMessage());
					e.printStackTrace();
					m_bReadEnable = false;
					// The reader shuts the session itself: the streams and descriptor are closed,
					// but m_ReadThread keeps its reference.
					closeAccessory();
				}
			}


			m_log.d(TAG, "read_thread:Exit run()");

		}
	}
}
