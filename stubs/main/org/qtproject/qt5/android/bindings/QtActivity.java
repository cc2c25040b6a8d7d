package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's activity (Qt's Java binding, the host). On a device it loads and runs the Qt
 * program; here it is a plain Activity with nothing added.
 */
public class QtActivity extends Activity
{
}
