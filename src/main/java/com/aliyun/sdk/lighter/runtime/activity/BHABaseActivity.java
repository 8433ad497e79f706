/*
 * A plain AppCompatActivity subclass that adds no behavior of its own.
 */
package com.aliyun.sdk.lighter.runtime.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BHABaseActivity extends AppCompatActivity {
}
