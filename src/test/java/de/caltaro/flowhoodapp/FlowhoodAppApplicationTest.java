/*
 * Drives the launcher activity through its static and instance entry points under Robolectric and
 * follows each request into the adapter activity it starts, checking the intents they hand on:
 * inter-app calls reaching Qt, image pick and capture, mail, open and share, plus brightness,
 * flash light, reboot and shutdown, mail accounts, the email app and locale names. Started
 * activities are read from the activity's shadow one at a time, and calls into Qt are read from
 * the recorded-call list.
 */
package de.caltaro.flowhoodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import de.caltaro.android.AndroidUtils;
import de.caltaro.mobileapps.ExportAdapterAndroid;
import de.caltaro.mobileapps.ImageAdapterAndroid;
import de.caltaro.mobileapps.InterAppCommunicationAdapterAndroid;
import de.caltaro.mobileapps.MailAdapterAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import qtside.QtCalls;

@RunWith(RobolectricTestRunner.class)
public class FlowhoodAppApplicationTest
{
    /**
     * A custom-scheme URI, which is redirected to the inter-app adapter; the https URI used below
     * is not.
     */
    private static final String CALL = "testosmartprobes://measure?id=7";

    /** The app as the launcher starts it. */
    private FlowhoodAppApplication app;

    @Before
    public void startApp()
    {
        // Calls into Qt from earlier tests would otherwise be counted here.
        QtCalls.CALLS.clear();
        // FileProvider caches its roots statically, and each test has its own external storage.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup runs create, start and resume, so each test gets a running activity.
        app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
    }

    @Test
    public void startKeepsTheScreenOn()
    {
        int flags = app.getWindow().getAttributes().flags;
        // The flag is set on the window during startup.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A plain launch with no data starts no other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interAppCallAtLaunchAndLaterReachesQt()
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(CALL));
        // Here the call arrives in the launch intent itself.
        ActivityController<FlowhoodAppApplication> controller = Robolectric.buildActivity(FlowhoodAppApplication.class, launch).setup();
        assertAdapterHandsOn(shadowOf(controller.get()).getNextStartedActivity(), CALL);

        String later = "testosmartprobes://later";
        // newIntent delivers a later call to the running activity, which redirects it the same
        // way.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(later)));
        assertAdapterHandsOn(shadowOf(controller.get()).getNextStartedActivity(), later);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        // getNextStartedActivity removes what it returns, so null here means the https intent
        // started nothing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // One recorded call per redirected URI: the launch one and the later one.
        assertEquals(2, QtCalls.CALLS.size());
    }

    private static void assertAdapterHandsOn(Intent started, String url)
    {
        // The redirect names the adapter class and keeps the original URI as its data.
        assertEquals(InterAppCommunicationAdapterAndroid.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getDataString());
        // Running the adapter with that intent is what makes the call into Qt; it must finish at
        // once.
        InterAppCommunicationAdapterAndroid adapter = Robolectric.buildActivity(InterAppCommunicationAdapterAndroid.class, started).setup().get();
        assertTrue(adapter.isFinishing());
        // Only the newest recorded call is checked, since earlier ones belong to previous
        // redirects.
        assertEquals("interAppCallReceived[" + url + "]", QtCalls.CALLS.get(QtCalls.CALLS.size() - 1));
    }

    @Test
    public void selectImageHandsOnThePickedImageOrTheCancel()
    {
        // The static call starts the adapter from the running activity.
        FlowhoodAppApplication.selectImage();
        Intent started = shadowOf(app).getNextStartedActivity();
        Uri image = Uri.parse("content://media/external/images/media/3");

        // The adapter copies result code and data unchanged.
        ShadowActivity picked = runAdapter(ImageAdapterAndroid.class, started, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals(image, picked.getResultIntent().getData());
        // The picked result is fed back to the app; this step checks only that it is taken without
        // throwing.
        shadowOf(app).receiveResult(started, picked.getResultCode(), picked.getResultIntent());

        // A cancel with no data is relayed the same way.
        ShadowActivity cancelled = runAdapter(ImageAdapterAndroid.class, started, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, cancelled.getResultCode());
    }

    @Test
    public void captureImageSavesThroughTheFileProvider()
    {
        // A path under the app data directory, which the FileProvider maps to a content URI.
        FlowhoodAppApplication.captureImage(AndroidUtils.getExternalStorageAppDataDirectory(app) + "/pic.jpg");
        ImageAdapterAndroid adapter = Robolectric.buildActivity(ImageAdapterAndroid.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(adapter).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera gets the content URI under the provider's "external" root, not a file path.
        assertEquals("content://de.caltaro.flowhoodapp.fileprovider/external/Android/data/de.caltaro.flowhoodapp/pic.jpg",
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera answers with no data; the adapter still passes on RESULT_OK and finishes.
        shadowOf(adapter).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(adapter).getResultCode());
        assertTrue(adapter.isFinishing());
    }

    @Test
    public void sendMailAttachesTheFile()
    {
        String path = AndroidUtils.getExternalStorageAppDataDirectory(app) + "/report.csv";
        FlowhoodAppApplication.sendMailWithAttachedFiles(path, "Report", "probe@example.org");
        // chosen unwraps the chooser, so the asserts see the mail intent itself.
        Intent mail = chosen(MailAdapterAndroid.class, shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The single recipient is sent as a one-element array, as EXTRA_EMAIL expects.
        assertArrayEquals(new String[] {"probe@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(AndroidUtils.getFileUri(app, path), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openAndShareFileWithItsType()
    {
        // A space in the name, and the pdf extension, whose MIME type the adapter looks up.
        String pdf = AndroidUtils.getExternalStorageAppDataDirectory(app) + "/Messung 4.pdf";
        FlowhoodAppApplication.openFile(pdf, "Saved to Downloads");
        Intent view = chosen(ExportAdapterAndroid.class, shadowOf(app).getNextStartedActivity());
        // The message is shown as a toast before the chooser opens.
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AndroidUtils.getFileUri(app, pdf), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String unknown = AndroidUtils.getExternalStorageAppDataDirectory(app) + "/result.qqq";
        FlowhoodAppApplication.shareFiles(unknown);
        Intent share = chosen(ExportAdapterAndroid.class, shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AndroidUtils.getFileUri(app, unknown), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("*/*", share.getType());
    }

    @Test
    public void setBrightnessSwitchesToManual() throws Exception
    {
        // Setting a value also switches the brightness mode to manual, read back from system
        // settings.
        app.setSystemBrightness(120);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(120, app.getSystemBrightness());
    }

    @Test
    public void flashLightNeedsTheFlashFeature()
    {
        // Without the flash feature the call does nothing.
        app.flashLightOn();
        assertFalse(app.isFlashLightOn());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        app.flashLightOn();
        assertTrue(app.isFlashLightOn());
        // With the feature, the static camera is put in torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FlowhoodAppApplication.cam.getParameters().getFlashMode());
        app.flashLightOff();
        assertFalse(app.isFlashLightOn());
    }

    @Test
    public void rebootAndShutdownAreRequested()
    {
        FlowhoodAppApplication.rebootSystem();
        // Reboot goes through PowerManager, counted once by its shadow.
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        FlowhoodAppApplication.shutdownSystem();
        Intent shutdown = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shutdown.getAction());
        // Shutdown is a started activity with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK, shutdown.getFlags());
    }

    @Test
    public void deleteMailAccountsRemovesEveryAccount()
    {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("probe@example.org", "com.google"));
        // Two accounts of different types, to show that none is spared because of its type.
        shadowOf(accounts).addAccount(new Account("probe", "com.android.email"));
        FlowhoodAppApplication.deleteMailAccounts();
        // The main looper is idled so queued work on it finishes before the accounts are counted.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, accounts.getAccounts().length);
    }

    @Test
    public void openEmailAppStartsItOnlyWhereInstalled()
    {
        FlowhoodAppApplication.openEmailApp();
        // With no launcher resolvable for the email package, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.email";
        launcher.activityInfo.name = "com.android.email.Launcher";
        // Registers a launcher activity for the package; openEmailApp then starts exactly that
        // component.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.email"), launcher);
        FlowhoodAppApplication.openEmailApp();
        assertEquals(new ComponentName("com.android.email", "com.android.email.Launcher"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void languageAndLocaleOfTheConfiguration()
    {
        // The de-rDE qualifier sets the configuration locale; the name is language and country
        // joined by an underscore.
        assertEquals("de_DE", FlowhoodAppApplication.getLocaleName());
        java.util.Locale german = java.util.Locale.GERMANY;
        // Expected display names come from Locale itself, so the check holds whatever the JVM's
        // display language is; note there is no space before the parenthesis.
        assertEquals(german.getDisplayLanguage() + "(" + german.getDisplayCountry() + ")", FlowhoodAppApplication.getSystemLanguage());
    }

    /** Runs an adapter activity with the given intent and feeds its system activity's answer back. */
    private static ShadowActivity runAdapter(Class<? extends Activity> adapterClass, Intent intent, int resultCode, Intent result)
    {
        // setup runs the adapter's onCreate, which starts the system activity whose answer is
        // delivered next.
        Activity adapter = Robolectric.buildActivity(adapterClass, intent).setup().get();
        shadowOf(adapter).receiveResult(shadowOf(adapter).getNextStartedActivity(), resultCode, result);
        // The adapter must finish after relaying a result.
        assertTrue(adapter.isFinishing());
        return shadowOf(adapter);
    }

    /** Runs an adapter activity with the given intent and returns the intent that its chooser wraps. */
    private static Intent chosen(Class<? extends Activity> adapterClass, Intent intent)
    {
        Activity adapter = Robolectric.buildActivity(adapterClass, intent).setup().get();
        Intent chooser = shadowOf(adapter).getNextStartedActivity();
        // These adapters open a chooser rather than the target directly, and the target intent is
        // wrapped in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
