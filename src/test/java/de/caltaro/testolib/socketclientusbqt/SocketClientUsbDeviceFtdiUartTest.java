package de.caltaro.testolib.socketclientusbqt;

import static de.caltaro.testolib.socketclientusbqt.SocketClientUsbDeviceTest.awaitBytes;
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

@RunWith(RobolectricTestRunner.class)
public class SocketClientUsbDeviceFtdiUartTest
{
    /** 921600 baud little-endian, 8 data bits, 1 stop bit, parity 0, flow control 1. */
    private static final byte[] UART_CONFIG = {0x00, 0x10, 0x0E, 0x00, 8, 1, 0, 1};

    private FlowhoodAppApplication app;
    private UsbManager usb;
    private UsbAccessory accessory;
    private File accessoryFile;
    private SocketClientUsbDeviceFtdiUart client;

    @Before
    public void createAsQtDoes() throws Exception
    {
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        usb = app.getSystemService(UsbManager.class);
        accessory = new UsbAccessory("FTDI", "UART", "uart", "1.0", "https://example.org", "7");
        accessoryFile = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        client = new SocketClientUsbDeviceFtdiUart(app);
    }

    @After
    public void disconnect()
    {
        client.disconnect();
    }

    @Test
    public void connectAsksPermissionThenOpensWithTheUartConfig() throws Exception
    {
        assertEquals(-4, client.connect());
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        assertTrue(SocketClientUsbDeviceFtdiUart.isAccessoryConnected(app));
        assertEquals(0, client.connect());
        assertTrue(client.isConnected());

        shadowOf(usb).grantPermission(accessory);
        app.sendBroadcast(new Intent("de.caltaro.testolib.socketclientusbqt").putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(UART_CONFIG, Files.readAllBytes(accessoryFile.toPath()));
        assertEquals(-3, client.connect());
    }

    @Test
    public void sendSplitsSixtyFourBytesAndReadsContinuously() throws Exception
    {
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        assertEquals(0, client.connect());
        assertEquals(-2, client.sendData(0, new byte[1]));
        assertEquals(-2, client.readData(0, new byte[1], new int[1]));

        byte[] packet = new byte[64];
        for (int i = 0; i < packet.length; i++)
        {
            packet[i] = (byte) (i + 1);
        }
        byte[] sent = packet.clone();
        assertEquals(0, client.sendData(64, packet));
        // The last byte goes out alone, from the first place of the caller's buffer.
        assertEquals(64, packet[0]);
        byte[] written = Files.readAllBytes(accessoryFile.toPath());
        assertArrayEquals(sent, Arrays.copyOfRange(written, UART_CONFIG.length, written.length));

        Files.write(accessoryFile.toPath(), new byte[] {9, 8, 7}, StandardOpenOption.APPEND);
        assertArrayEquals(new byte[] {9, 8}, awaitBytes(client::readData, 2));
        assertArrayEquals(new byte[] {7}, awaitBytes(client::readData, 8));
        Files.write(accessoryFile.toPath(), new byte[] {6, 5}, StandardOpenOption.APPEND);
        assertArrayEquals(new byte[] {6}, awaitBytes(client::readData, 1));
        client.clearBuffer();
        int[] count = new int[1];
        assertEquals(0, client.readData(8, new byte[8], count));
        assertEquals(0, count[0]);
    }

    @Test
    public void detachDisconnectsUntilUnregistered() throws Exception
    {
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        assertEquals(0, client.connect());
        Thread reader = client.m_ReadThread;
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());
        // The accessory is plugged in again once the old reader has ended.
        reader.join(5000);
        assertFalse(reader.isAlive());

        assertEquals(0, client.connect());
        client.unregisterBroadcastReceiver();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        client.disconnect();
        assertFalse(client.isConnected());
    }
}
