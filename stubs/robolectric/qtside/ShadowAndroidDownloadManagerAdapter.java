/*
 * Each of the four callbacks only records its single argument through QtCalls and returns.
 */
package qtside;

import de.caltaro.mobileapps.AndroidDownloadManagerAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Qt program's side of AndroidDownloadManagerAdapter's native callbacks: records them. */
@Implements(AndroidDownloadManagerAdapter.class)
public class ShadowAndroidDownloadManagerAdapter
{
    @Implementation
    protected static void downloadCompleted(long downloadId)
    {
        QtCalls.record("downloadCompleted", downloadId);
    }

    @Implementation
    protected static void downloadProgressChanged(int nProgress)
    {
        QtCalls.record("downloadProgressChanged", nProgress);
    }

    @Implementation
    protected static void appInstallationCompleted(Object packageName)
    {
        QtCalls.record("appInstallationCompleted", packageName);
    }

    @Implementation
    protected static void firmwareDownloadCompleted(Object downloadPath)
    {
        QtCalls.record("firmwareDownloadCompleted", downloadPath);
    }
}
