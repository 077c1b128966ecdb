/*
 * Declares an Activity subclass with no members beyond those of Activity.
 */
package com.torleren.launcher;

import android.app.Activity;

public class ActivityUpdate extends Activity {
}
