/*
 * Builds file URIs and path strings for the app's own files. Both getFileUri overloads ask
 * isFileProviderNeeded, which checks only the running API level (24 and up). On those devices they
 * return a content URI from FileProvider under the authority "<package>.fileprovider"; on older
 * ones they return a plain file URI. The storage helpers join the external storage root with
 * "/Android/data/<package>".
 */
package de.caltaro.android;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public class AndroidUtils {

    public static final int ANDROID_KITKAT = 19;
    
    public static final int ANDROID_LOLLIPOP = 21;

    public static final int ANDROID_M = 23;

    public static final int ANDROID_N = 24;

    public static final int ANDROID_O = 26;

    public static final int ANDROID_P = 28;

    public static final int ANDROID_Q = 29;

    private AndroidUtils() {}

    public static String fileProviderAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    public static boolean isFileProviderNeeded(Context context) {
        return Build.VERSION.SDK_INT >= ANDROID_N;
    }

    public static Uri getFileUri(Context context, String filePath) {
        if (isFileProviderNeeded(context)) {
            File file = new File(filePath);
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority.
            return FileProvider.getUriForFile(context, fileProviderAuthority(context), file);
        } else {
            if (!filePath.toLowerCase().startsWith("file://")) {
                filePath = "file://" + filePath;
            }
            return Uri.parse(filePath);
        }
    }

    public static Uri getFileUri(Context context, File file) {
        if (isFileProviderNeeded(context)) {
            return FileProvider.getUriForFile(context, fileProviderAuthority(context), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static String getExternalStorageAppDataDirectory(Context context) {
        // The storage root File is turned into its path string, e.g. "/storage/emulated/0" +
        // "/Android/data/com.example".
        return Environment.getExternalStorageDirectory() + getExternalStorageAppDataDirectoryRelative(context);
    }

    public static String getExternalStorageAppDataDirectoryRelative(Context context) {
        return "/Android/data/" + context.getPackageName();
    }

}
