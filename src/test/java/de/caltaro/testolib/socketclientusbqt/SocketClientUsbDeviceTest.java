/*
 * Checks the accessory client and its UART variant against Robolectric's UsbManager, whose
 * accessory is backed by a temporary file. Data sent is written into that file, and bytes placed
 * after it come back through each client's reader thread. The plain client reads nothing until
 * something is sent, while the UART client writes its config first and then reads without waiting
 * for sends. Both ask for permission when they are not yet allowed, finish opening once the
 * permission broadcast arrives, and drop the session on a detach broadcast until their receiver is
 * unregistered.
 */
package de.caltaro.testolib.socketclientusbqt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SocketClientUsbDevice and SocketClientUsbDeviceFtdiUart against Robolectric's USB accessory. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientUsbDeviceTest
{
    /** 921600 baud little-endian, 8 data bits, 1 stop bit, parity 0, flow control 1. */
    private static final byte[] UART_CONFIG = {0x00, 0x10, 0x0E, 0x00, 8, 1, 0, 1};

    private FlowhoodAppApplication app;
    private UsbManager usb;
    private UsbAccessory accessory;
    private File accessoryFile;
    private SocketClientUsbDevice client;
    private SocketClientUsbDeviceFtdiUart uart;

    @Before
    public void createAsQtDoes() throws Exception
    {
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        usb = app.getSystemService(UsbManager.class);
        accessory = new UsbAccessory("Caltaro", "Probe", "probe", "1.0", "https://example.org", "42");
        // This is the file Robolectric uses for the opened accessory, so writing it sets what the
        // clients read, and reading it shows what they sent.
        accessoryFile = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        client = new SocketClientUsbDevice(app);
        uart = new SocketClientUsbDeviceFtdiUart(app);
    }

    @After
    public void disconnect()
    {
        // Both clients are disconnected after every test so their reader threads and receivers do
        // not carry over.
        client.disconnect();
        uart.disconnect();
    }

    private void attach(boolean permitted)
    {
        // Without permission, connect has to ask for it and wait for grantByBroadcast.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        if (permitted)
        {
            shadowOf(usb).grantPermission(accessory);
        }
    }

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantByBroadcast()
    {
        shadowOf(usb).grantPermission(accessory);
        // The action string is the one both clients listen on for the permission answer; idling
        // the looper delivers it before this returns.
        broadcast(new Intent("de.caltaro.testolib.socketclientusbqt").putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    interface ReadCall
    {
        /**
         * readData returns a status code, fills the buffer and writes the number of bytes read
         * into read[0].
         */
        byte readData(int count, byte[] buffer, int[] read);
    }

    /** Waits until the reader has queued bytes, then reads at most the asked count of them. */
    private static byte[] awaitBytes(ReadCall read, int asked) throws InterruptedException
    {
        byte[] buffer = new byte[asked];
        int[] count = new int[1];
        // The reader thread fills its queue asynchronously, so this polls at most 250 times at 20
        // ms, about 5 s, and stops as soon as any byte arrives.
        for (int i = 0; i < 250 && count[0] == 0; i++)
        {
            Thread.sleep(20);
            assertEquals(0, read.readData(asked, buffer, count));
        }
        return Arrays.copyOf(buffer, count[0]);
    }

    private static void assertNothingToRead(ReadCall read)
    {
        int[] count = new int[1];
        assertEquals(0, read.readData(8, new byte[8], count));
        assertEquals(0, count[0]);
    }

    @Test
    public void connectAsksPermissionThenOpens()
    {
        // With no accessory attached, connect returns -4.
        assertEquals(-4, client.connect());
        assertFalse(SocketClientUsbDevice.isAccessoryConnected(app));
        attach(false);
        assertTrue(SocketClientUsbDevice.isAccessoryConnected(app));

        // Without permission, connect returns 0 and reports connected, but sendData gives -1 until
        // the permission broadcast arrives.
        assertEquals(0, client.connect());
        assertTrue(client.isConnected());
        assertEquals(-1, client.sendData(1, new byte[] {1}));
        grantByBroadcast();
        assertEquals(0, client.sendData(1, new byte[] {1}));
        // A second connect on a session that is already open returns -3.
        assertEquals(-3, client.connect());
    }

    @Test
    public void uartConnectAsksPermissionThenSendsItsConfig() throws Exception
    {
        assertEquals(-4, uart.connect());
        attach(false);
        assertTrue(SocketClientUsbDeviceFtdiUart.isAccessoryConnected(app));
        assertEquals(0, uart.connect());
        assertTrue(uart.isConnected());
        grantByBroadcast();
        // The UART config is written only once permission arrives, and it is the only content in
        // the file.
        assertArrayEquals(UART_CONFIG, Files.readAllBytes(accessoryFile.toPath()));
        assertEquals(-3, uart.connect());
    }

    @Test
    public void sendAndReadGatedByWrites() throws Exception
    {
        // The three zeros are placeholders that the three sent bytes overwrite, because the
        // client's reads and writes share one position in the file.
        Files.write(accessoryFile.toPath(), new byte[] {0, 0, 0, 9, 8, 7});
        attach(true);
        assertEquals(0, client.connect());
        Thread.sleep(100);
        // Although 9, 8 and 7 are already in the file, nothing is read before the first send.
        assertNothingToRead(client::readData);
        // A count of 0 is rejected with -2 by both readData and sendData.
        assertEquals(-2, client.readData(0, new byte[8], new int[1]));
        assertEquals(-2, client.sendData(0, new byte[] {4}));

        // The accessory's file holds what was sent, followed by its answer.
        assertEquals(0, client.sendData(3, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {9, 8}, awaitBytes(client::readData, 2));
        assertArrayEquals(new byte[] {7}, awaitBytes(client::readData, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 9, 8, 7}, Files.readAllBytes(accessoryFile.toPath()));

        // The appended 0 is again overwritten by the one byte sent, so the answer 6 is read from
        // the position after it.
        Files.write(accessoryFile.toPath(), new byte[] {0, 6, 5}, StandardOpenOption.APPEND);
        assertEquals(0, client.sendData(1, new byte[] {4}));
        assertArrayEquals(new byte[] {6}, awaitBytes(client::readData, 1));
        client.clearBuffer();
        // clearBuffer drops the 5 still queued from the last answer.
        assertNothingToRead(client::readData);
    }

    @Test
    public void aNewSessionAfterDetachKeepsWorking() throws Exception
    {
        attach(true);
        assertEquals(0, client.connect());
        broadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        Files.write(accessoryFile.toPath(), new byte[] {0, 0, 0, 5});
        // After a detach, connect opens a new session, and that session's sends and reads work
        // more than once.
        assertEquals(0, client.connect());
        assertTrue(client.isConnected());

        assertEquals(0, client.sendData(3, "ID?".getBytes()));
        assertArrayEquals(new byte[] {5}, awaitBytes(client::readData, 8));
        assertTrue(client.isConnected());
        Files.write(accessoryFile.toPath(), new byte[] {0, 0, 0, 6}, StandardOpenOption.APPEND);
        assertEquals(0, client.sendData(3, "ID?".getBytes()));
        assertArrayEquals(new byte[] {6}, awaitBytes(client::readData, 8));
        assertTrue(client.isConnected());
    }

    @Test
    public void uartSplitsSixtyFourBytesAndReadsContinuously() throws Exception
    {
        attach(true);
        assertEquals(0, uart.connect());
        // The UART client rejects a count of 0 with -2, just as the plain client does.
        assertEquals(-2, uart.sendData(0, new byte[1]));
        assertEquals(-2, uart.readData(0, new byte[1], new int[1]));

        byte[] packet = new byte[64];
        for (int i = 0; i < packet.length; i++)
        {
            packet[i] = (byte) (i + 1);
        }
        byte[] sent = packet.clone();
        // All 64 bytes reach the file after the config, in order.
        assertEquals(0, uart.sendData(64, packet));
        // The last byte goes out alone, from the first place of the caller's buffer.
        assertEquals(64, packet[0]);
        byte[] written = Files.readAllBytes(accessoryFile.toPath());
        assertArrayEquals(sent, Arrays.copyOfRange(written, UART_CONFIG.length, written.length));

        Files.write(accessoryFile.toPath(), new byte[] {9, 8, 7}, StandardOpenOption.APPEND);
        // No send is made here, so the UART reader picks up appended bytes by itself.
        assertArrayEquals(new byte[] {9, 8}, awaitBytes(uart::readData, 2));
        assertArrayEquals(new byte[] {7}, awaitBytes(uart::readData, 8));
        Files.write(accessoryFile.toPath(), new byte[] {6, 5}, StandardOpenOption.APPEND);
        assertArrayEquals(new byte[] {6}, awaitBytes(uart::readData, 1));
        uart.clearBuffer();
        assertNothingToRead(uart::readData);
    }

    @Test
    public void detachDisconnectsUntilUnregistered() throws Exception
    {
        attach(true);
        assertEquals(0, client.connect());
        assertEquals(0, uart.connect());
        // The old reader thread is kept so the test can wait for it to end before reconnecting.
        Thread uartReader = uart.m_ReadThread;
        broadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        assertFalse(client.isConnected());
        assertFalse(uart.isConnected());
        // After a detach, sendData reports -1, just as it does before permission is granted.
        assertEquals(-1, client.sendData(1, new byte[] {1}));

        // The accessory is plugged in again once the old UART reader has ended.
        uartReader.join(5000);
        assertEquals(0, client.connect());
        assertEquals(0, uart.connect());
        client.unregisterBroadcastReceiver();
        uart.unregisterBroadcastReceiver();
        broadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        // Once the receivers are unregistered, a detach broadcast no longer ends either session.
        assertTrue(client.isConnected());
        assertTrue(uart.isConnected());
        client.disconnect();
        uart.disconnect();
        // disconnect still closes both sessions without any broadcast.
        assertFalse(client.isConnected());
        assertFalse(uart.isConnected());
    }
}
