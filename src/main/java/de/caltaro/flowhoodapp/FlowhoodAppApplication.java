/*
 * Qt activity that exposes device actions to the Qt side through static methods. Each static
 * method uses m_instance, which the constructor sets, so they need the activity to exist first.
 * onCreate keeps the screen on, forwards a deep-link launch intent, and stores the content
 * resolver that the brightness methods need. Image, mail, open and share requests start helper
 * activities for a result, using the request-code fields both as the "Type" extra and as the
 * request code. onActivityResult only logs what comes back.
 */
package de.caltaro.flowhoodapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import de.caltaro.mobileapps.ExportAdapterAndroid;
import de.caltaro.mobileapps.ImageAdapterAndroid;
import de.caltaro.mobileapps.InterAppCommunicationAdapterAndroid;
import de.caltaro.mobileapps.MailAdapterAndroid;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * This class implements the startup routine, starts intent communication and
 * provides the Qt-JNI-java interface (selectImage())
 */
public class FlowhoodAppApplication extends QtActivity
{
    /**
     * Holds the latest created activity and replaces any earlier one. Static callers get a
     * NullPointerException if no activity has been created yet.
     */
    private static FlowhoodAppApplication m_instance;
    private static final String TAG = "SmartProbes";
    private Handler handler = new Handler();
    /**
     * Holds the camera while the torch is on. isFlashLightOn only checks whether it is non-null.
     */
    public static Camera cam = null;

    /**
     * Each code is sent back to onActivityResult as requestCode, where it is only logged.
     */
    private final int SELECT_IMAGE = 1;
    private final int SEND_MAIL = 2;
    private final int PICK_CONTACT = 3;
    private final int OPEN_FILE = 4;
    private final int CAPTURE_IMAGE = 5;
    private final int SHARE_FILES = 6;

    private static boolean m_ready = false;
    /**
     * Keeps the last brightness that was read. If a read fails, getSystemBrightness returns the
     * earlier value, which is 0 if no read has succeeded.
     */
    private static int nSystemBrightness;
    /**
     * Assigned in onCreate. Brightness calls made before that pass a null resolver into Settings,
     * and the exception that follows is caught and logged.
     */
    private static ContentResolver cResolver;


    public FlowhoodAppApplication()
    {
        Log.d(TAG, "Created activity SmartProbesAppApplication");
        m_instance = this;
    }

    @Override
    public void onUserInteraction()
    {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a deep link that arrives while the activity is already running; onCreate handles
        // the launching intent.
        checkIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        m_instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        checkIntent(intent);
        // Assigned after checkIntent, so a forwarded deep link starts before the resolver is set.
        cResolver = getContentResolver();
    }


    public int getSystemBrightness()
    {

       try
        {
            // Throws SettingNotFoundException when the setting is absent, and that exception is
            // caught below.
            nSystemBrightness = android.provider.Settings.System.getInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Exception e)
        {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }

        return nSystemBrightness;
    }

    public void setSystemBrightness(int brightness)
    {
        // Writing system settings needs permission to modify them. Without it, putInt throws and
        // the brightness stays unchanged.
        try
        {
        // switch to manual brightness mode
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        // Manual mode is written first so that automatic brightness does not override this value.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        catch (Exception e)
        {
            Log.e("Error", "Cannot set system brightness");
            e.printStackTrace();
        }
    }

    public boolean isFlashLightOn()
    {
        return cam != null;
    }

    public static void rebootSystem()
    {
        PowerManager pm = (PowerManager) m_instance.getSystemService(Context.POWER_SERVICE);
        // A null reason asks for a normal reboot. The platform only allows this for callers that
        // hold the reboot permission, and a SecurityException is not caught here.
        pm.reboot(null);
    }

    public static void shutdownSystem()
    {
        Intent shutdownIntent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
        // A false confirm extra asks for shutdown without a confirmation dialog.
        shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        shutdownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_instance.startActivity(shutdownIntent);
    }

    public static void exitApp()
    {
        // Ends the whole process at once, with no activity lifecycle callbacks.
        System.exit(0);
    }

    public static void deleteMailAccounts()
    {
        // Removes every account the manager returns, not only mail accounts. Removal is
        // asynchronous and the null callback means results are not checked.
        Account[] aAccounts = AccountManager.get(m_instance).getAccounts();

        for(Account account : aAccounts)
            AccountManager.get(m_instance).removeAccount(account, m_instance, null, null);
    }

    public void flashLightOn()
    {
        System.out.println("Flashlight on!");
        try
        {
            // On devices without a flash no camera is opened, so cam stays null and isFlashLightOn
            // returns false.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            {
                cam = Camera.open();
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
                cam.startPreview();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void openEmailApp()
    {
        PackageManager manager = m_instance.getPackageManager();
        try
        {
            Intent i = manager.getLaunchIntentForPackage("com.android.email");
            // A missing package gives a null intent. Turning it into ActivityNotFoundException
            // sends that case to the same log as a failed start.
            if (i == null)
                throw new ActivityNotFoundException();
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            m_instance.startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
             Log.e(TAG, "Could not find email app");
        }
    }

    public void flashLightOff()
    {
        System.out.println("Flashlight off!");

        try
        {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            {
                // If the torch is already off, cam is null here, and the exception is caught and
                // printed.
                cam.stopPreview();
                cam.release();
                // Reset so that isFlashLightOn reports off and the next flashLightOn opens a fresh
                // camera.
                cam = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void selectImage()
    {
        Log.d(TAG, "selectImage");
        Intent intent = new Intent(m_instance, ImageAdapterAndroid.class);
        intent.putExtra("Type", m_instance.SELECT_IMAGE);
        m_instance.startActivityForResult(intent, m_instance.SELECT_IMAGE);
    }


    public static void sendMailWithAttachedFiles(String path, String subject, String email)
    {
        Log.d(TAG, "sendMail, path of attached file " + path + " Subject:" + subject + " Recipient:" + email);
        Intent intent = new Intent(m_instance, MailAdapterAndroid.class);
        intent.putExtra("subject", subject);
        intent.putExtra("recipient", email);
        intent.putExtra("filePath", path);
        // The helper reads the extras "subject", "recipient" and "filePath"; the path is passed as
        // one string.
        m_instance.startActivityForResult(intent, m_instance.SEND_MAIL);
    }

    public static void openFile(String filename, String savedToMessage)
    {

        Intent intent = new Intent(m_instance, ExportAdapterAndroid.class);
        intent.putExtra("Type", m_instance.OPEN_FILE);
        intent.putExtra("filePath", filename);
        intent.putExtra("savedToMessage", savedToMessage);
        m_instance.startActivityForResult(intent, m_instance.OPEN_FILE);
    }

    public static void shareFiles(String fileName)
    {
        Intent intent = new Intent(m_instance, ExportAdapterAndroid.class);
        intent.putExtra("Type", m_instance.SHARE_FILES);
        // All files are passed as a single string under "files".
        intent.putExtra("files", fileName);
        m_instance.startActivityForResult(intent, m_instance.SHARE_FILES);
    }


    public static void captureImage(String pathToPic)
    {
        Log.d(TAG, "captureImage");
        Intent intent = new Intent(m_instance, ImageAdapterAndroid.class);
        intent.putExtra("Type", m_instance.CAPTURE_IMAGE);
        intent.putExtra("PathToPic", pathToPic);
        m_instance.startActivityForResult(intent, m_instance.CAPTURE_IMAGE );
    }

    public static String getSystemLanguage()
    {
        Configuration config = m_instance.getBaseContext().getResources().getConfiguration();
        // Names are shown in the default locale with no space before the bracket, e.g. en_US on an
        // English device gives "English(United States)".
        return config.locale.getDisplayLanguage() + "(" + config.locale.getDisplayCountry() + ")";
    }

    public static String getLocaleName()
    {
        Configuration config = m_instance.getBaseContext().getResources().getConfiguration();
        // Gives codes such as "de_DE". A locale with no country gives "de_".
        return config.locale.getLanguage() + "_" + config.locale.getCountry();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results from the helper activities are only logged and are not passed on.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
    }

    /**
     * Checks an incoming intent for a call to testosmartprobes://
     * If there is a url scheme with testosmartprobes://, then the
     * InterAppCommunicationAdapterAndroid is started. As soon as there is an incoming
     * call to the application, the OS dispatches the function
     * onNewIntent(Intent intent)
     * @param intent the incoming intent
     */
    private void checkIntent(Intent intent)
    {
        Uri uriData = intent.getData();
        // Ordinary launches carry no data URI and are ignored.
        if (uriData == null)
            return;
        String scheme = uriData.getScheme();
        // The scheme match is case-sensitive.
        if (scheme.equals("testosmartprobes"))
        {
            // The incoming intent is reused, so its data and extras reach the adapter activity.
            intent.setClass(m_instance, InterAppCommunicationAdapterAndroid.class);
            startActivity(intent);
        }
    }
}
