/*
 * Checks the activity monitor against the platform: the current thread appears among the active
 * threads, the low-memory flag follows the ActivityManager's memory info, and both heap sizes are
 * reported in whole megabytes.
 */
package de.caltaro.mobileapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Debug;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMonitorTest
{
    /**
     * Bytes per megabyte, so integer division truncates; for example 3,500,000 bytes gives 3.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void threadsMemoryStateAndHeaps()
    {
        FlowhoodAppApplication app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        ActivityMonitor monitor = new ActivityMonitor(app);
        assertTrue(Arrays.asList(ActivityMonitor.activeThreads()).contains(Thread.currentThread()));

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        assertTrue(monitor.isInLowMemoryState());
        memoryInfo.lowMemory = false;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        assertFalse(monitor.isInLowMemoryState());

        // The native size is read from Debug and truncated the same way, so it must match exactly.
        assertEquals(Debug.getNativeHeapAllocatedSize() / MB, ActivityMonitor.getNativeHeapAllocatedSizeInMB());
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        // The heap can change between the two readings, so a difference of one megabyte is
        // allowed.
        assertTrue(Math.abs(used - ActivityMonitor.getJVMHeapAllocatedSizeInMB()) <= 1);
    }
}
