/*
 * Runs JUnitCore on the nested Start class so that Robolectric's runner brings up Android, then
 * exits with status 0 only if that run succeeded; Start sets up the activity, and if it started
 * InterAppCommunicationAdapterAndroid, sets that up too and prints QtCalls.CALLS.
 */
package qtside;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import de.caltaro.flowhoodapp.FlowhoodAppApplication;
import de.caltaro.mobileapps.InterAppCommunicationAdapterAndroid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would: FlowhoodAppApplication from the launcher
 * intent or, with -Durl=..., from a VIEW intent with that URI, and prints what happened. Not a
 * test: JUnit only serves to bring up Robolectric's Android.
 */
public class Launcher
{
    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start
    {
        @Test
        public void start()
        {
            String url = System.getProperty("url", "");
            Intent intent = url.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            System.out.println("Starting FlowhoodAppApplication with " + intent);
            FlowhoodAppApplication app = Robolectric.buildActivity(FlowhoodAppApplication.class, intent).setup().get();
            System.out.println("Lifecycle stage: " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(app));
            int flags = app.getWindow().getAttributes().flags;
            System.out.println("Keep screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("Started next: " + (next == null ? "nothing" : next.getComponent().getClassName() + " with " + next.getDataString()));
            if (next != null && next.getComponent().getClassName().equals(InterAppCommunicationAdapterAndroid.class.getName()))
            {
                Robolectric.buildActivity(InterAppCommunicationAdapterAndroid.class, next).setup();
                System.out.println("The Qt side received: " + QtCalls.CALLS);
            }
        }
    }
}
