package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launcher activity, which a tap on the music notification opens with a deep link.
 */
public class SplashscreenActivity extends Activity {
}
