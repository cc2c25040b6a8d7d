package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.caltaro.android.AndroidUtils;

/**
 * Opens ("Type" 4, "filePath", after a toast with "savedToMessage") or shares ("Type" 6, "files")
 * a file through the system chooser, and hands the result on unchanged as its own.
 */
public class ExportAdapterAndroid extends Activity
{
    private static final int OPEN_FILE = 4;
    private static final int SHARE_FILES = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int type = intent.getIntExtra("Type", 0);
        if (type == OPEN_FILE)
        {
            Toast.makeText(this, intent.getStringExtra("savedToMessage"), Toast.LENGTH_LONG).show();
            String path = intent.getStringExtra("filePath");
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(AndroidUtils.getFileUri(this, path), getMimeType(path));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(view, null), OPEN_FILE);
        }
        else if (type == SHARE_FILES)
        {
            String path = intent.getStringExtra("files");
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(getMimeType(path));
            share.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileUri(this, path));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(share, null), SHARE_FILES);
        }
    }

    /**
     * The MIME type for the extension after the file name's last dot, or any type where the extension is unknown.
     */
    private static String getMimeType(String path)
    {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mimeType == null ? "*/*" : mimeType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
