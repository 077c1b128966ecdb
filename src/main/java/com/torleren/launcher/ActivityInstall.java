/*
 * Declares an Activity subclass that adds nothing to android.app.Activity.
 */
package com.torleren.launcher;

import android.app.Activity;

public class ActivityInstall extends Activity {
}
