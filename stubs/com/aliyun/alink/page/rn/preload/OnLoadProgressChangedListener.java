// Stand-in for the RN panel container's plugin-load listener.
package com.aliyun.alink.page.rn.preload;

public interface OnLoadProgressChangedListener {
    void onLoadProgressChange(int progress);

    void onFailure(int errCode, String errMsg);

    void onSuccess();
}
