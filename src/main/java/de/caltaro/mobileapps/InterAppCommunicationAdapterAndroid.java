package de.caltaro.mobileapps;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the intent of an incoming inter-app call, which FlowhoodAppApplication.checkIntent
 * redirects here, hands its URI as text to the Qt program and finishes.
 */
public class InterAppCommunicationAdapterAndroid extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            interAppCallReceived(uri.toString());
        }
        finish();
    }

    /**
     * Native callback that hands the incoming URI to the Qt code.
     *
     * @param url the URI of the incoming call
     */
    private static native void interAppCallReceived(String url);
}
