/*
 * Checks the download adapter's two paths: an HTTP client download served by a local HttpServer,
 * written to downloadedApps/<name>/<name>.apk under the app data directory with progress and
 * completion reported to Qt, and a DownloadManager request that opens the package installer once
 * its completion broadcast reports success. It also checks that completion and package-added
 * broadcasts reach Qt, and the non-market-app setting.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import de.caltaro.android.AndroidUtils;
import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import qtside.QtCalls;

@RunWith(RobolectricTestRunner.class)
public class AndroidDownloadManagerAdapterTest
{
    private FlowhoodAppApplication app;
    private AndroidDownloadManagerAdapter adapter;
    private DownloadManager downloads;

    /**
     * Each test starts from an empty call record and a running activity to build the adapter on.
     */
    @Before
    public void createAsQtDoes()
    {
        QtCalls.CALLS.clear();
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        adapter = new AndroidDownloadManagerAdapter(app);
        downloads = app.getSystemService(DownloadManager.class);
    }

    @Test
    public void downloadByHttpClientSavesTheAppWithProgress() throws Exception
    {
        // 150 × 8192 = 1,228,800 bytes, sent as 300 flushed writes of 4096 bytes so the client
        // sees the body arrive in parts.
        byte[] body = new byte[8192 * 150];
        new Random(7).nextBytes(body);
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app", exchange -> {
            // Records method and header, to prove the request is a POST carrying the given
            // headers.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            // A known length lets progress be reported; the chunked case in the next test gets
            // none.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < body.length; i += 4096)
                {
                    out.write(body, i, 4096);
                    out.flush();
                }
            }
        });
        server.start();
        String path = AndroidUtils.getExternalStorageAppDataDirectory(app) + "/downloadedApps/probe/probe.apk";
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
            adapter.downloadAppByHttpClient(url, "probe", Collections.singletonMap("X-Token", "t0k"));
            // Polls for up to 500 × 20 ms = 10 s, idling the main looper each round so callbacks
            // queued on it run.
            for (int i = 0; i < 500 && !QtCalls.CALLS.contains("firmwareDownloadCompleted[" + path + "]"); i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        finally
        {
            server.stop(0);
        }
        assertEquals(Collections.singletonList("POST t0k"), requests);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        List<String> progress = new ArrayList<>();
        for (int step = 1; step <= 100; step++)
        {
            progress.add("downloadProgressChanged[" + step + "]");
        }
        progress.add("firmwareDownloadCompleted[" + path + "]");
        // Each percentage from 1 to 100 is reported exactly once, in order, before completion, and
        // nothing else is recorded.
        assertEquals(progress, QtCalls.CALLS);
    }

    @Test
    public void downloadByHttpClientWithoutHeadersOrLengthAndOnError() throws Exception
    {
        // A chunked answer (no Content-Length) to a request without headers, then an error answer.
        List<Integer> statuses = new ArrayList<>(List.of(200, 500));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app", exchange -> {
            // Each request takes the next status from the list, so the first gets 200 and the
            // second 500.
            exchange.sendResponseHeaders(statuses.remove(0), 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write("apk".getBytes());
            }
        });
        server.start();
        // Runs AsyncTask work directly on the calling thread, so no polling is needed here, unlike
        // the test above.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File apk = new File(AndroidUtils.getExternalStorageAppDataDirectory(app) + "/downloadedApps/probe/probe.apk");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
        try
        {
            adapter.downloadAppByHttpClient(url, "probe", null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
            // Without a length no progress is reported, only completion.
            assertEquals(List.of("firmwareDownloadCompleted[" + apk + "]"), QtCalls.CALLS);
            QtCalls.CALLS.clear();
            adapter.downloadAppByHttpClient(url, "probe", null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            server.stop(0);
        }
        // The 500 answer removes the file saved by the first download and reports nothing to Qt.
        assertFalse(apk.exists());
        assertTrue(QtCalls.CALLS.isEmpty());
    }

    @Test
    public void downloadAndInstallOpensTheInstallScreenWhenDone()
    {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        String url = "http://127.0.0.1:9/apps/probe";
        String path = AndroidUtils.getExternalStorageAppDataDirectory(app) + "/downloadedApps/probe/probe.apk";
        // The returned id identifies the queued request in the shadow DownloadManager.
        long id = adapter.downloadAndInstallAppByDownloadManagerRequest(url, "probe");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals(Uri.parse(url), request.getUri());
        // Wi-Fi only, and saved as a file URI at the same downloadedApps path as the HTTP
        // download.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(Uri.parse("file://" + path), request.getDestination());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // A failed completion must not start the installer.
        request.setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        // On success the installer is opened on a content URI from the FileProvider, not the file
        // URI the download used, with the APK MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(AndroidUtils.getFileUri(app, path), install.getData());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly these two flags: a new task, and read access to the content URI for the
        // installer.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void completedDownloadAndInstalledPackageReachQt()
    {
        // Two requests, so a completion broadcast for the failed one can be told apart from the
        // successful one.
        long done = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/a.apk")));
        long failed = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/b.apk")));
        shadowOf(shadowOf(downloads).getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloads).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));

        // The uid is mapped to the same name the data URI carries, so either lookup gives
        // com.example.viewer.
        shadowOf(app.getPackageManager()).setNameForUid(10077, "com.example.viewer");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.viewer")).putExtra(Intent.EXTRA_UID, 10077));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the successful download reaches Qt, followed by the installed package, in broadcast
        // order.
        assertEquals(List.of("downloadCompleted[" + done + "]", "appInstallationCompleted[com.example.viewer]"), QtCalls.CALLS);
    }

    @Test
    public void nonMarketAppsAndVersionCode()
    {
        ContentResolver resolver = app.getContentResolver();
        // While unset, the secure setting reads as not allowed.
        assertFalse(adapter.isNonMarketAppAllowed(app));
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertTrue(adapter.isNonMarketAppAllowed(app));
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        assertFalse(adapter.isNonMarketAppAllowed(app));

        // Makes AdminReceiver the device owner before allowNonMarketApps, which the test only
        // runs, without checking a result.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        adapter.allowNonMarketApps(app);

        // getCurrentVersionCode is private, so it is called by reflection; the package under test
        // reports version code 1.
        assertEquals(1, (int) ReflectionHelpers.callInstanceMethod(adapter, "getCurrentVersionCode"));
    }
}
