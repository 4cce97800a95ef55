/* Stand-in for Chaquopy's AndroidPlatform (see ../Python.java): the child python3 needs no Context. */
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;

/**
 * A private key fails this cast, unlike the device's store, which holds key pairs too.
 */
public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) { }
}
