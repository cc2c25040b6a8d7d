package de.caltaro.mobileapps;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.Set;

/**
 * This class is intended to provide interface to system specific memory
 * and thread information.
 */
public class ActivityMonitor{

    /**
     * Divisor converting bytes to megabytes
     */
    private static final long BYTES_TO_MEGABYTES = (1024*1024);
    /** The class Tag for the Android Logger */
    private static final String TAG = ActivityMonitor.class.getName();

    /** Reference to handle the application context. */
    private Context mContext;




    /**
     * Constructor
     *
     * @param context the application context
     */
    public ActivityMonitor(Context context)
    {
        this.mContext = context;
    }

    /**
     * Reads all the active threads and returns it.
     * @return Thread[] array of active threads.
     */
    public static Thread[] activeThreads()
    {
        Set<Thread> activeThreads = Thread.getAllStackTraces().keySet();
        // A snapshot; threads may start or end after it is taken.
        return activeThreads.toArray(new Thread[activeThreads.size()]);
    }

    public boolean isInLowMemoryState()
    {
        ActivityManager.MemoryInfo mi = getAvailableMemory();
        // Reflects the system-wide low-memory flag, not this process alone.
        return mi.lowMemory;
    }

    public static int getNativeHeapAllocatedSizeInMB()
    {
        // Integer division truncates, e.g. 1,572,864 bytes gives 1 MB.
        return (int)(Debug.getNativeHeapAllocatedSize() / BYTES_TO_MEGABYTES);
    }

    public static int getJVMHeapAllocatedSizeInMB()
    {
        // Allocated JVM heap is total minus free, so memory reserved but not used is not counted.
        return (int)((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / BYTES_TO_MEGABYTES);
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
