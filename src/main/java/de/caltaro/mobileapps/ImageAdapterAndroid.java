/*
 * Bridges a caller to the system image picker or camera: onCreate starts one of them for result,
 * chosen by the "Type" extra, and onActivityResult copies the answer onto this activity's own
 * result and finishes, so the caller sees the system activity's result as if it came from here.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import de.caltaro.android.AndroidUtils;

/**
 * Opens the image picker ("Type" 1) or the camera ("Type" 5, saving to "PathToPic") and hands
 * their result on unchanged as its own.
 */
public class ImageAdapterAndroid extends Activity
{
    private static final int SELECT_IMAGE = 1;
    private static final int CAPTURE_IMAGE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any other value, including 0 when the extra is absent, starts nothing.
        int type = getIntent().getIntExtra("Type", 0);
        if (type == SELECT_IMAGE)
        {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pick, SELECT_IMAGE);
        }
        else if (type == CAPTURE_IMAGE)
        {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, AndroidUtils.getFileUri(this, getIntent().getStringExtra("PathToPic")));
            // The camera app writes through the content URI, so it needs write permission on it.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, CAPTURE_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
