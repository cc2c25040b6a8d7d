package de.caltaro.mobileapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The AndroidBatteryInfoAdapter class is used to get the Battery level and the Battery state changes for the platform android
 * in implementing the broadcast receiver.
 */
public class AndroidBatteryInfoAdapter extends BroadcastReceiver{

    /**
     * Class Tag
     */
    public static final String TAG = "AndroidBatteryInfoAdapter";
    /** Context of the application */
    Context mContext = null;
    /** pointer to the qobject for the callback function */
    long mQObject=0;

    /**
     * Constructor is called to make an Android Battery Adapter.
     * <p>
     * Stores the parameters and registers this receiver for battery changes.
     *
     * @param context Context of the application
     * @param qObject Pointer to the qobject for the callback function
     */
    public AndroidBatteryInfoAdapter(Context context, long qObject)
    {
        this.mContext = context;
        this.mQObject = qObject;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered for as long as the context lives; nothing here unregisters it.
        // ACTION_BATTERY_CHANGED is sticky, so onReceive runs at once with the current state.
        this.mContext.registerReceiver(this , filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The level is the raw EXTRA_LEVEL value and is not scaled by EXTRA_SCALE, so it is a
        // percentage only when the scale is 100.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // -1 means the extra was missing; the native side has to accept this value.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // mQObject is the native object handle passed in the constructor and is only handed back
        // to native code.
        broadcastReceived(mQObject, status, plugged, level);
    }

    /**
     * Native callback that forwards the battery change to the Qt code, because the c++ code cannot implement the event receive as a callback.
     * <p>
     * The native function has to also be referenced in the c++ code.
     *
     * @param qObject qobject
     * @param status Status of the battery
     * @param plugged Plugged
     * @param level Charge level of the battery
     */
    private native static void broadcastReceived(long qObject, int status, int plugged, int level);
}
