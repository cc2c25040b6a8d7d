/*
 * interAppCallReceived only records the URL through QtCalls.
 */
package qtside;

import de.caltaro.mobileapps.InterAppCommunicationAdapterAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The Qt program's side of InterAppCommunicationAdapterAndroid's native callback: records it. */
@Implements(InterAppCommunicationAdapterAndroid.class)
public class ShadowInterAppCommunicationAdapterAndroid extends ShadowActivity
{
    @Implementation
    protected static void interAppCallReceived(String url)
    {
        QtCalls.record("interAppCallReceived", url);
    }
}
