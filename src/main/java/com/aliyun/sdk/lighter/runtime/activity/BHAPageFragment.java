/*
 * Hosts one page web view for a container model passed in the fragment arguments. onCreate reads
 * the model and asks the global container adapter's web view factory for an IBHAWebView.
 * onCreateView wraps that web view in a retained FrameLayout and loads the model's url, so the web
 * view is built and loaded only once, even when the fragment's view is recreated. Lifecycle and
 * visibility callbacks forward to the web view, toggle its visibility, and send pageAppear and
 * pageDisappear runtime events carrying the page url and type web. destroy releases the web view
 * and clears the field, after which every forwarding method does nothing.
 */
package com.aliyun.sdk.lighter.runtime.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.context.adaptor.BHAContainerAdaptor;
import com.aliyun.sdk.lighter.protocol.IBHAWebViewFactory;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;
import com.aliyun.tg.runtime.event.RuntimeEvent;
import com.aliyun.tg.runtime.event.RuntimeEventCenter;

/**
 * TG容器页面显示类，继承androidx.fragment.app.Fragment，承载页面WebView。
 */
public class BHAPageFragment extends Fragment implements IBHAPageFragment{

    private static final String TAG = "BHAPageFragment";
    /**
     * Null when there is no adapter or factory, when the factory returns null, and again after
     * destroy; every use checks it for null.
     */
    private IBHAWebView mPageWebView;
    /**
     * Read from the "key_bha_model" argument; its title is also overwritten when the page reports
     * one.
     */
    private BHAContainerModel mContainrModel;
    /**
     * Kept across view recreation so that the same web view is returned instead of being built
     * again.
     */
    private ViewGroup mRootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without this argument the model stays null: no title is set, no url is loaded, and event
        // data carries only the type.
        if (bundle != null && bundle.containsKey("key_bha_model")) {
            mContainrModel = (BHAContainerModel) bundle.getSerializable("key_bha_model");
        }
        if (mContainrModel != null && !TextUtils.isEmpty(mContainrModel.title) && getActivity() != null) {
            getActivity().setTitle(mContainrModel.title);
        }
        BHAContainerAdaptor containerAdaptor = BHAGlobal.instance().containerAdapter();
        if (containerAdaptor != null) {
            IBHAWebViewFactory webViewFactory = containerAdaptor.getWebViewFactory();
            if (webViewFactory != null) {
                // The web view object exists before onCreateView runs, which is where it is
                // inflated and loaded.
                createPageWebView(webViewFactory);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // When the root is reused, it is detached from its earlier parent so it can be returned
        // for the new container. endViewTransition ends any pending removal transition on the root
        // before all children of that parent are removed.
        if (mRootView != null) {
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.endViewTransition(mRootView);
                parentGroup.removeAllViews();
            }
        } else {
            mRootView = new FrameLayout(getContext());
            mRootView.setId(R.id.bha_view_page_root_view);
            mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            if (mPageWebView != null) {
                long onCreateTime = System.currentTimeMillis();
                String url = null;
                String pageUrl = null;
                if (mContainrModel != null) {
                    url = mContainrModel.url;
                    pageUrl = mContainrModel.url;
                }
                // Both url arguments are the model's url; both stay null when there is no model.
                View pageWebView = mPageWebView.instanceWebView(getContext(), pageUrl, url,"main",true);
                Bundle arguments = getArguments();
                // Activity intent extras are merged into the fragment arguments, overwriting equal
                // keys, before the arguments become the web view options.
                if (arguments != null) {
                    if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
                        arguments.putAll(getActivity().getIntent().getExtras());
                    }
                }
                mPageWebView.setOptions(arguments);
                long costTime = System.currentTimeMillis() - onCreateTime;
                ALog.i(TAG, "PageFragment init webView cost =" + costTime);
                // Without a model the web view is created but is neither attached nor loaded.
                if (mContainrModel != null) {
                    mRootView.addView(pageWebView);
                    mPageWebView.loadUrl(mContainrModel.url);
                }
            }
        }
        return mRootView;
    }
    @Override
    public void onResume() {
        // The web view is resumed before the fragment's own resume runs.
        if (mPageWebView != null) {
            mPageWebView.onResume();
        }
        super.onResume();
        // pageAppear is sent only when the fragment is both user-visible and not hidden, so a page
        // hidden behind another one stays silent.
        if(getUserVisibleHint() && !isHidden()){
            JSONObject arg = new JSONObject();
            if (mContainrModel != null) {
                arg.put("url", mContainrModel.url);
            }
            arg.put("type","web");

            RuntimeEvent event = new RuntimeEvent();
            event.setType("pageAppear");
            // The JSON text is parsed back, so each event holds its own object built from {"url":
            // ..., "type": "web"}.
            event.setData(JSON.parseObject(arg.toString()));
            RuntimeEventCenter.getInstance().sendEvent(event);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        JSONObject arg = new JSONObject();
        if (mContainrModel != null) {
            arg.put("url", mContainrModel.url);
        }
        arg.put("type","web");
        // When shown, the web view becomes visible before pageAppear is sent; when hidden,
        // pageDisappear is sent before the web view is made invisible.
        if(!hidden){
            setWebViewVisible();
            RuntimeEvent event = new RuntimeEvent();
            event.setType("pageAppear");
            event.setData(JSON.parseObject(arg.toString()));
            RuntimeEventCenter.getInstance().sendEvent(event);
        }else{
            RuntimeEvent event = new RuntimeEvent();
            event.setType("pageDisappear");
            event.setData(JSON.parseObject(arg.toString()));
            RuntimeEventCenter.getInstance().sendEvent(event);
            setWebViewInVisible();
        }
    }

    @Override
    public void onPause() {
        if (mPageWebView != null) {
            mPageWebView.onPause();
        }
        super.onPause();
        // Mirrors the check in onResume, so only pages that are visible and not hidden report
        // pageDisappear.
        if(getUserVisibleHint() && !isHidden()){
            JSONObject arg = new JSONObject();
            if (mContainrModel != null) {
                arg.put("url", mContainrModel.url);
            }
            arg.put("type","web");

            RuntimeEvent event = new RuntimeEvent();
            event.setType("pageDisappear");
            event.setData(JSON.parseObject(arg.toString()));
            RuntimeEventCenter.getInstance().sendEvent(event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Visibility follows start and stop separately from the appear and disappear events.
        setWebViewVisible();
    }

    @Override
    public void onStop() {
        super.onStop();
        setWebViewInVisible();
    }

    @Override
    public void onDestroy() {
        // The web view is released before the fragment's own teardown.
        destroy();
        super.onDestroy();
        ALog.i(TAG, "Page Fragment destroy");
    }




    protected void evaluateSourceCodeToPage(String sourceCode) {
        if (mPageWebView != null) {
            mPageWebView.evaluateJavascript(sourceCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPageWebView != null) {
            mPageWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public IBHAWebView getWebView() {
        return mPageWebView;
    }

    public BHAContainerModel getContainerModel() {
        return mContainrModel;
    }

    @Override
    public void destroy() {
        if (mPageWebView != null) {
            mPageWebView.onDestroy();
            // Clearing the field makes repeated destroy calls harmless and turns later forwarding
            // calls into no-ops.
            mPageWebView = null;
        }
    }

    /**
     * Returns whatever the web view reports, or false when there is none.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (mPageWebView != null) {
            result = mPageWebView.onBackPressed();
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ALog.i(TAG, "PageFragment setUserVisibleHint " + isVisibleToUser);
    }

    @Override
    public void setWebViewVisible(){
        if(mPageWebView != null && mPageWebView.getWebView() != null) {
            ALog.i(TAG, "PageFragment setWebViewVisible ");
            mPageWebView.getWebView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setWebViewInVisible(){
        if(mPageWebView != null && mPageWebView.getWebView() != null) {
            ALog.i(TAG, "PageFragment setWebViewInVisible ");
            // INVISIBLE hides the web view but keeps its space in the layout.
            mPageWebView.getWebView().setVisibility(View.INVISIBLE);
        }
    }

    private void createPageWebView(IBHAWebViewFactory factory) {
        // The factory receives the model, which can be null at this point.
        IBHAWebView webView = factory.newInstance(this.mContainrModel);
        if (webView != null) {
            mPageWebView = webView;
            // Only the title callback acts; the other callbacks are empty or defer to the base
            // listener.
            webView.setWebViewListener(new IBHAWebView.BHAAbstractWebViewListener() {
                @Override
                public void onPageStarted(View webview, String url, Bitmap bitmap) {
                }

                @Override
                public void onPageFinished(View webview, String url) {

                }

                @Override
                public void onProgressChanged(View webview, int progress) {

                }

                @Override
                public void onReceivedError(View webview) {

                }

                @Override
                public void onReceivedTitle(String pageTitle) {
                    // An empty title is ignored; a non-empty one replaces the model's title as
                    // well as the activity title.
                    if (getActivity() != null && !TextUtils.isEmpty(pageTitle)) {
                        mContainrModel.title = pageTitle;
                        getActivity().setTitle(pageTitle);
                    }
                }

                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    return super.dispatchTouchEvent(ev);
                }

                @Override
                public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
                    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
                }
            });
        }
    }
}
