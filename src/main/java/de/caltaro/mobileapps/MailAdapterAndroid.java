package de.caltaro.mobileapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.caltaro.android.AndroidUtils;

/**
 * Opens a mail to "recipient" with "subject" and the file at "filePath" attached, through the
 * system chooser, and hands the result on unchanged as its own.
 */
public class MailAdapterAndroid extends Activity
{
    private static final int SEND_MAIL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] {intent.getStringExtra("recipient")});
        mail.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("subject"));
        mail.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileUri(this, intent.getStringExtra("filePath")));
        mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(mail, null), SEND_MAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
