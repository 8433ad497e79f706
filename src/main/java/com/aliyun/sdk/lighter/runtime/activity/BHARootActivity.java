/*
 * Delegates its lifecycle, menu, result and back handling to a BHAContainerImpl that it creates in
 * onCreate. The container is created and given onBeforeCreate before the base onCreate runs. Its
 * page Uri then decides whether the activity continues or finishes. Intent extras pass through
 * RouterHolder before the container is built and again after creation. Every forwarding call
 * checks that the container is not null, because onDestroy clears it.
 */
package com.aliyun.sdk.lighter.runtime.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;
import com.aliyun.sdk.lighter.runtime.BHAContainerImpl;
import com.aliyun.sdk.lighter.runtime.IBHAContainer;
import com.aliyun.sdk.lighter.runtime.IBHAContainerProxy;
import com.aliyun.sdk.lighter.runtime.IBHAStatusBarHeight;
import com.aliyun.sdk.lighter.utils.RouterHolder;
import com.aliyun.sdk.lighter.utils.StatusBarUtil;
import com.aliyun.tg.runtime.event.RuntimeEvent;
import com.aliyun.tg.runtime.event.RuntimeEventCenter;

/**
 * Module主activity。
 */
public class BHARootActivity extends BHABaseActivity implements IBHAContainerProxy, IBHAStatusBarHeight {
    private static final String TAG = "BHARootActivity";
    private IBHAContainer mContainer;
    /**
     * Set true after the container resumes and false after it pauses.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Guarantees a non-null intent before RouterHolder and the container read it.
        if (getIntent() == null) {
            setIntent(new Intent());
        }
        RouterHolder.getInstance().getExtras4Intent(getIntent());
        ALog.i(TAG, "[Performance] Activity onCreate: " + System.currentTimeMillis());
        mContainer = new BHAContainerImpl(this);
        // onBeforeCreate runs before super.onCreate, so the container acts before the base
        // activity's own creation.
        mContainer.onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        Uri contentUri = mContainer.getPageUri();
        ALog.i(TAG, "[Performance] Create Container for " + contentUri + " \nCurrent time: " + System.currentTimeMillis());
        // Domain security is on by default when no config exists. With it on, a null page Uri
        // finishes the activity and the container's onCreate is skipped. With it off, any Uri,
        // null included, goes to the container.
        if (enableDomainSecurity() && !isValidManifestUri(contentUri)) {
            ALog.e(TAG, "Invalid manifest uri while create activity: " + contentUri);
            finish();
        } else {
            mContainer.onCreate(savedInstanceState);
        }
        // Runs on both paths, including after finish has been requested.
        RouterHolder.getInstance().saveExtras4Intent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不调用super，不保存mFragments状态。
    }

    @Override
    public IBHAContainer getContainer() {
        return mContainer;
    }

    @Override
    public FragmentManager getContainerFragmentManager() {
        // The container's fragments live in the support fragment manager.
        return getSupportFragmentManager();
    }

    private static boolean enableDomainSecurity() {
        IBHAContainerConfig config = BHAGlobal.instance().containerConfig();
        if (config != null) {
            return config.enableDomainSecurity();
        }
        // When no config exists, the domain check stays on.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mContainer != null){
            mContainer.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContainer != null){
            mContainer.onResume();
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mContainer != null){
            mContainer.onPause();
        }
        resumed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mContainer != null){
            mContainer.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mContainer != null){
            mContainer.onStop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mContainer != null){
            mContainer.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The container call and the hardwareBackPress
        // event, whose data is an empty object, follow only while a container exists.
        super.onBackPressed();
        if(mContainer != null){
            mContainer.onBackPressed();
            RuntimeEvent event = new RuntimeEvent();
            event.setType("hardwareBackPress");
            event.setData(JSON.parseObject("{}"));
            RuntimeEventCenter.getInstance().sendEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key, if the page fragment's web view has history, it goes back one page and
        // the key is consumed, so the activity stays. Otherwise the key falls through to the base
        // key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a BHAPageFragment placed in bha_page_container is checked; any other fragment
            // gets default handling.
            Fragment pageFragment = getContainerFragmentManager().findFragmentById(com.aliyun.sdk.lighter.R.id.bha_page_container);
            if (pageFragment instanceof BHAPageFragment) {
                BHAPageFragment bhaPageFragment = (BHAPageFragment) pageFragment;
                if (bhaPageFragment.getWebView() != null && bhaPageFragment.getWebView().canGoBack()) {
                    bhaPageFragment.getWebView().goBack();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        if(mContainer != null){
            mContainer.onDestroy();
        }
        // Clearing the container makes every later callback skip it.
        mContainer = null;
        super.onDestroy();
    }

    @Override
    public boolean isImmersiveStatus() {
        if(mContainer != null){
            return mContainer.isImmersiveStatus();
        }
        // Without a container the status bar is reported as not immersive.
        return false;
    }

    @Override
    public int getStatusBarHeight() {
        return StatusBarUtil.getStatusBarHeight(this);
    }

    private static boolean isValidManifestUri(Uri uri) {
        // Only null counts as invalid; any non-null Uri passes.
        return uri != null;
    }

}
