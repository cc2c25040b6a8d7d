/*
 * Filters Android log output by a minimum category fixed at construction: each of d, w and e
 * writes to Log only when its own level is at or above that minimum.
 */
package de.caltaro.testolib.bluetooth;

import android.util.Log;

class Logging {
    static final int LOG_CAT_DEBUG = 0;
    static final int LOG_CAT_WARNING = 1;
    static final int LOG_CAT_ERROR = 2;

    private final int m_nLoggingCategory;

    Logging(int nMinLoggingCategory)
    {
        m_nLoggingCategory = nMinLoggingCategory;
    }

    void d(String tag, String msg)
    {
        // With the minimum at LOG_CAT_WARNING, as BluetoothLE builds it, debug messages return
        // here while warnings and errors still pass.
        if (m_nLoggingCategory > LOG_CAT_DEBUG)
        {
            return;
        }
        Log.d(tag, msg);
    }

    void w(String tag, String msg)
    {
        if (LOG_CAT_WARNING < m_nLoggingCategory)
        {
            return;
        }
        Log.w(tag, msg);
    }

    void e(String tag, String msg)
    {
        if (LOG_CAT_ERROR < m_nLoggingCategory)
        {
            return;
        }
        Log.e(tag, msg);
    }
}
