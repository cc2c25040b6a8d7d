package deviceside;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's tethering service, which Robolectric does not provide: without it
 * TetheringManager waits for the service on a clock that never moves. Answers "not supported".
 */
@Implements(TetheringManager.class)
public class ShadowTetheringManager
{
    @Implementation
    protected boolean isTetheringSupported(String callerPkg)
    {
        return false;
    }
}
