package com.zenlerex.aliiot.ui;

import android.app.Activity;

/** The app's sign-in screen, which the sign-in adapter opens when a login is needed. */
public class OALoginActivity extends Activity {
}
