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

@RunWith(RobolectricTestRunner.class)
public class SocketClientUsbDeviceTest
{
    private FlowhoodAppApplication app;
    private UsbManager usb;
    private UsbAccessory accessory;
    private File accessoryFile;
    private SocketClientUsbDevice client;

    @Before
    public void createAsQtDoes() throws Exception
    {
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        usb = app.getSystemService(UsbManager.class);
        accessory = new UsbAccessory("Caltaro", "Probe", "probe", "1.0", "https://example.org", "42");
        accessoryFile = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        client = new SocketClientUsbDevice(app);
    }

    @After
    public void disconnect()
    {
        client.disconnect();
    }

    interface ReadCall
    {
        byte readData(int count, byte[] buffer, int[] read);
    }

    /** Waits until the reader has queued bytes, then reads at most the asked count of them. */
    static byte[] awaitBytes(ReadCall read, int asked) throws InterruptedException
    {
        byte[] buffer = new byte[asked];
        int[] count = new int[1];
        for (int i = 0; i < 250 && count[0] == 0; i++)
        {
            Thread.sleep(20);
            assertEquals(0, read.readData(asked, buffer, count));
        }
        return Arrays.copyOf(buffer, count[0]);
    }

    @Test
    public void connectAsksPermissionThenOpens()
    {
        assertEquals(-4, client.connect());
        assertFalse(SocketClientUsbDevice.isAccessoryConnected(app));
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        assertTrue(SocketClientUsbDevice.isAccessoryConnected(app));

        assertEquals(0, client.connect());
        assertTrue(client.isConnected());
        assertEquals(-1, client.sendData(1, new byte[] {1}));

        shadowOf(usb).grantPermission(accessory);
        app.sendBroadcast(new Intent("de.caltaro.testolib.socketclientusbqt").putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, client.sendData(1, new byte[] {1}));
        assertEquals(-3, client.connect());
    }

    @Test
    public void sendAndReadGatedByWrites() throws Exception
    {
        Files.write(accessoryFile.toPath(), new byte[] {0, 0, 0, 9, 8, 7});
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        assertEquals(0, client.connect());
        assertEquals(-3, client.connect());

        Thread.sleep(100);
        int[] count = new int[1];
        assertEquals(0, client.readData(8, new byte[8], count));
        assertEquals(0, count[0]);
        assertEquals(-2, client.readData(0, new byte[8], count));
        assertEquals(-2, client.sendData(0, new byte[] {4}));

        assertEquals(0, client.sendData(3, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {9, 8}, awaitBytes(client::readData, 2));
        assertArrayEquals(new byte[] {7}, awaitBytes(client::readData, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 9, 8, 7}, Files.readAllBytes(accessoryFile.toPath()));

        Files.write(accessoryFile.toPath(), new byte[] {0, 6, 5}, StandardOpenOption.APPEND);
        assertEquals(0, client.sendData(1, new byte[] {4}));
        assertArrayEquals(new byte[] {6}, awaitBytes(client::readData, 1));
        client.clearBuffer();
        assertEquals(0, client.readData(8, new byte[8], count));
        assertEquals(0, count[0]);
    }

    @Test
    public void detachDisconnectsUntilUnregistered()
    {
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        assertEquals(0, client.connect());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());
        assertEquals(-1, client.sendData(1, new byte[] {1}));

        assertEquals(0, client.connect());
        client.unregisterBroadcastReceiver();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
        client.disconnect();
        assertFalse(client.isConnected());
    }
}
