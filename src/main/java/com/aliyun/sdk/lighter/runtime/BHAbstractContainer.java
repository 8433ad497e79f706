/*
 * Hosts one page inside a BHARootActivity. The constructor reads navigation timestamps and the
 * page URI from the launching intent, decides whether the page is a manifest page, and picks a
 * container type. onCreate inflates the main layout. A manifest page then waits for manifest data
 * through a callback, with a styled preload view and a 5-second downgrade timer; any other page
 * gets a BHAPageFragment for its URI at once. onStart reports the recorded stage times. onDestroy
 * unregisters the render-end subscriber, reports the collected performance metrics and drops its
 * references; mContainerModel is shared by the fragment builders, the splash view and
 * setAppManifest.
 */
package com.aliyun.sdk.lighter.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.BHAPreloadView;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.BoneTransitionHolder;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.ImageInfo;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.runtime.activity.BHAPageFragment;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.aliyun.sdk.lighter.runtime.activity.BHASplashFragment;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;
import com.aliyun.sdk.lighter.utils.StatusBarUtil;
import com.aliyun.tg.runtime.event.IRuntimeEventSubscriber;
import com.aliyun.tg.runtime.event.RuntimeEvent;
import com.aliyun.tg.runtime.event.RuntimeEventCenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base container that the root activity drives through its lifecycle callbacks. It is also the
 * click listener of the preload view, so a click on that view finishes the activity.
 */
public abstract class BHAbstractContainer implements View.OnClickListener, IBHAContainer {

    private static final String TAG = "BHAbstractContainer";

    /**
     * Returned by getContext and set to null in onDestroy, so every getContext-guarded method
     * becomes a no-op after destruction.
     */
    private BHARootActivity mActivity;

    /**
     * The model handed to each page fragment. It is replaced by the manifest callback and by
     * setAppManifest, or created from the URI in buildPageFragmentWithInitialPage.
     */
    private BHAContainerModel mContainerModel;
    /**
     * Looked up by manifestHashCode only when the intent marks the page as a manifest page; it
     * stays null when the manager has no entry for that key.
     */
    private BHAManifest mManifest;
    /**
     * Set only when the intent data is a hierarchical URI, and setPageUri ignores null, so once
     * set it is never cleared.
     */
    private Uri mPageUri;
    private String mPageUrlKey;
    /**
     * Manifest pages take their type from the manifest. Non-manifest pages and manifest pages
     * whose manifest is missing get "generic".
     */
    private String mContainerType;
    private IRuntimeEventSubscriber mSubscriber;
    // 是否是标准的离线包
    private boolean mIsBHAManifest;
    /**
     * Downgrade timer posted in onCreate and removed in onDestroy so it cannot fire on a destroyed
     * container.
     */
    private Runnable mDowngradeTask;
    /**
     * Key from the "bha_manifest_key" extra; -1 when the extra is absent. The same key is used for
     * the lookup and for the manager's onDestroy.
     */
    private int manifestHashCode = -1;

    /**
     * -1 means no error; any other value is copied into the performance metric in onDestroy and
     * overrides the manifest's own error.
     */
    private int errorCode = -1;
    private String errorMSG;
    /** 标记 activity 是否结束 */
    private boolean mActivityFinished = false;
    /**
     * 页面生命周期收集
     */
    private JSONObject performanceData = new JSONObject();
    /**
     * Preload styling read from the intent extras; set in buildPreloadView before
     * setPreloadViewBackground reads it.
     */
    private BoneTransitionHolder holder;
    private Handler mHandler;
    private long navTime;
    private long navTimeUTC;
    /**
     * Tells the manifest callback whether onStart already ran: if so it reports the manifest
     * stages at once, otherwise it only stores the times.
     */
    private boolean hasStart = false;
    private long manifestStartLoadTime;
    private long manifestFinishLoadTime;
    private long workerDownloadStartTime;
    private long workerEvaluateEndTime;
    private long pageCreateTime;
    /**
     * Starts as FAIL and becomes SUCCESS only in buildPageFragmentWithManifestData; the downgrade
     * task fires its downgrade for any other value.
     */
    private PageDataStatus mPageDataStatus = PageDataStatus.FAIL;

    private boolean mIsActionBarTransparent;

    private boolean isDestroyed = false;

    private boolean isImmersiveStatus = false;

    private boolean isNavigationBarHidden = false;

    private enum PageDataStatus {
        TIMEOUT,
        FAIL,
        SUCCESS
    }

    /**
     * Reads all launch state from the activity intent. A null activity or intent leaves the URI
     * null, which makes the page non-manifest and generic.
     */
    public BHAbstractContainer(BHARootActivity activity) {
        mActivity = activity;
        Intent intent = null;
        if (activity != null) {
            intent = activity.getIntent();
        }
        if (intent != null && performanceData != null) {
            navTime = intent.getLongExtra("bha_timestamp",0);
            navTimeUTC = intent.getLongExtra("bha_timestamp_UTC",0);
            // A zero timestamp means the extra was missing, so it is not written into
            // performanceData.
            if(navTime != 0) {
                performanceData.put("pageNavigationStart",navTime);
            }
            if (navTimeUTC != 0) {
                performanceData.put("pageNavigationStartUTC",navTimeUTC);
            }

        }
        // Only hierarchical URIs are accepted. Opaque ones such as "mailto:x" leave mPageUri and
        // the manifest key at their defaults.
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri != null && uri.isHierarchical()) {
                manifestHashCode = intent.getIntExtra("bha_manifest_key",-1);
                mPageUri = uri;
                mPageUrlKey = BHACommonUtils.getUrlKey(uri);
            }
        }
        // Must run after mPageUri is assigned, because checkIsBHAManifest reads the field.
        checkIsBHAManifest(mPageUri,intent);
        if (mIsBHAManifest) {
            mManifest = BHAManifestManager.getInstance().getManifest(manifestHashCode);
            if (mManifest != null) {
                mContainerType = mManifest.getContainerType();
            } else {
                // 找不到 manifest 时兜底使用普通容器
                mContainerType = "generic";
            }
        } else {
            mContainerType = "generic";    // 普通H5容器标识
        }
    }

    /**
     * The page is a manifest page only when "bha_enable_manifest" is true (default) and either
     * "bha_is_manifest" is true or presets are enabled and the URI has a "bha_manifest" query
     * parameter. For example, "...?bha_manifest=1" with no extras gives true, while
     * bha_enable_manifest=false gives false whatever else is set.
     */
    private void checkIsBHAManifest(Uri uri,Intent intent) {
        if (uri != null && uri.isHierarchical()) {
            boolean isManifestEnable = true;
            boolean isPresetEnable = true;
            if (intent!=null) {
                isManifestEnable = intent.getBooleanExtra("bha_enable_manifest", true);
                isPresetEnable = intent.getBooleanExtra("bha_enable_manifest_preset",true);
            }
            // Reads the field rather than the uri parameter; the constructor passes mPageUri, so
            // both are the same value.
            String query = mPageUri.getQueryParameter("bha_manifest");
            boolean isManifest = intent.getBooleanExtra("bha_is_manifest",false);
            boolean isStandardManifest = false;
            if (isManifestEnable) {
                if (isManifest || (isPresetEnable && query != null)) {
                    isStandardManifest = true;
                }
            }
            mIsBHAManifest = isStandardManifest;
        }
    }

    @Override
    public Uri getPageUri() {
        return mPageUri;
    }

    @Override
    public void setPageUri(Uri pageUri) {
        if (pageUri != null) {
            mPageUri = pageUri;
        }
    }

    @Override
    public String getPageUrlKey() {
        return mPageUrlKey;
    }

    /**
     * Runs before onCreate because checkActionBarTransparent requests window features, which
     * Android accepts only before setContentView adds content.
     */
    @Override
    public void onBeforeCreate(Bundle savedInstanceState) {
        if (getContext() != null) {
            checkActionBarTransparent(mPageUri);
            if (performanceData != null) {
                if (navTimeUTC != 0) {
                    performanceData.put("pageNavigationStartUTC", Long.valueOf(navTimeUTC));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Flags the saved state so a recreated activity can tell it is being restored.
        if (outState != null) {
            outState.putBoolean("bha_save_instance",true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getContext() != null) {
            // The layout supplies bha_preload_view and bha_page_container, which every later
            // findViewById and fragment transaction depends on.
            getContext().setContentView(R.layout.bha_container_main);
        }
        // Created on the thread calling onCreate, so the downgrade task runs on that thread's
        // looper.
        mHandler = new Handler();

        if (isBHAManifest()) {

            final BHAManifest bhaManifest = getBHAManifest();
            if (bhaManifest != null) {
                // init preload view
                buildPreloadView();
                addRenderEndObserver();
                bhaManifest.setManifestCallback(new BHAManifest.IManifestDataCallback() {
                    @Override
                    public void onManifestDataCallback(BHAContainerModel model) {
                        // If the manifest arrives after onStart, its start and finish times are
                        // reported at once. Otherwise they are only kept in fields.
                        if (hasStart) {
                            IBHALoggerHandler handler = BHAGlobal.instance().loggerHandler();
                            if (handler != null) {
                                Uri uri = getPageUri();
                                String curManifestUrl = uri != null ? uri.toString() : "";
                                Map<String, Object> params = new HashMap<>();
                                params.put("bhaManifestUrl", curManifestUrl);
                                handler.reportStage("bhaStartTime", params, bhaManifest.manifestStartLoad);
                                handler.reportStage("bhaManifestFinishedLoad", params, bhaManifest.manifestFinishedLoad);
                            }
                        } else {
                            manifestStartLoadTime = bhaManifest.manifestStartLoad;
                            manifestFinishLoadTime = bhaManifest.manifestFinishedLoad;
                        }

                        if (model != null) {
                            model.url = getPageUri().toString();
                            // The model must be stored first, because
                            // buildPageFragmentWithManifestData puts the mContainerModel field,
                            // not its argument, into the fragment arguments.
                            setContainerModelByManifest(model);
                            buildPageFragmentWithManifestData(model);
                        } else {
                            // A null model leaves the status at FAIL, so after showing the error
                            // the downgrade timer still fires.
                            if (mActivity != null) {
                                BHAPreloadView view = mActivity.findViewById(R.id.bha_preload_view);
                                if (view != null) {
                                    view.showError("40005");
                                }
                            }
                        }
                    }
                });
                // manifest 5 秒内未加载成功则降级
                mDowngradeTask = new Runnable() {
                    @Override
                    public void run() {
                        if (mPageDataStatus != PageDataStatus.SUCCESS) {
                            IBHALoggerHandler handler = BHAGlobal.instance().loggerHandler();
                            if (handler != null) {
                                handler.reportAlarm(4, TAG, "manifest load timeout!");
                            }
                            // Uses the current page URI, which setPageUri may have replaced since
                            // creation.
                            manifestDowngrade(getPageUri());
                        }
                    }
                };
                // The task stays on the handler until onDestroy removes it. It becomes a no-op once
                // buildPageFragmentWithManifestData has set SUCCESS, and that only happens for a
                // non-null model. A null model or a slow manifest leaves FAIL, so after 5000 ms
                // the page downgrades.
                mHandler.postDelayed(mDowngradeTask,5000);
            }

            // The intent marked the page as a manifest page but the manager had no manifest, so
            // the URI is loaded directly with no timer and no preload styling.
            if (getPageUri() != null && bhaManifest == null) {
                buildPageFragmentWithInitialPage(getPageUri());
            }
        } else {
            // Non-manifest pages load immediately, and the preload view is hidden since no
            // render-end observer will hide it.
            buildPageFragmentWithInitialPage(getPageUri());
            if (mActivity != null) {
                BHAPreloadView loadView = mActivity.findViewById(R.id.bha_preload_view);
                loadView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Marks the status FAIL and calls the four-argument downgrade with removeOffline false and
     * removeType 1. That overload's body is empty here, so any effect comes from an override.
     */
    private void manifestDowngrade(Uri uri) {
        ALog.e(TAG,"container downgrade for manifest!");
        if (getContext() != null) {
            mPageDataStatus = PageDataStatus.FAIL;
            if (uri != null) {
                downgrade(getContext(), uri.toString(), false, 1);
            }
        }
    }

    private void downgrade(Uri uri) {
        ALog.e(TAG,"tab container downgrade");
        // Builds from getPageUri() rather than from its argument.
        buildPageFragmentWithInitialPage(getPageUri());
    }

    /**
     * Styles the preload view from the launch extras: progress, title, colors, error icon and
     * background, plus a translucent status bar when the holder asks for an immersed view.
     */
    private void buildPreloadView() {
        if (mActivity != null) {
            Intent intent = mActivity.getIntent();
            BHAPreloadView preloadView = mActivity.findViewById(R.id.bha_preload_view);
            preloadView.setOnClickListener(this);
            if (intent != null) {
                preloadView.showProgress();
                // Assigned before setPreloadViewBackground is called, because that method reads
                // this field.
                holder = new BoneTransitionHolder(intent.getExtras());
                if (holder.isImmersed()) {
                    preloadView.setImmersed();
                    StatusBarUtil.setTranslucentStatus(mActivity);
                }
                preloadView.setTitle(holder.getTitle());
                preloadView.setTitleColor(holder.getTitleColor());
                int[] colors = holder.getProgressColors();
                if (colors != null) {
                    preloadView.setProgressColors(colors);
                }
                preloadView.setBackArrowColor(holder.getBackArrowColor());
                preloadView.setErrorMessageColor(holder.getErrorMessageColor());
                setPreloadViewErrorIcon(preloadView, holder.getErrorIcon());
                setPreloadViewBackground(preloadView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Color and Drawable backgrounds are applied at once. An Image background is loaded
     * asynchronously and applied only if the loader returns a non-null drawable; a failure keeps
     * the current background.
     */
    private void setPreloadViewBackground(final BHAPreloadView preloadView) {

        ImageInfo backgroundImageInfo = holder.getBackground();
        if (backgroundImageInfo != null) {
            if (backgroundImageInfo.getType() == ImageInfo.Type.Color) {
                preloadView.setBackgroundColor(backgroundImageInfo.getColor());
            } else if (backgroundImageInfo.getType() == ImageInfo.Type.Drawable) {
                preloadView.setBackground(backgroundImageInfo.getDrawable());
            } else if (backgroundImageInfo.getType() == ImageInfo.Type.Image) {
                int width = getContext().getResources().getDisplayMetrics().widthPixels;
                int height = getContext().getResources().getDisplayMetrics().heightPixels;

                BHAGlobal.instance().imageLoader().setImageUrl(getContext(), preloadView.getBackgroundImageView(), backgroundImageInfo.getUri().toString(), new IBHADataCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        if (drawable != null) {
                            preloadView.setBackground(drawable);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                    }
                });
            }
        }
    }

    /**
     * Mirrors the background logic for the error icon. A plain color is wrapped in a ColorDrawable
     * because setErrorImage takes a drawable.
     */
    private void setPreloadViewErrorIcon(final BHAPreloadView preloadView, ImageInfo errorIconInfo) {

        if (errorIconInfo != null) {
            if (errorIconInfo.getType() == ImageInfo.Type.Color) {
                preloadView.setErrorImage(new ColorDrawable(errorIconInfo.getColor()));
            } else if (errorIconInfo.getType() == ImageInfo.Type.Drawable) {
                preloadView.setErrorImage(errorIconInfo.getDrawable());
            } else if (errorIconInfo.getType() == ImageInfo.Type.Image) {
                BHAGlobal.instance().imageLoader().setImageUrl(getContext(), preloadView.getErrorImageView(), errorIconInfo.getUri().toString(), new IBHADataCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        if (drawable != null) {
                            preloadView.setErrorImage(drawable);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                    }
                });
            }
        }
    }

    /**
     * Subscribes to "pageRenderEnd" so the preload overlay disappears once the page has rendered.
     * The subscriber is removed in onDestroy.
     */
    private void addRenderEndObserver() {
        mSubscriber = new IRuntimeEventSubscriber() {
            @Override
            public List<String> getTypeList() {
                return Collections.singletonList("pageRenderEnd");
            }

            @Override
            public void onEvent(RuntimeEvent runtimeEvent) {
                // webview 触发 pageEnd 事件
                // 客户端隐藏预加载页面
                if (mActivity != null) {
                    BHAPreloadView preloadView = mActivity.findViewById(R.id.bha_preload_view);
                    if (preloadView != null) {
                        preloadView.hideProgress();
                        preloadView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        RuntimeEventCenter.getInstance().registerEventSubscriber(mSubscriber);
    }

    private void buildPageFragmentWithManifestData(BHAContainerModel containerModel) {
        try {
            // Set before any check, so even when the method returns early or throws, the downgrade
            // timer treats the manifest as loaded.
            mPageDataStatus = PageDataStatus.SUCCESS;
            Intent intent = null;
            if (mActivity != null) {
                intent = mActivity.getIntent();
            }
            if (containerModel == null  || getContext() == null) {
                return;
            }
            BHAPageFragment pageFragment = new BHAPageFragment();
            Bundle arguments;
            // The fragment receives every launch extra plus the model under "key_bha_model".
            if (intent != null) {
                arguments = intent.getExtras();
            } else {
                //为 null 时，新构建一个  arguments
                arguments = new Bundle();
            }
            arguments.putSerializable("key_bha_model", mContainerModel);
            pageFragment.setArguments(arguments);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.bha_page_container, pageFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            Log.d(TAG, "buildPageFragmentWithManifestData: ex=" + ex.getMessage());
        }
    }

    private void buildPageFragmentWithInitialPage(Uri uri) {
        try {
            if (getContext() == null) {
                return;
            }
            BHAPageFragment pageFragment = new BHAPageFragment();

            Bundle arguments = new Bundle();
            // A model already set, for example by setAppManifest, is reused; otherwise a minimal
            // one holding only the URL is made. With a null uri and no model, the exception is
            // caught below and no fragment is added.
            if (mContainerModel == null) {
                mContainerModel = new BHAContainerModel();
                mContainerModel.url = uri.toString();
            }
            arguments.putSerializable("key_bha_model", mContainerModel);
            pageFragment.setArguments(arguments);

            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.bha_page_container, pageFragment);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            Log.d(TAG, "buildPageFragmentWithInitialPage: ex=" + ex.getMessage());
        }
    }

    @Override
    public void checkAndShowSplashView() {
        FragmentManager fm = getFragmentManager();
        // The splash is shown only when the model has a non-empty title and at least one icon, and
        // no fragment tagged "BHASplashFragment" is present, so repeated calls add one splash at
        // most.
        if (fm != null && mContainerModel != null && !TextUtils.isEmpty(mContainerModel.title) && mContainerModel.icons.size() > 0) {
            Fragment f = fm.findFragmentByTag("BHASplashFragment");
            if (f == null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("BHA_container_splash_view_name", mContainerModel.title);
                bundle.putSerializable("BHA_container_splash_view_icons", mContainerModel.icons);
                fragmentTransaction.add(android.R.id.content, Fragment.instantiate(getContext(), BHASplashFragment.class.getName(), bundle), "BHASplashFragment").addToBackStack(null);
                // Allowing state loss lets the splash be added even after the activity saved its
                // state.
                fragmentTransaction.commitAllowingStateLoss();
                // Removes the splash after splashViewTimeout milliseconds; for example, 3000 hides
                // it three seconds later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSplashView();
                    }
                }, mContainerModel.splashViewTimeout);
            }
        }
    }


    @Override
    public void hideSplashView() {
        if (getContext() != null) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                Fragment f = fm.findFragmentByTag("BHASplashFragment");
                if (f != null) {
                    fm.beginTransaction().remove(f).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPageRenderFinished() {

    }

    @Override
    public void onFPSCommitData() {

    }

    @Override
    public void onStart() {
        hasStart = true;
        reportStage("bhaPageNavigationStart", navTime);
        reportStage("bhaWorkerDownloadStart", workerDownloadStartTime);
        reportStage("bhaWorkerEvaluateEnd", workerEvaluateEndTime);
        reportStage("bhaPageCreateStart", pageCreateTime);
        navTime = 0;
        workerDownloadStartTime =  0;
        workerEvaluateEndTime = 0;
        pageCreateTime = 0;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (mSubscriber != null) {
            RuntimeEventCenter.getInstance().unRegisterEventSubscriber(mSubscriber);
        }
        Fragment shellFragment = getFragmentManager().findFragmentById(R.id.bha_page_container);
        if (shellFragment instanceof BHAPageFragment) {
            BHAPageFragment pageFragment = (BHAPageFragment)shellFragment;
            pageFragment.getWebView().destroy();
        }

        IBHALoggerHandler loggerHandler = BHAGlobal.instance().loggerHandler();
        if (loggerHandler != null) {
            if (performanceData != null) {
                Map<String, String> metric = new HashMap<>();
                // Manifest timestamps are added only when non-zero, so stages that never ran are
                // left out of the "values" JSON.
                if (mManifest != null) {
                    if(mManifest.manifestStartLoad != 0) {
                        performanceData.put("manifestStartLoad",this.mManifest.manifestStartLoad);
                    }
                    if (mManifest.manifestFinishedLoad != 0) {
                        performanceData.put("manifestFinishedLoad",this.mManifest.manifestFinishedLoad);
                    }
                    if (mManifest.manifestParseStart != 0) {
                        performanceData.put("manifestParseStart",this.mManifest.manifestParseStart);
                    }
                    if (mManifest.manifestParseEnd != 0) {
                        performanceData.put("manifestParseEnd",this.mManifest.manifestParseEnd);
                    }
                    performanceData.put("offlineResource",mManifest.isOfflineResource ? 1 : 0);
                    performanceData.put("manifestCacheType",mManifest.manifestCacheType);
                    if (mManifest.errorCode != -1) {
                        metric.put("errorCode",String.valueOf(mManifest.errorCode));
                        metric.put("errorMsg",mManifest.errorMSG);
                    }
                }
                // Written after the manifest's error with the same keys, so the container's own
                // error replaces it in the metric.
                if (errorCode != -1) {
                    metric.put("errorCode",String.valueOf(errorCode));
                    metric.put("errorMsg",errorMSG);
                }
                metric.put("values",performanceData.toJSONString());
                metric.put("manifestUrl",this.mPageUri == null ? "" : mPageUri.toString());
                metric.put("isManifest",mIsBHAManifest ? "1" : "0");
                Map<String,Double> counter = new HashMap<>();
                // Status is 1.0 only when performanceData holds a non-zero "workerEvaluateEnd"; an
                // absent key reads as 0 and gives 0.
                double status = 0;
                try {
                    long endTime = performanceData.getLongValue("workerEvaluateEnd");
                    if (endTime != 0) {
                        status = 1.0;
                    }
                } catch (Throwable throwable) {
                }
                counter.put("status",status);
                loggerHandler.reportMeasure(2,"performance",metric,counter);
            }
        }
        mActivityFinished = true;
        // Removing the downgrade task keeps it from running after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mDowngradeTask);
        }
        // Lets the manager release whatever it holds under this key, including the default -1.
        BHAManifestManager.getInstance().onDestroy(manifestHashCode);
        if (mManifest != null) {
            mManifest = null;
        }
        mContainerModel = null;
        // After this, getContext and getFragmentManager return null.
        mActivity = null;
    }

    @Override
    public boolean isActivityFinished() {
        return false;
    }

    @Override
    public long performanceReport(long start,long end) {
        return 0;
    }

    @Override
    public void setPagePerformanceData(long manifestStartLoad, long manifestFinishedLoad, long manifestParseStart, String status, boolean offlineResource, long pageNavigationStartMills, long pageNavigationStartUTC, long bhaStartTime, String e) {

    }

    @Override
    public View getRootView() {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the page's web view when the page container holds a
        // BHAPageFragment.
        Fragment f = getFragmentManager().findFragmentById(R.id.bha_page_container);
        if (f instanceof BHAPageFragment) {
            BHAPageFragment pageFragment = (BHAPageFragment) f;
            pageFragment.getWebView().onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public JSONObject getPerformanceData() {
        return null;
    }

    @Override
    public void setAppManifest(String appManifest) {
        try {
            mContainerModel = mergeContainerModel(mContainerModel, JSONObject.toJavaObject(JSON.parseObject(appManifest), BHAContainerModel.class));
        } catch (JSONException ex) {
        }
    }

    @Override
    public void callJS(Object msg) {

    }

    @Override
    public void evaluateJavaScript(final String jsStatement) {

    }

    @Override
    public Activity getContext() {
        return mActivity;
    }

    @Override
    public IBHAContainer.IBHANavigationBarHandler getNavigationBarHandler() {
        return new IBHAContainer.IBHANavigationBarHandler() {
            @Override
            public void back(IBHADataCallback<String> callback) {

            }

            @Override
            public void setMoreItems(Context context, final String message, final IBHADataCallback<String> callback) {

            }

            @Override
            public void showMenu(IBHADataCallback<String> callback) {

            }
        };
    }

    @Override
    public BHAManifest getBHAManifest() {
        return mManifest;
    }

    @Override
    public boolean isNavigationBarHidden() {
        return isNavigationBarHidden;
    }

    @Override
    public boolean isImmersiveStatus() {
        return isImmersiveStatus;
    }

    @Override
    public boolean isBHAManifest() {
        return mIsBHAManifest;
    }

    @Override
    public void setContainerModelByManifest(BHAContainerModel model) {
        mContainerModel = model;
    }

    @Override
    public void downgrade(Context context, String url, boolean useSystemUrlHandler) {

    }

    @Override
    public void downgrade(Context context, String url, boolean removeOffline,int removeType) {

    }

    /**
     * Applies window options from URI query flags. For example,
     * "?_ali_nav_bar_=false&_ali_status_bar_transparent_=true" hides the navigation bar, makes the
     * status bar immersive and requests the normal action bar, since "bha_navbar_transparent" is
     * not "true".
     */
    private void checkActionBarTransparent(Uri url) {
        // Window features are requested only on AppCompat activities; other activities keep their
        // defaults.
        if (!(mActivity instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = mActivity;
        try {
            boolean isTransparent = TextUtils.equals(url.getQueryParameter("bha_navbar_transparent"), Boolean.toString(true));
            String navBar = url.getQueryParameter("_ali_nav_bar_");
            String disableNav = url.getQueryParameter("_ali_disable_nav_");
            boolean isDarkStatus = TextUtils.equals(url.getQueryParameter("_ali_statusbar_dark_"), Boolean.toString(true));
            boolean isHiddenBar = TextUtils.equals(navBar, Boolean.toString(false)) || "true".equals(disableNav);
            this.isNavigationBarHidden = isHiddenBar;
            // The status bar can become immersive only when the navigation bar is hidden or
            // transparent; otherwise isImmersiveStatus keeps its previous value.
            if (isHiddenBar || isTransparent) {
                String statusTransparent = url.getQueryParameter("_ali_status_bar_transparent_");
                this.isImmersiveStatus = "true".equals(statusTransparent);
            }
            if (isImmersiveStatus()) {
                StatusBarUtil.setRootViewFitsSystemWindows(mActivity, true);
                StatusBarUtil.setTranslucentStatus(mActivity);
                StatusBarUtil.setStatusBarDarkTheme(mActivity, isDarkStatus);
            }
            this.mIsActionBarTransparent = isTransparent;
            if (mIsActionBarTransparent) {
                activity.supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
            } else {
                activity.supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
            }
        } catch (Exception ex) {
            activity.supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        } finally {
            // The translucent pixel format is set whether or not the query parsing succeeded.
            activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    public BHAContainerModel getContainerModel() {
        return this.mContainerModel;
    }

    /**
     * The new model replaces the old one, but keeps the old offline resources when its own list is
     * empty. For example, an old model with 3 resources merged with a new one holding 0 yields the
     * new model carrying those 3.
     */
    private BHAContainerModel mergeContainerModel(BHAContainerModel oldModel, BHAContainerModel newModel) {
        if (newModel == null) {
            return oldModel;
        }
        if (oldModel != null) {
            if (newModel.offlineResources.size() == 0) {
                newModel.offlineResources = oldModel.offlineResources;
            }
        }
        return newModel;
    }

    public FragmentManager getFragmentManager() {
        // Null once onDestroy has cleared the activity.
        return mActivity != null ? mActivity.getContainerFragmentManager() : null;
    }

    /**
     * Reports one stage with the page URL and, when a manifest exists, its cache type. Its key
     * "mManifestUrl" differs from "bhaManifestUrl", the key the manifest callback uses.
     */
    private void reportStage(String key , long startTime) {
        IBHALoggerHandler loggerHandler = BHAGlobal.instance().loggerHandler();
        if (loggerHandler != null) {
            Uri uri = mPageUri;
            String curManifestUrl = uri != null ? uri.toString() : "";
            Map<String, Object> params = new HashMap<>();
            params.put("mManifestUrl",curManifestUrl);
            if (mManifest != null) {
                params.put("mManifestCacheType",mManifest.manifestCacheType);
            }
            loggerHandler.reportStage(key, params, startTime);
        }
    }
}
