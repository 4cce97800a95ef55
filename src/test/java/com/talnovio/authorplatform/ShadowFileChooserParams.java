/*
 * Stands in for the static parseResult in tests that list this shadow, such as ShellTest.
 * RESULT_OK with a data Uri gives a one-item array holding that Uri, and a cancel or a missing Uri
 * gives null.
 */
package com.talnovio.authorplatform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's WebView provider cannot parse a picker's result; a device's gives the picked file. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] { data.getData() };
    }
}
