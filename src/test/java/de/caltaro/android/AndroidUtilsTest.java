/*
 * Checks the app-data directory under external storage, both relative and absolute, and that a
 * file in it maps to the same FileProvider content URI whether it is given as a path string or as
 * a File.
 */
package de.caltaro.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest
{
    @Test
    public void fileUrisAndAppDataPaths()
    {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Clearing FileProvider's static root cache above lets the provider read the storage paths
        // of this test rather than a cached earlier one.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/Android/data/de.caltaro.flowhoodapp", AndroidUtils.getExternalStorageAppDataDirectoryRelative(context));
        String dir = AndroidUtils.getExternalStorageAppDataDirectory(context);
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/de.caltaro.flowhoodapp", dir);

        // The file sits under the provider's "external" root, and the space in "a b.txt" is
        // percent-encoded as %20.
        String expected = "content://de.caltaro.flowhoodapp.fileprovider/external/Android/data/de.caltaro.flowhoodapp/a%20b.txt";
        assertEquals(expected, AndroidUtils.getFileUri(context, dir + "/a b.txt").toString());
        assertEquals(expected, AndroidUtils.getFileUri(context, new File(dir, "a b.txt")).toString());
    }
}
