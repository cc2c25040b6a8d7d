/*
 * Filters Android log output by a minimum category fixed at construction, so each method writes to
 * android.util.Log only when its own level is at or above that category.
 */
package de.caltaro.testolib.socketclientusbqt;

import android.util.Log;

class Logging
{
    static final int LOG_CAT_DEBUG   = 0;
    static final int LOG_CAT_WARNING = 1;
    static final int LOG_CAT_ERROR   = 2;

    private final int m_nLoggingCategory;

    Logging(int nLoggingCategory)
    {
        m_nLoggingCategory = nLoggingCategory;
    }

    void d(final String tag, final String text)
    {
        // Example: built with LOG_CAT_WARNING (1), 0 < 1 holds, so debug text is dropped while w()
        // and e() still print.
        if (Logging.LOG_CAT_DEBUG < m_nLoggingCategory)
        {
            return;
        }
        Log.d(tag, text);
    }

    void w(final String tag, final String text)
    {
        if (Logging.LOG_CAT_WARNING < m_nLoggingCategory)
        {
            return;
        }
        Log.w(tag, text);
    }

    void e(final String tag, final String text)
    {
        if (Logging.LOG_CAT_ERROR < m_nLoggingCategory)
        {
            return;
        }
        Log.e(tag, text);
    }

}
