package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The AndroidDeviceInfoAdapter class is used to get all the main device information for the platform android.
 */
public class AndroidDeviceInfoAdapter {

    /**
     * Class Tag
     */
    public static final String TAG = "AndroidDeviceInfoAdapter";
    /**
     * Context of the application.
     */
    private Context mContext;

    /**
     * Constructor is called when we have to make an AndroidDeviceInfoAdapter.
     *
     * @param context Context of the application
     */
    public AndroidDeviceInfoAdapter(Activity context)
    {
        this.mContext = context;
    }

    /**
     * Returns true, if the timeformat is 24h format and return false when it is not.
     *
     * @return true for 24h format and false in other cases
     */
    public boolean getTimeFormat()
    {
        boolean is24h = DateFormat.is24HourFormat(mContext);
        if(is24h)
            Log.d(TAG, "is 24h format");
        else
            Log.d(TAG, "is 12h format");

        return is24h;
    }


    /**
     * Returns the serial number of the device.
     *
     * @return the Serialnumber of the device
     */
    public static String getSerialNumber()
    {
        return Build.SERIAL;
    }

    public static String getSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the Manufacturer of the Product / Hardware.
     *
     * @return the manufacturer of the product/hardware
     */
    public static String getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the end-user-visible name of the product.
     *
     * @return The name of the end-user-visible product
     */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Returns the name of the overall product.
     *
     * @return The name of the overall product.
     */
    public static String getDeviceProduct()
    {
        return Build.PRODUCT;
    }

    /**
     * Returns the name of the hardware (from the kernel command line or /proc).
     *
     * @return The name of the hardware.
     */
    public static String getDeviceHardware()
    {
        return Build.HARDWARE;
    }

    /**
     * Returns the name of the industrial design / manufacturer of the Device.
     *
     * @return The name of the industrial
     */
    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    /**
     * Returns the OS system type
     *
     * @return android
     */
    public static String getDeviceOSSystem(){
        return "android";
    }

    /**
     * Returns a fixed placeholder text instead of the supported ABIs.
     *
     * @return "Supportet in API 21"
     */
    public static String getDeviceSupportetAbis()
    {
        return "Supportet in API 21";
    }

    /**
     * Returns the free storage of the system partition.
     *
     * @return the free size in megabytes
     */
    public static int getFreeMegaBytesOnDisk()
    {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        // The root directory is the system partition, not user storage; the value is truncated to
        // whole megabytes.
        return (int) (stat.getFreeBytes() / 1024 / 1024);
    }

    /**
     * Returns the total storage size of the system partition.
     *
     * @return the memory size in megabytes
     */
    public static int getTotalMegaBytesOnDisk()
    {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        return (int) (stat.getTotalBytes() / 1024 / 1024);
    }

    public static String getCustomBuildVersion()
    {
        String p = "";
        try {
            // SystemProperties is a hidden class reached by reflection; any failure falls back to
            // an empty string.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // The result is empty when the property is not set on the device.
            p = (String)get.invoke(null, "ro.mediatek.version.release");

        } catch (Exception err) {
            err.printStackTrace();
            p = "";
        }
        return p;
    }

    /**
     * Returns the system uptime
     * @return milliseconds since boot
     */
    public static long getSystemUptimeMilliseconds()
    {
        // Counts time spent in deep sleep as well.
        return SystemClock.elapsedRealtime();
    }

    public boolean getDeveloperSettingAlwaysFinishActivities(){
        int destroyActivities = 0;
        try {
            // A missing setting counts as false; any value other than 0 counts as enabled.
            destroyActivities = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES);
            Log.d(TAG, "setting always_finish_activities found: " + String.valueOf(destroyActivities));
            return destroyActivities != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
