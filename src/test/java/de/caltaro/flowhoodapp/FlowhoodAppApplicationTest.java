package de.caltaro.flowhoodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import de.caltaro.mobileapps.InterAppCommunicationAdapterAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qtside.QtCalls;

@RunWith(RobolectricTestRunner.class)
public class FlowhoodAppApplicationTest
{
    private static final String CALL = "testosmartprobes://measure?id=7";

    @Before
    public void clearQtCalls()
    {
        QtCalls.CALLS.clear();
    }

    @Test
    public void startKeepsTheScreenOn()
    {
        FlowhoodAppApplication app = Robolectric.buildActivity(FlowhoodAppApplication.class).setup().get();
        int flags = app.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interAppCallAtLaunchAndLaterReachesQt()
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(CALL));
        ActivityController<FlowhoodAppApplication> controller = Robolectric.buildActivity(FlowhoodAppApplication.class, launch).setup();
        assertAdapterHandsOn(shadowOf(controller.get()).getNextStartedActivity(), CALL);

        String later = "testosmartprobes://later";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(later)));
        assertAdapterHandsOn(shadowOf(controller.get()).getNextStartedActivity(), later);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(2, QtCalls.CALLS.size());
    }

    private static void assertAdapterHandsOn(Intent started, String url)
    {
        assertEquals(InterAppCommunicationAdapterAndroid.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getDataString());
        InterAppCommunicationAdapterAndroid adapter = Robolectric.buildActivity(InterAppCommunicationAdapterAndroid.class, started).setup().get();
        assertTrue(adapter.isFinishing());
        assertEquals("interAppCallReceived[" + url + "]", QtCalls.CALLS.get(QtCalls.CALLS.size() - 1));
    }
}
