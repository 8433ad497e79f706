package com.aliyun.sdk.lighter.runtime.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the container activities.
 */
public class BHABaseActivity extends AppCompatActivity {
}
